// Replacement for the load-balancing client library (not served): a room as the lobby lists it.
package de.telbelix.api.loadbalancing;

public class RoomInfo {
    protected final String name;
    private final int playerCount;

    public RoomInfo(String name, int playerCount) {
        this.name = name;
        this.playerCount = playerCount;
    }

    public String getName() {
        return name;
    }

    public int getPlayerCount() {
        return playerCount;
    }
}
