// Replacement for the load-balancing client library's debug levels (the library is not served):
// a message is logged when the peer's debugOut is at least its level.
package de.telbelix.client.photon.enums;

public enum DebugLevel {
    ERROR(1), WARNING(2), INFO(3), ALL(4);

    private final int mValue;

    DebugLevel(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
