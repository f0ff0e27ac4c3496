// Replacement for the load-balancing client library's client (the library is not served): the
// state machine over LoadBalancingPeer, against the stand-in chat server (one server is master and
// game server). connectToMaster -> Connect -> AUTH -> join the lobby (-27, with the room list) ->
// JoinedLobby -> create or join a room -> Joined; leaving a room goes back to the lobby.
package de.telbelix.api.loadbalancing;

import android.util.Log;

import de.telbelix.client.photon.EventData;
import de.telbelix.client.photon.OperationResponse;
import de.telbelix.client.photon.Protocol;
import de.telbelix.client.photon.StatusCode;
import de.telbelix.client.photon.TPeerListener;
import de.telbelix.client.photon.enums.DebugLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoadBalancingClient implements TPeerListener {
    private static final String TAG = "LoadBalancing";

    protected LoadBalancingPeer loadBalancingPeer;
    private volatile ClientState mState = ClientState.Disconnected;
    private volatile Map<String, RoomInfo> mRooms = Collections.emptyMap();
    private volatile Room mCurrentRoom;
    private volatile Player mPlayer = new Player(null);
    private String mMasterServerAddress;
    private String mAppId;
    private String mAppVersion;

    public LoadBalancingClient() {
        loadBalancingPeer = new LoadBalancingPeer(this);
    }

    public ClientState getState() {
        return mState;
    }

    public void setMasterServerAddress(String hostPort) {
        mMasterServerAddress = hostPort;
    }

    public boolean connectToMaster(String appId, String gameVersion, String playerName) {
        if (mState != ClientState.Disconnected) {
            return false;
        }
        mAppId = appId;
        mAppVersion = gameVersion;
        mPlayer = new Player(playerName);
        mState = ClientState.ConnectingToMasterserver;
        if (!loadBalancingPeer.connect(mMasterServerAddress)) {
            mState = ClientState.Disconnected;
            return false;
        }
        return true;
    }

    public void disconnect() {
        mState = ClientState.Disconnecting;
        loadBalancingPeer.disconnect();
        onStatusChanged(StatusCode.Disconnect);
    }

    public Map<String, RoomInfo> getRooms() {
        return mRooms;
    }

    public Room getCurrentRoom() {
        return mCurrentRoom;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    /** Creates a room and enters it; isVisible and isOpen are not used (every room is listed and open). */
    public boolean opCreateRoom(String name, boolean isVisible, boolean isOpen, byte maxPlayers, HashMap<Object, Object> customRoomProperties, String[] propsListedInLobby) {
        Map<Byte, Object> p = new HashMap<Byte, Object>();
        p.put(Protocol.ROOM_NAME, name);
        p.put(Protocol.MAX_PLAYERS, maxPlayers);
        return roomOp(Protocol.CREATE, p);
    }

    public boolean opJoinRoom(String name, HashMap<Object, Object> playerProperties) {
        Map<Byte, Object> p = new HashMap<Byte, Object>();
        p.put(Protocol.ROOM_NAME, name);
        return roomOp(Protocol.JOIN, p);
    }

    public boolean opLeaveRoom() {
        if (mState != ClientState.Joined) {
            return false;
        }
        mState = ClientState.Leaving;
        if (!loadBalancingPeer.opCustom(Protocol.LEAVE, null)) {
            mState = ClientState.Joined;
            return false;
        }
        return true;
    }

    private boolean roomOp(byte op, Map<Byte, Object> params) {
        if (mState != ClientState.JoinedLobby) {
            return false;
        }
        mState = ClientState.Joining;
        if (!loadBalancingPeer.opCustom(op, params)) {
            mState = ClientState.JoinedLobby;
            return false;
        }
        return true;
    }

    @Override
    public void debugReturn(DebugLevel level, String message) {
        Log.println(level == DebugLevel.ERROR ? Log.ERROR : level == DebugLevel.WARNING ? Log.WARN : Log.DEBUG, TAG, message);
    }

    @Override
    public void onStatusChanged(StatusCode statusCode) {
        if (statusCode == StatusCode.Connect) {
            mState = ClientState.ConnectedToMaster;
            Map<Byte, Object> p = new HashMap<Byte, Object>();
            p.put(Protocol.APP_ID, mAppId);
            p.put(Protocol.APP_VERSION, mAppVersion);
            p.put(Protocol.PLAYER_NAME, mPlayer.getName());
            if (!loadBalancingPeer.opCustom(Protocol.AUTH, p)) {
                disconnect();
            }
        } else {
            mState = ClientState.Disconnected;
            mCurrentRoom = null;
            mRooms = Collections.emptyMap();
        }
    }

    @Override
    public void onOperationResponse(OperationResponse r) {
        if (r.ReturnCode != Protocol.RC_OK) {
            debugReturn(DebugLevel.WARNING, "operation " + r.OperationCode + " failed: " + r.ReturnCode + " " + r.DebugMessage);
        }
        switch (r.OperationCode) {
            case Protocol.AUTH:
                if (r.ReturnCode != Protocol.RC_OK) {
                    disconnect();
                } else {
                    mState = ClientState.Authenticated;
                    loadBalancingPeer.opCustom(Protocol.JOIN_LOBBY, null);
                }
                break;
            case Protocol.JOIN_LOBBY:
                Map<String, RoomInfo> rooms = new HashMap<String, RoomInfo>();
                Object list = r.Parameters.get(Protocol.ROOM_LIST);
                if (list instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) list).entrySet()) {
                        rooms.put((String) e.getKey(), new RoomInfo((String) e.getKey(), (Integer) e.getValue()));
                    }
                }
                mRooms = Collections.unmodifiableMap(rooms);
                mState = ClientState.JoinedLobby;
                break;
            case Protocol.CREATE:
            case Protocol.JOIN:
                if (r.ReturnCode != Protocol.RC_OK) {
                    mState = ClientState.JoinedLobby;
                    break;
                }
                Room room = new Room((String) r.Parameters.get(Protocol.ROOM_NAME));
                room.setPlayers(r.Parameters.get(Protocol.ACTOR_LIST));
                mCurrentRoom = room;
                mState = ClientState.Joined;
                break;
            case Protocol.LEAVE:
                mCurrentRoom = null;
                mState = ClientState.Authenticated;
                loadBalancingPeer.opCustom(Protocol.JOIN_LOBBY, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(EventData e) {
        Room room = mCurrentRoom;
        if (room != null && (e.Code == Protocol.EV_JOIN || e.Code == Protocol.EV_LEAVE)) {
            room.setPlayers(e.Parameters.get(Protocol.ACTOR_LIST));
        }
    }
}
