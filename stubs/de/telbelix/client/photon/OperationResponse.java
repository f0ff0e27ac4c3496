// Replacement for the load-balancing client library (not served): the server's answer to an
// operation. ReturnCode 0 is success (see Protocol.RC_*).
package de.telbelix.client.photon;

public class OperationResponse {
    public byte OperationCode;
    public short ReturnCode;
    public String DebugMessage;
    public TypedHashMap<Byte, Object> Parameters;
}
