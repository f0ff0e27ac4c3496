// Replacement for the load-balancing client library's parameter map (the library is not served).
package de.telbelix.client.photon;

import java.util.HashMap;

public class TypedHashMap<K, V> extends HashMap<K, V> {
    public TypedHashMap() {
        super();
    }
}
