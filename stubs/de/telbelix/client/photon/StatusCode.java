// Replacement for the load-balancing client library's connection status codes (the library is not served).
package de.telbelix.client.photon;

public enum StatusCode {
    Connect, Disconnect, ExceptionOnConnect, TimeoutDisconnect
}
