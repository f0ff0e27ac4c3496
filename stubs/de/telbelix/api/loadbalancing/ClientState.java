// Replacement for the load-balancing client library's client states (the library is not served).
// One server plays master and game server here, so the *Gameserver states and
// DisconnectingFromMasterserver are never entered.
package de.telbelix.api.loadbalancing;

public enum ClientState {
    Disconnected, ConnectingToMasterserver, ConnectedToMaster, Authenticated, JoinedLobby, Joining, Joined,
    Leaving, Disconnecting, DisconnectingFromMasterserver, ConnectingToGameserver, ConnectedToGameserver
}
