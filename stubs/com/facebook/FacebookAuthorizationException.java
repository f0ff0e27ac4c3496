// Stand-in for the Facebook SDK 3.x sign-in error: only what FacebookImpl uses (the stand-in never raises it).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
