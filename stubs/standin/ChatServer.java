// Stand-in for the chat's load-balancing server, which cannot be had here: a plain TCP server on
// this machine speaking de.telbelix.client.photon.Protocol with the replacement client library.
// Rooms are kept per app id and version: join the lobby (room list with player counts), create,
// join (full at the creator's max players), leave; a raised event goes to the given actors, or to
// every other actor in the room, never back to the sender. HELLO gets WELCOME, PING gets PONG;
// BYE or the end of the stream leaves the room and closes the connection.
// Run alone: java -cp target/classes standin.ChatServer [port]   (default 18070)
package standin;

import de.telbelix.client.photon.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ChatServer {
    public static final int PORT = 18070;

    private final ServerSocket mServer;
    private final Map<String, Room> mRooms = new HashMap<String, Room>();
    private final List<Conn> mConns = new ArrayList<Conn>();

    private static final class Room {
        String app;
        String name;
        int maxPlayers;
        int nextActor = 1;
        final TreeMap<Integer, Conn> actors = new TreeMap<Integer, Conn>();
    }

    private static final class Conn {
        Socket socket;
        OutputStream out;
        String app;
        String name;
        Room room;
        int actorNr;
    }

    private ChatServer(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "ChatServer");
        t.setDaemon(true);
        t.start();
    }

    /** Listens on 127.0.0.1:port (0: any free port). */
    public static ChatServer start(int port) throws IOException {
        return new ChatServer(port);
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Stops listening and drops every connection without a word, as a crash would. */
    public void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
        }
        synchronized (this) {
            for (Conn c : mConns) {
                close(c);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("chat server on 127.0.0.1:" + s.getPort());
        for (;;) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void accept() {
        while (!mServer.isClosed()) {
            try {
                final Conn c = new Conn();
                c.socket = mServer.accept();
                c.socket.setTcpNoDelay(true);
                c.out = c.socket.getOutputStream();
                synchronized (this) {
                    mConns.add(c);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(c);
                    }
                }, "ChatServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Conn c) {
        try {
            InputStream in = c.socket.getInputStream();
            byte[] frame;
            while ((frame = Protocol.readFrame(in)) != null) {
                Protocol.Body b = Protocol.decode(frame);
                synchronized (this) {
                    if (b.type == Protocol.CONTROL && b.code == Protocol.BYE) {
                        break;
                    }
                    handle(c, b);
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
        synchronized (this) {
            leave(c);
            mConns.remove(c);
            close(c);
        }
    }

    private void handle(Conn c, Protocol.Body b) throws IOException {
        if (b.type == Protocol.CONTROL) {
            if (b.code == Protocol.HELLO) {
                send(c, Protocol.control(Protocol.WELCOME, 0));
            } else if (b.code == Protocol.PING) {
                send(c, Protocol.control(Protocol.PONG, b.value));
            }
            return;
        }
        if (b.type != Protocol.REQUEST) {
            return;
        }
        Map<Byte, Object> p = b.params;
        if (b.code == Protocol.AUTH) {
            c.app = p.get(Protocol.APP_ID) + "/" + p.get(Protocol.APP_VERSION);
            c.name = (String) p.get(Protocol.PLAYER_NAME);
            respond(c, b.code, Protocol.RC_OK, null, null);
        } else if (b.code == Protocol.JOIN_LOBBY) {
            HashMap<Object, Object> list = new HashMap<Object, Object>();
            for (Room r : mRooms.values()) {
                if (r.app.equals(c.app)) {
                    list.put(r.name, r.actors.size());
                }
            }
            respond(c, b.code, Protocol.RC_OK, null, params(Protocol.ROOM_LIST, list));
        } else if (b.code == Protocol.CREATE || b.code == Protocol.JOIN) {
            String name = (String) p.get(Protocol.ROOM_NAME);
            leave(c);
            Room r = mRooms.get(c.app + "\n" + name);
            if (b.code == Protocol.CREATE && r != null) {
                respond(c, b.code, Protocol.RC_FAILED, "room exists", null);
                return;
            } else if (b.code == Protocol.JOIN && r == null) {
                respond(c, b.code, Protocol.RC_NO_ROOM, "no such room", null);
                return;
            } else if (r != null && r.actors.size() >= r.maxPlayers) {
                respond(c, b.code, Protocol.RC_FULL, "room full", null);
                return;
            }
            if (r == null) {
                r = new Room();
                r.app = c.app;
                r.name = name;
                Object max = p.get(Protocol.MAX_PLAYERS);
                r.maxPlayers = max instanceof Byte && (Byte) max > 0 ? (Byte) max : Integer.MAX_VALUE;
                mRooms.put(c.app + "\n" + name, r);
            }
            c.room = r;
            c.actorNr = r.nextActor++;
            r.actors.put(c.actorNr, c);
            Map<Byte, Object> joined = params(Protocol.ACTOR_NR, c.actorNr);
            joined.put(Protocol.ACTOR_LIST, actorList(r));
            Map<Byte, Object> answer = new HashMap<Byte, Object>(joined);
            answer.put(Protocol.ROOM_NAME, name);
            respond(c, b.code, Protocol.RC_OK, null, answer);
            byte[] frame = Protocol.event(Protocol.EV_JOIN, joined);
            for (Conn o : r.actors.values()) {
                send(o, frame);
            }
        } else if (b.code == Protocol.LEAVE) {
            leave(c);
            respond(c, b.code, Protocol.RC_OK, null, null);
        } else if (b.code == Protocol.RAISE_EVENT && c.room != null) {
            Map<Byte, Object> ev = params(Protocol.CONTENT, p.get(Protocol.CONTENT));
            ev.put(Protocol.ACTOR_NR, c.actorNr);
            byte[] frame = Protocol.event((Byte) p.get(Protocol.EVENT_CODE), ev);
            int[] targets = (int[]) p.get(Protocol.TARGET_ACTORS);
            for (Conn o : c.room.actors.values()) {
                if (o != c && (targets == null || contains(targets, o.actorNr))) {
                    send(o, frame);
                }
            }
        }
    }

    private void leave(Conn c) {
        Room r = c.room;
        if (r == null) {
            return;
        }
        c.room = null;
        r.actors.remove(c.actorNr);
        if (r.actors.isEmpty()) {
            mRooms.remove(r.app + "\n" + r.name);
            return;
        }
        try {
            Map<Byte, Object> left = params(Protocol.ACTOR_NR, c.actorNr);
            left.put(Protocol.ACTOR_LIST, actorList(r));
            byte[] frame = Protocol.event(Protocol.EV_LEAVE, left);
            for (Conn o : r.actors.values()) {
                send(o, frame);
            }
        } catch (IOException e) {
        }
    }

    private static HashMap<Object, Object> actorList(Room r) {
        HashMap<Object, Object> list = new HashMap<Object, Object>();
        for (Map.Entry<Integer, Conn> e : r.actors.entrySet()) {
            list.put(e.getKey(), e.getValue().name);
        }
        return list;
    }

    private static Map<Byte, Object> params(byte key, Object value) {
        Map<Byte, Object> p = new HashMap<Byte, Object>();
        p.put(key, value);
        return p;
    }

    private static boolean contains(int[] a, int v) {
        for (int i : a) {
            if (i == v) {
                return true;
            }
        }
        return false;
    }

    private void respond(Conn c, byte op, short rc, String message, Map<Byte, Object> params) throws IOException {
        send(c, Protocol.response(op, rc, message, params));
    }

    /** A connection that cannot take more is closed; its thread then leaves the room. */
    private static void send(Conn c, byte[] frame) {
        try {
            c.out.write(frame);
        } catch (IOException e) {
            close(c);
        }
    }

    private static void close(Conn c) {
        try {
            c.socket.close();
        } catch (IOException e) {
        }
    }
}
