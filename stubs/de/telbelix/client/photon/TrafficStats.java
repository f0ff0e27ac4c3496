// Replacement for the load-balancing client library (not served): counts the commands and bytes
// TConnect receives while the peer's traffic stats are enabled.
package de.telbelix.client.photon;

public class TrafficStats {
    private int mCommands;
    private int mBytes;

    public synchronized void CountControlCommand(int size) {
        count(size);
    }

    public synchronized void CountReliableOpCommand(int size) {
        count(size);
    }

    public synchronized void CountUnreliableOpCommand(int size) {
        count(size);
    }

    private void count(int size) {
        mCommands++;
        mBytes += size;
    }

    @Override
    public synchronized String toString() {
        return "commands:" + mCommands + " bytes:" + mBytes;
    }
}
