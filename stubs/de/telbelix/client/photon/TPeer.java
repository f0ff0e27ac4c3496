// Replacement for the load-balancing client library's peer (the library is not served): one TCP
// connection through the library's own TConnect, speaking Protocol with the stand-in chat server.
// Incoming frames are queued by TConnect's thread and handed to the listener inside service(),
// which the caller runs in a loop. After HELLO the server answers WELCOME (-> Connect); a PING goes
// out after 1 s without sending, and 5 s without receiving anything ends the connection
// (TimeoutDisconnect). Actions queued by an earlier connection's thread are dropped.
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TPeer {
    private static final int PING_INTERVAL = 1000;
    private static final int RECEIVE_TIMEOUT = 5000;
    /** The connection number, inherited by the TConnect thread that startConnection() creates. */
    private static final InheritableThreadLocal<Integer> CONNECTION_NR = new InheritableThreadLocal<Integer>();

    public DebugLevel debugOut = DebugLevel.ERROR;
    public TrafficStats TrafficStatsIncoming = new TrafficStats();

    private final TPeerListener mListener;
    private final ConcurrentLinkedQueue<Object[]> mQueue = new ConcurrentLinkedQueue<Object[]>();
    private volatile TConnect mConnect;
    private volatile int mConnectionNr;
    private boolean mHelloSent;
    private boolean mConnected;
    private volatile long mLastReceive;
    private long mLastSend;

    public TPeer(TPeerListener listener) {
        mListener = listener;
    }

    public TPeerListener getListener() {
        return mListener;
    }

    public boolean getTrafficStatsEnabled() {
        return false;
    }

    int getProxyNodeId() {
        return 0;
    }

    /** Not called: there is no proxy (getProxyNodeId is 0). */
    void receiveProxyResponse(byte response) {
    }

    void enqueueDebugReturn(DebugLevel level, String message) {
        mListener.debugReturn(level, message);
    }

    void enqueueActionForDispatch(Runnable action) {
        Integer connectionNr = CONNECTION_NR.get();
        mQueue.add(new Object[] { connectionNr == null ? mConnectionNr : connectionNr, action });
    }

    /** Runs on TConnect's thread: takes no lock. */
    void receiveIncomingCommands(byte[] data) {
        mLastReceive = System.currentTimeMillis();
        try {
            final Protocol.Body body = Protocol.decode(data);
            enqueueActionForDispatch(new Runnable() {
                public void run() {
                    dispatch(body);
                }
            });
        } catch (Exception e) {
            enqueueDebugReturn(DebugLevel.ERROR, "bad frame: " + e);
        }
    }

    /** TConnect's thread has ended. */
    synchronized void disconnected() {
        if (mConnect != null) {
            close(false);
            mListener.onStatusChanged(StatusCode.Disconnect);
        }
    }

    /** Connects to "host:port"; the result comes as onStatusChanged inside service(). */
    public synchronized boolean connect(String hostPort) {
        close(true);
        CONNECTION_NR.set(mConnectionNr);
        try {
            mConnect = new TConnect(this, hostPort);
            if (mConnect.startConnection()) {
                return true;
            }
        } catch (Exception e) {
            mListener.debugReturn(DebugLevel.ERROR, "connect " + hostPort + ": " + e);
        } finally {
            CONNECTION_NR.remove();
        }
        mConnect = null;
        return false;
    }

    public synchronized void service() {
        TConnect c = mConnect;
        long now = System.currentTimeMillis();
        if (c != null && !mHelloSent && c.isRunning()) {
            mHelloSent = true;
            mLastReceive = now;
            send(Protocol.control(Protocol.HELLO, 0));
        }
        Object[] item;
        while ((item = mQueue.poll()) != null) {
            if ((Integer) item[0] == mConnectionNr) {
                ((Runnable) item[1]).run();
            }
        }
        if (mConnect != null && mHelloSent) {
            if (now - mLastReceive > RECEIVE_TIMEOUT) {
                close(true);
                mListener.onStatusChanged(StatusCode.TimeoutDisconnect);
            } else if (mConnected && now - mLastSend >= PING_INTERVAL) {
                send(Protocol.control(Protocol.PING, (int) now));
            }
        }
    }

    /** Sends an operation; false when not connected or the send failed. */
    public synchronized boolean opCustom(byte op, Map<Byte, Object> params) {
        try {
            return mConnected && send(Protocol.request(op, params));
        } catch (Exception e) {
            mListener.debugReturn(DebugLevel.ERROR, "op " + op + ": " + e);
            return false;
        }
    }

    /** Says BYE and ends the connection; reports nothing. */
    public synchronized void disconnect() {
        close(true);
    }

    private void dispatch(Protocol.Body body) {
        if (body.type == Protocol.CONTROL) {
            if (body.code == Protocol.WELCOME) {
                mConnected = true;
                mListener.onStatusChanged(StatusCode.Connect);
            }
        } else if (body.type == Protocol.RESPONSE) {
            OperationResponse r = new OperationResponse();
            r.OperationCode = body.code;
            r.ReturnCode = body.returnCode;
            r.DebugMessage = body.debugMessage;
            r.Parameters = body.params;
            mListener.onOperationResponse(r);
        } else if (body.type == Protocol.EVENT) {
            EventData e = new EventData();
            e.Code = body.code;
            e.Parameters = body.params;
            mListener.onEvent(e);
        }
    }

    private boolean send(byte[] frame) {
        TConnect c = mConnect;
        if (c == null || !c.isRunning()) {
            return false;
        }
        try {
            c.sendTcp(frame);
        } catch (Exception e) {
            mListener.debugReturn(DebugLevel.ERROR, "send: " + e);
            c.obsolete = true;
        }
        mLastSend = System.currentTimeMillis();
        return !c.obsolete;
    }

    /** Ends the current connection; its thread is joined on a helper thread (TConnect's stopConnection blocks until the server closes). */
    private void close(boolean bye) {
        final TConnect c = mConnect;
        if (c != null) {
            if (bye) {
                send(Protocol.control(Protocol.BYE, 0));
            }
            c.obsolete = true;
            new Thread(new Runnable() {
                public void run() {
                    c.stopConnection();
                }
            }).start();
        }
        mConnect = null;
        mConnectionNr++;
        mHelloSent = false;
        mConnected = false;
    }
}
