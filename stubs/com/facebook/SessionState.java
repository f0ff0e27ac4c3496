// Stand-in for the Facebook SDK 3.x session states: only what FacebookImpl uses.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
