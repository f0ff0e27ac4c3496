// Stand-in for the Facebook SDK 3.x error type: only what FacebookImpl uses.
package com.facebook;

public class FacebookException extends RuntimeException {
}
