// Replacement for the load-balancing client library (not served): the peer with the room
// operations. Every frame goes over one TCP stream, so reliable and channel change nothing.
package de.telbelix.api.loadbalancing;

import de.telbelix.client.photon.Protocol;
import de.telbelix.client.photon.TPeer;
import de.telbelix.client.photon.TPeerListener;

import java.util.HashMap;
import java.util.Map;

public class LoadBalancingPeer extends TPeer {
    public LoadBalancingPeer(TPeerListener listener) {
        super(listener);
    }

    public boolean opRaiseEvent(byte eventCode, HashMap<Object, Object> content, boolean reliable, byte channel) {
        return opRaiseEvent(eventCode, content, reliable, channel, null);
    }

    /** Raises an event to the given actors of the room, or to all others when targetActors is null. */
    public boolean opRaiseEvent(byte eventCode, HashMap<Object, Object> content, boolean reliable, byte channel, int[] targetActors) {
        Map<Byte, Object> p = new HashMap<Byte, Object>();
        p.put(Protocol.EVENT_CODE, eventCode);
        p.put(Protocol.CONTENT, content);
        if (targetActors != null) {
            p.put(Protocol.TARGET_ACTORS, targetActors);
        }
        return opCustom(Protocol.RAISE_EVENT, p);
    }
}
