// Stand-in for the Facebook SDK 3.x cancel error: only what FacebookImpl uses (the stand-in never raises it).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
