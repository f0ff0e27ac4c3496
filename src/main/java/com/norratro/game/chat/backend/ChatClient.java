/*
 * Keeps one chat room connection open on a load-balancing client. activateServer records the
 * target room and starts a worker thread that connects to the master server, then polls the peer
 * until the state becomes Disconnected. When an operation response with code -27 arrives,
 * connectRoom chooses a room, skipping full ones, and joins or creates it. Most events and state
 * changes are posted through mHandler, so ChatListener callbacks run on that handler's thread.
 * Failed connects are retried with growing delays from getConnectDelayed. mRoom and the m*Is*
 * flags are shared by callers, worker threads and event callbacks.
 */
package com.norratro.game.chat.backend;

import android.os.Handler;
import android.os.Message;

import com.norratro.game.utils.GameLog;

import de.telbelix.api.loadbalancing.ClientState;
import de.telbelix.api.loadbalancing.LoadBalancingClient;
import de.telbelix.api.loadbalancing.Player;
import de.telbelix.api.loadbalancing.RoomInfo;
import de.telbelix.client.photon.EventData;
import de.telbelix.client.photon.OperationResponse;
import de.telbelix.client.photon.StatusCode;
import de.telbelix.client.photon.TypedHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ChatClient extends LoadBalancingClient {
    /**
     * Player count at which connectRoom skips a room and tries the next room index. Rooms are
     * still created with the larger MAX_MAKE_ROOM_PLAYERS, so this limit is applied on the client
     * side.
     */
    private static final int MAX_ROOM_PLAYERS = 50;
    private static final byte MAX_MAKE_ROOM_PLAYERS = 100;

    /**
     * Message codes that mHandler's handleMessage dispatches on; each code's msg.obj type must
     * match the cast in that switch.
     */
    private static final int HANDLER_CONNECT_SERVER = 0;
    private static final int HANDLER_CONNECT_ROOM = 1;
    private static final int HANDLER_RECEIVED_MESSAGE = 2;
    private static final int HANDLER_RECEIVED_ALREADY_READ = 3;
    private static final int HANDLER_CONNECTING_ROOM_NOTIFY = 4;
    private static final int HANDLER_JOIN_ROOM_NOTIFY = 5;
    private static final int HANDLER_LEAVE_ROOM_NOTIFY = 6;
    private static final int HANDLER_UPDATE_ROOM_INFO = 7;

    /**
     * Target room. It is replaced only in activateServer(ChatRoom) after the early-exit checks,
     * and is read by the worker thread, the event callbacks and the handler.
     */
    private volatile ChatRoom mRoom;
    private ChatListener mListener;
    private String mAppId;
    private String mServerAddress;
    /**
     * Consecutive connect failures. getConnectDelayed increments it and clearErrorConnectCount
     * resets it after a successful connectToMaster.
     */
    private int mConnectErrorCount = 0;

    private volatile boolean mIsPause = false;
    /**
     * Time when pause() was called, compared against PAUSE_CONTINUATION_TIME in the polling loop.
     */
    private volatile long mPauseTime = 0;
    /**
     * Set when a connect was requested while paused, so that resume() performs it later.
     */
    private boolean mIsResumeConnect = false;
    /**
     * True from the first Joined state the polling loop sees until that loop sees Disconnected;
     * sendMessage and isJoin depend on it.
     */
    private volatile boolean mIsConnectRoom = false;
    /**
     * True while a disconnect was triggered on purpose to switch rooms. It stops the polling loop
     * from queueing its own reconnect, because activateServer has already queued one.
     */
    private volatile boolean mIsRoomChangeDisconnect = false;
    /**
     * Set when this client created its room rather than joining it; the join-event branch of
     * onEvent reads and clears it.
     */
    private volatile boolean mIsRoomCreate = false;
    /**
     * 60000 ms, the time a paused client may stay joined before the polling loop disconnects it.
     */
    private static final int PAUSE_CONTINUATION_TIME = 1000 * 60;
    /**
     * When false, activateServer still records the room but starts no connection thread.
     */
    private boolean mEnable = true;

    public ChatClient(final String appId, final String server, final ChatListener listener) {
        mAppId = appId;
        mServerAddress = server;
        mListener = listener;
    }

    /**
     * If a connect was deferred during the pause, it is posted for mRoom through the handler, so
     * it runs on the handler's thread and not on the caller's.
     */
    public void resume() {
        mIsPause = false;
        if (mIsResumeConnect) {
            mIsResumeConnect = false;
            mHandler.sendMessage(mHandler.obtainMessage(HANDLER_CONNECT_SERVER, mRoom));
        }
    }

    /**
     * Only records the state; the polling loop disconnects a joined client once the pause lasts
     * longer than PAUSE_CONTINUATION_TIME.
     */
    public void pause() {
        mIsPause = true;
        mPauseTime = System.currentTimeMillis();
    }

    public void setEnable(final boolean enable) {
        mEnable = enable;
    }

    public boolean getEnable() {
        return mEnable;
    }

    /**
     * Returns false only when the request is ignored (already joined to the same room as the same
     * user, or both room names empty). It returns true even when the connection is deferred,
     * disabled or retried later.
     */
    public boolean activateServer(final String room, final String salt, final ChatUser player) {
        GameLog.d("connect room:" + room + " player:" + player);

        return activateServer(new ChatRoom(room, salt, player));
    }

    /**
     * Reconnects to the last requested room unless already joined. It does nothing before any room
     * has been set.
     */
    public void activateServer() {
        if (mRoom != null) {
            if (getState() != ClientState.Joined) {
                activateServer(mRoom);
            }
        }
    }

    /**
     * Runs the checks on the caller's thread, then hands the network work to a new thread. Every
     * failure path reschedules itself through mHandler instead of throwing.
     */
    private boolean activateServer(final ChatRoom r) {
        try {
            final ClientState state = getState();
            GameLog.d("state:" + state);

            // Same original room name and same user while Joined means there is nothing to do. A
            // room with an empty name replacing another empty-named room is also ignored.
            if (state == ClientState.Joined && mRoom != null &&
                    r.getOriginalRoomName().equals(mRoom.getOriginalRoomName()) &&
                    r.getMyUser().equals(mRoom.getMyUser()))
            {
                return false;
            } else if (mRoom != null && mRoom.getOriginalRoomName().length() == 0 &&
                    r.getOriginalRoomName().length() == 0) {
                return false;
            }

            // In any connected or in-between state, the client first disconnects and retries with
            // this room after 1000 ms. Setting the flag before the disconnect keeps the running
            // polling loop from queueing a second reconnect. Unlisted states, such as
            // Disconnected, fall through and connect now.
            switch (state) {
                case Joined:
                case Joining:
                case JoinedLobby:
                case Authenticated:
                case ConnectedToMaster:
                case DisconnectingFromMasterserver:
                case ConnectingToGameserver:
                case ConnectedToGameserver:
                    GameLog.d("connect state retry");
                    mIsRoomChangeDisconnect = true;
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_CONNECT_SERVER, r), 1000);
                    super.disconnect();
                    return true;
            }

            mIsRoomChangeDisconnect = false;
            // mRoom is assigned before the remaining checks, so a paused or disabled client still
            // remembers the room for resume() or a later activateServer(). An empty room name
            // clears the target without connecting.
            mRoom = r;

            if (mRoom.getOriginalRoomName().length() == 0) {
                return true;
            }

            if (mIsPause) {
                mIsResumeConnect = true;
                return true;
            }
            if (!mEnable) {
                GameLog.d("mEnable return");
                return true;
            }
        } catch (Exception e) {
            // Any exception during the checks, for example a room without a name, is retried with
            // the same room after 1 s.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_CONNECT_SERVER, r), 1000);
            return true;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameLog.d("thread start");

                    // Cleared for each new connection, so a create flag from an earlier room
                    // cannot make the join-event branch leave the new room.
                    mIsRoomCreate = false;

                    setMasterServerAddress(mServerAddress);
                    // If connectToMaster returns false, the connect is rescheduled with the
                    // backoff delay and this thread ends before the polling loop starts.
                    if (!connectToMaster(mAppId, "1.0", mRoom.getMyUser().getConnectUser(mRoom.getRoomKey()))) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_CONNECT_SERVER, mRoom), getConnectDelayed());
                        GameLog.d("connectToMaster error return");
                        return;
                    }

                    // A successful connectToMaster resets the backoff, so the next failure waits
                    // 1000 ms again.
                    clearErrorConnectCount();
                    mHandler.sendEmptyMessage(HANDLER_CONNECTING_ROOM_NOTIFY);

                    ClientState state = ClientState.Disconnected;
                    // The loop polls every 100 ms until joined and every 500 ms after that.
                    int sleepTime = 100;
                    // About 100 polls, roughly 10 s at 100 ms each, to reach Joined. At exactly
                    // zero the client disconnects, and the Disconnected branch below then
                    // schedules a retry.
                    int countDisconnect = 100;

                    while (true) {
                        loadBalancingPeer.service();

                        if (state != getState()) {
                            state = getState();
                            GameLog.d("state:" + state);
                        }

                        // The listener is notified once per connection, on the first poll that
                        // sees Joined.
                        if (!mIsConnectRoom && getState() == ClientState.Joined) {
                            mIsConnectRoom = true;
                            mHandler.sendEmptyMessage(HANDLER_JOIN_ROOM_NOTIFY);
                            sleepTime = 500;
                        }

                        if (!mIsConnectRoom) {
                            countDisconnect--;
                            if (countDisconnect == 0) {
                                GameLog.d("count disconnect");
                                disconnect();
                            }
                        }

                        // Disconnected always ends the loop and the thread. A reconnect with
                        // backoff is scheduled unless a room switch already queued one, and
                        // onLeave is sent only if the room had been joined.
                        if (getState() == ClientState.Disconnected) {
                            GameLog.d("disconnected state retry");
                            if (!mIsRoomChangeDisconnect) {
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_CONNECT_SERVER, mRoom), getConnectDelayed());
                            }

                            if (mIsConnectRoom) {
                                mHandler.sendEmptyMessage(HANDLER_LEAVE_ROOM_NOTIFY);
                            }
                            mIsConnectRoom = false;
                            break;
                        }

                        // Example: if the client paused at t=0, the poll at t=60001 ms disconnects
                        // it. The Disconnected branch then queues a reconnect, and because the
                        // client is still paused, activateServer defers it until resume(). A clock
                        // that moved backwards (now < mPauseTime) also disconnects.
                        if (mIsPause && getState() == ClientState.Joined) {
                            final long now = System.currentTimeMillis();
                            if (now < mPauseTime || now > (mPauseTime + PAUSE_CONTINUATION_TIME)) {
                                GameLog.d("pause disconnect");
                                ChatClient.super.disconnect();
                            }
                        }

                        try {
                            Thread.sleep(sleepTime);
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    GameLog.e("connect thread error", e);
                }

                GameLog.d("thread end");
            }
        });
        thread.start();

        return true;
    }

    /**
     * Because mIsRoomChangeDisconnect is not set here, a running polling loop treats the resulting
     * Disconnected state like a dropped connection and schedules a reconnect, unless a room switch
     * is pending.
     */
    public void disconnectServer() {
        try {
            disconnect();
        } catch (Exception e) {
            GameLog.e("disconnect error", e);
        }
    }

    /**
     * Reflects the polling loop's flag rather than asking the client state directly.
     */
    public boolean isJoin() {
        return mIsConnectRoom;
    }

    public boolean isRoomChangeDisconnect() {
        return mIsRoomChangeDisconnect;
    }

    /**
     * Adds every player with a name to mRoom. Errors such as having no current room are logged and
     * stop the update.
     */
    private void updateRoomInfo() {
        try {
            final TypedHashMap<Integer, Player> players = getCurrentRoom().getPlayers();
            if (players == null) {
                return;
            }
            for (final Map.Entry<Integer, Player> player : players.entrySet()) {
                GameLog.d("player:" + player.toString());
                if (player == null) {
                    continue;
                }
                if (player.getValue() == null) {
                    continue;
                }
                if (player.getValue().getName() == null) {
                    continue;
                }

                mRoom.addUser(player.getValue().getName());
            }
        } catch (Exception e) {
            GameLog.e("error updateRoomInfo", e);
        }
    }

    /**
     * Counts distinct non-null names, and only while Joined; otherwise, or on error, it returns 0.
     * Example: three players, two of whom share a name, give 2.
     */
    public int getConnectPlayersCount() {
        int ret = 0;
        try {
            final ArrayList<String> list = new ArrayList<String>();
            if (getState() == ClientState.Joined) {
                final TypedHashMap<Integer, Player> players = getCurrentRoom().getPlayers();
                if (players != null) {
                    for (final Map.Entry<Integer, Player> player : players.entrySet()) {
                        if (player == null) {
                            continue;
                        }
                        if (player.getValue() == null) {
                            continue;
                        }
                        if (player.getValue().getName() == null) {
                            continue;
                        }
                        if (!list.contains(player.getValue().getName())) {
                            list.add(player.getValue().getName());
                        }
                    }
                }
            }
            ret = list.size();
        } catch (Exception e) {
            GameLog.e("getConnectPlayersCount error", e);
        }
        return ret;
    }

    /**
     * The array is sized by the room's player count. Slots for players skipped because they lack a
     * name stay "". Returns null when there is no player map or an exception occurs.
     */
    public String[] getConnectPlayerName() {
        String[] ret = null;
        try {
            final TypedHashMap<Integer, Player> players = getCurrentRoom().getPlayers();
            if (players != null) {
                ret = new String[getCurrentRoom().getPlayersCount()];
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = "";
                }

                int i = 0;
                for (final Map.Entry<Integer, Player> player : players.entrySet()) {
                    if (player == null) {
                        continue;
                    }
                    if (player.getValue() == null) {
                        continue;
                    }
                    if (player.getValue().getName() == null) {
                        continue;
                    }
                    if (ret.length > i) {
                        ret[i++] = mRoom.convertRoomIdToUserName(player.getValue().getName());
                    }
                }
            }
        } catch (Exception e) {
            GameLog.e("getConnectPlayerName error", e);
        }

        return ret;
    }

    /**
     * Requires a room to have been set by activateServer, because mRoom is dereferenced directly.
     */
    public String getRoomName() {
        return mRoom.getOriginalRoomName();
    }

    public void sendMessage(final String msg) {
        sendMessage(msg, null, null, 0, 0, null);
    }

    public void sendMessage(final String msg, final String color) {
        sendMessage(msg, null, null, 0, 0, color);
    }

    public void sendMessage(final String msg, final String stamp, final String desc, final int w, final int h) {
        sendMessage(msg, stamp, desc, w, h, null);
    }

    /**
     * Messages are sent only while the room is joined; otherwise they are silently dropped. The
     * encrypted payload goes out as event 1. A plain-text copy carrying the same uuid is then
     * handed to the listener directly on the caller's thread, not through mHandler.
     */
    public void sendMessage(final String msg, final String stamp, final String desc, final int w, final int h, final String color) {
        try {
            if (mIsConnectRoom) {
                GameLog.d("sendMessage msg:" + msg);

                final ChatMessage m = new ChatMessage(mRoom.getKey());

                final HashMap<Object, Object> eventContent = new HashMap<Object, Object>();
                // This uuid becomes the message id that receivers echo back in read receipts.
                final String uuid = UUID.randomUUID().toString();
                eventContent.put("d", m.makeSendMessage(mRoom.getMyUser(), msg, stamp, desc, w, h, uuid, color));
                loadBalancingPeer.opRaiseEvent((byte) 1, eventContent, true, (byte) 0);

                mListener.onMessage(new ChatMessage(mRoom.getKey()).setMyself(msg, stamp, desc, w, h, uuid, color));
            }
        } catch (Exception e) {
            GameLog.e("sendMessage error", e);
        }
    }

    /**
     * Sends the message id as event 2 to the one given actor only. A null or empty id is ignored.
     */
    public void sendAlreadyRead(String mid, final int actor) {
        try {
            GameLog.d("sendAlreadyRead msg:" + mid);
            if (mid == null || mid.length() == 0) {
                return;
            }
            final HashMap<Object, Object> eventContent = new HashMap<Object, Object>();
            eventContent.put("d", mid);
            final int[] targetActors = { actor };
            loadBalancingPeer.opRaiseEvent((byte) 2, eventContent, true, (byte) 0, targetActors);
        } catch (Exception e) {
            GameLog.e("sendMessage error", e);
        }
    }

    /**
     * Runs on its own thread. When no room name is fixed yet, it walks the room indexes until a
     * room is unlisted or below MAX_ROOM_PLAYERS. Example: index 0 has 50 players and index 1 has
     * 12, so index 1 is chosen. A false result or an exception retries through
     * HANDLER_CONNECT_ROOM with backoff.
     */
    private void connectRoom() {
        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                try {
                    GameLog.d("connectRoom");
                    Thread.sleep(100);

                    String room = mRoom.getConnectRoomName();

                    if (room == null) {
                        while (true) {
                            final String name = mRoom.getRoomName();
                            final RoomInfo info = getRooms().get(name);
                            if (info == null) {
                                break;
                            }

                            final int cnt = info.getPlayerCount();
                            GameLog.d("cnt:" + cnt);
                            if (cnt < MAX_ROOM_PLAYERS) {
                                break;
                            }
                            mRoom.addRoomIndex();
                        }
                        mRoom.submitConnectRoomName();

                        room = mRoom.getConnectRoomName();
                    }

                    // A listed room is joined; an unlisted one is created, and mIsRoomCreate
                    // records that this client created it.
                    if (getRooms().containsKey(room)) {
                        mIsRoomCreate = false;
                        ret = joinSelectedRoom(room);
                    } else {
                        mIsRoomCreate = true;
                        ret = createNewRoom(room);
                    }
                } catch (Exception e) {
                    GameLog.e("coonectRoom error", e);
                }

                if (!ret) {
                    mHandler.sendEmptyMessageDelayed(HANDLER_CONNECT_ROOM, getConnectDelayed());
                }
            }
        });
        connectThread.start();
    }

    private boolean createNewRoom(final String name) {
        GameLog.d("createNewRoom");
        return opCreateRoom(name, true, true, MAX_MAKE_ROOM_PLAYERS, null, null);
    }

    private boolean joinSelectedRoom(final String name) {
        GameLog.d("joinSelectedRoom");
        return opJoinRoom(name, getPlayer().m_customProperties);
    }

    @Override
    public void onStatusChanged(final StatusCode statusCode) {
        super.onStatusChanged(statusCode);
        GameLog.d("statusCode:" + statusCode);
    }

    /**
     * Each branch catches its own failures through the outer try, so a malformed event is logged
     * and does not reach the caller.
     */
    @Override
    public void onEvent(final EventData eventData) {
        super.onEvent(eventData);
        GameLog.d("eventData:" + eventData.Code);
        try {
            switch (eventData.Code) {
            case -1:
                GameLog.d("EVENT ------> PLAYER JOINED");
                GameLog.d("getPlayersCount:" + getCurrentRoom().getPlayersCount());
                // This branch is logged as a player joining. If this client created the room and
                // the room now has more than one player, it leaves after 3 s instead of refreshing
                // membership. The flag is cleared first, so this happens once per creation.
                if (mIsRoomCreate && getCurrentRoom().getPlayersCount() > 1) {
                    mIsRoomCreate = false;
                    GameLog.d("create flg thread start");
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                GameLog.d("opLeaveRoom");
                                opLeaveRoom();
                            } catch (Exception e) {
                            }
                        }
                    });
                    t.start();
                } else {
                    updateRoomInfo();
                    mHandler.sendEmptyMessage(HANDLER_UPDATE_ROOM_INFO);
                }
                break;

            case -2:
                GameLog.d("Event ------> PLAYER LEAVED");
                updateRoomInfo();
                mHandler.sendEmptyMessage(HANDLER_UPDATE_ROOM_INFO);
                break;

            // Handles messages raised by sendMessage: it decrypts them, adds the name and face of
            // a known user, and delivers them through the handler. It then sends a read receipt to
            // the actor number stored under -2.
            case 1:
                final HashMap<Object, Object> content = (HashMap<Object, Object>) eventData.Parameters.get((byte) -11);
                final String data = (String) content.get("d");
                final ChatMessage m = new ChatMessage(mRoom.getKey()).set(data);
                final ChatUser user = mRoom.getUser(m.getId());
                if (user != null) {
                    m.updateUser(user);
                }

                mHandler.sendMessage(mHandler.obtainMessage(HANDLER_RECEIVED_MESSAGE, m));

                final Integer actor = (Integer) eventData.Parameters.get((byte) -2);
                sendAlreadyRead(m.getMid(), actor);

                GameLog.d("EVENT ------> DATA RECEIVED");
                break;

            // A read receipt's message id reaches the listener after a 100 ms delay.
            case 2:
                GameLog.d("EVENT ------> ALREADY READ RECEIVED");
                final HashMap<Object, Object> content2 = (HashMap<Object, Object>) eventData.Parameters.get((byte) -11);
                final String mid = (String) content2.get("d");
                mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_RECEIVED_ALREADY_READ, mid), 100);
                break;

            default:
                break;
            }
        } catch (Exception e) {
            GameLog.e("onEvent error", e);
        }
    }

    @Override
    public void onOperationResponse(final OperationResponse operationResponse) {
        super.onOperationResponse(operationResponse);

        // Only a response with this code starts room selection; all other responses need nothing
        // beyond the superclass handling.
        switch (operationResponse.OperationCode) {
        case -27:
            connectRoom();
            break;

        default:
            break;
        }
    }

    private synchronized void clearErrorConnectCount() {
        mConnectErrorCount = 0;
    }

    /**
     * Backoff by failure count: 1st 1000 ms, 2nd 2000, 3rd 4000, 4th 8000, and 16000 from the 5th
     * on.
     */
    private synchronized int getConnectDelayed() {
        ++mConnectErrorCount;
        int ret = 0;
        switch (mConnectErrorCount) {
        case 1:
            ret = 1000;
            break;
        case 2:
            ret = 2000;
            break;
        case 3:
            ret = 4000;
            break;
        case 4:
            ret = 8000;
            break;
        default:
            ret = 16000;
            break;
        }

        return ret;
    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs ChatClient.
     * That thread must have a Looper, and listener callbacks run on it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            try {
                GameLog.d("msg:" + msg.what);
                switch (msg.what) {
                // A null room in the message is ignored, so HANDLER_CONNECT_SERVER never
                // reconnects without a target.
                case HANDLER_CONNECT_SERVER:
                    final ChatRoom r = (ChatRoom) msg.obj;
                    if (r != null) {
                        activateServer(r);
                    }
                    break;

                case HANDLER_CONNECT_ROOM:
                    connectRoom();
                    break;

                case HANDLER_RECEIVED_MESSAGE:
                    mListener.onMessage((ChatMessage) msg.obj);
                    break;

                case HANDLER_RECEIVED_ALREADY_READ:
                    mListener.onReceivedMid((String) msg.obj);
                    break;

                case HANDLER_CONNECTING_ROOM_NOTIFY:
                    mListener.onConnecting(mRoom);
                    break;

                case HANDLER_JOIN_ROOM_NOTIFY:
                    mListener.onJoin(mRoom);
                    break;

                case HANDLER_LEAVE_ROOM_NOTIFY:
                    mListener.onLeave(mRoom);
                    break;

                case HANDLER_UPDATE_ROOM_INFO:
                    mListener.onRoomUpdate();
                    break;

                default:
                    break;
                }
            } catch (final Exception e) {
                GameLog.e("handleMessage error", e);
            }
        }
    };
}
