// Replacement for the load-balancing client library (not served): a player in a room. Its name is
// the name the client connected with.
package de.telbelix.api.loadbalancing;

import java.util.HashMap;

public class Player {
    public HashMap<Object, Object> m_customProperties = new HashMap<Object, Object>();
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
