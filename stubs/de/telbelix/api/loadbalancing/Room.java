// Replacement for the load-balancing client library (not served): the room the client is in, with
// its players by actor number. getPlayers() returns a copy: the service thread updates the room.
package de.telbelix.api.loadbalancing;

import de.telbelix.client.photon.TypedHashMap;

import java.util.Map;

public class Room extends RoomInfo {
    private final TypedHashMap<Integer, Player> players = new TypedHashMap<Integer, Player>();

    public Room(String name) {
        super(name, 0);
    }

    public synchronized TypedHashMap<Integer, Player> getPlayers() {
        TypedHashMap<Integer, Player> copy = new TypedHashMap<Integer, Player>();
        copy.putAll(players);
        return copy;
    }

    public synchronized int getPlayersCount() {
        return players.size();
    }

    /** Takes the server's full actor list (actor number -> player name). */
    synchronized void setPlayers(Object actorList) {
        players.clear();
        if (actorList instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) actorList).entrySet()) {
                int nr = (Integer) e.getKey();
                players.put(nr, new Player((String) e.getValue()));
            }
        }
    }
}
