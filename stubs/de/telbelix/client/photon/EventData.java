// Replacement for the load-balancing client library (not served): an event from the server.
// Parameters use the keys of Protocol (e.g. -11 content, -2 actor number).
package de.telbelix.client.photon;

public class EventData {
    public byte Code;
    public TypedHashMap<Byte, Object> Parameters;
}
