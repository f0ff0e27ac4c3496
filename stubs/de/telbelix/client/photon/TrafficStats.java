// Replacement for the load-balancing client library (not served): the traffic stats TConnect
// counts into. They stay off here (TPeer.getTrafficStatsEnabled), so nothing is counted.
package de.telbelix.client.photon;

public class TrafficStats {
    public void CountControlCommand(int size) {
    }

    public void CountReliableOpCommand(int size) {
    }

    public void CountUnreliableOpCommand(int size) {
    }
}
