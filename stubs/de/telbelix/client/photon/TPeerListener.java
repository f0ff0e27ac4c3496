// Replacement for the load-balancing client library (not served): what a TPeer reports to.
// onStatusChanged, onOperationResponse and onEvent run inside TPeer.service(); debugReturn on any thread.
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

public interface TPeerListener {
    void debugReturn(DebugLevel level, String message);

    void onStatusChanged(StatusCode statusCode);

    void onOperationResponse(OperationResponse operationResponse);

    void onEvent(EventData eventData);
}
