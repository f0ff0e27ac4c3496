/*
 * Tests ChatClient against a ChatServer on loopback and against raw sockets speaking the same
 * protocol. join() gives each client a Peer listener, app id "35" and a user, and activates it for
 * a room. The tests poll the Peer's onJoin and onLeave counters with Launch.waitFor, and logged()
 * searches Robolectric's ShadowLog. tearDown disables and disconnects every client, closes the raw
 * sockets and stops the server, then pauses 700 ms.
 */
package com.norratro.game.chat.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.telbelix.client.photon.Protocol;

import com.norratro.Launch;
import com.norratro.game.utils.GameLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ChatServer;

/** Chat clients on the stand-in chat server; the main looper runs in step with the clients' real threads. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {
    private ChatServer server;
    private final List<Peer> peers = new ArrayList<Peer>();
    private final List<Socket> sockets = new ArrayList<Socket>();

    static final class Peer implements ChatListener {
        ChatClient c;
        /**
         * Written from the clients' callbacks and polled by the test, hence volatile.
         */
        volatile int joins, leaves;

        public void onConnecting(ChatRoom room) {}
        public void onJoin(ChatRoom room) { joins++; }
        public void onMessage(ChatMessage m) {}
        public void onLeave(ChatRoom room) { leaves++; }
        public void onReceivedMid(String mid) {}
        public void onRoomUpdate() {}
    }

    @Before
    public void setUp() throws IOException {
        server = ChatServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        for (Peer p : peers) {
            p.c.setEnable(false);
            p.c.disconnectServer();
        }
        for (Socket s : sockets) {
            s.close();
        }
        server.stop();
        Launch.waitFor(() -> false, 700);
    }

    private Peer join(String room, String id, String name) {
        Peer p = new Peer();
        p.c = new ChatClient("35", "127.0.0.1:" + server.getPort(), p);
        peers.add(p);
        // The true return only reports the call; the join itself is awaited through joins.
        assertTrue(p.c.activateServer(room, "salt", new ChatUser(id, name, "http://127.0.0.1/face/" + id)));
        return p;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void fullRoomMovesToTheNextIndex() throws Exception {
        // Room name derived for "guild" with this salt; the test expects it to end in index _0.
        String first = new ChatRoom("guild", "salt", null).getRoomName();
        // Fills that room with 50 raw players: each socket authenticates, the first creates the
        // room and the others join, and after the authentication reply the second frame read must
        // carry return code 0.
        for (int i = 0; i < 50; i++) {
            Socket s = new Socket("127.0.0.1", server.getPort());
            sockets.add(s);
            Map<Byte, Object> p = new HashMap<Byte, Object>();
            p.put(Protocol.APP_ID, "35");
            p.put(Protocol.APP_VERSION, "1.0");
            p.put(Protocol.PLAYER_NAME, "p" + i);
            s.getOutputStream().write(Protocol.request(Protocol.AUTH, p));
            // The same map is reused, so the create or join request also carries the app id,
            // version and player name.
            p.put(Protocol.ROOM_NAME, first);
            s.getOutputStream().write(Protocol.request(i == 0 ? Protocol.CREATE : Protocol.JOIN, p));
            Protocol.readFrame(s.getInputStream());
            assertEquals(0, Protocol.decode(Protocol.readFrame(s.getInputStream())).returnCode);
        }
        Peer a = join("guild", "u1", "Alice");
        Launch.waitFor(() -> a.joins == 1);
        // With index _0 full, Alice lands in the name with _0 replaced by _1 and is its only
        // player.
        assertEquals(first.replaceAll("_0$", "_1"), a.c.getCurrentRoom().getName());
        assertEquals(1, a.c.getConnectPlayersCount());
    }

    @Test
    public void reconnectsAfterTheServerClosesAndOnRoomChange() throws Exception {
        Peer a = join("guild", "u1", "Alice");
        Launch.waitFor(() -> a.joins == 1);
        String room = a.c.getCurrentRoom().getName();
        int port = server.getPort();
        server.stop();
        // Stopping the server makes the client leave once.
        Launch.waitFor(() -> a.leaves == 1);
        Launch.waitFor(() -> false, 1500); // a retry finds no server
        // Restarted on the same port, since the client keeps the address it was given.
        server = ChatServer.start(port);
        Launch.waitFor(() -> a.joins == 2);
        assertEquals(room, a.c.getCurrentRoom().getName());

        // Activating for another room leaves the current one, so leaves becomes 2 and joins 3.
        assertTrue(a.c.activateServer("other", "salt", new ChatUser("u1", "Alice", "")));
        Launch.waitFor(() -> a.joins == 3);
        assertEquals(2, a.leaves);
        assertEquals(new ChatRoom("other", "salt", null).getRoomName(), a.c.getCurrentRoom().getName());
    }

    @Test
    public void aServerThatClosesAtOnceOrAnAddressWithoutAPortEndsTheConnectionPlainly() throws Exception {
        // Accepts on loopback and closes each connection at once, until try-with-resources closes
        // the socket and accept throws.
        try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        closing.accept().close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            // One address carries the closing server's port, the other has no port.
            for (String address : new String[] { "127.0.0.1:" + closing.getLocalPort(), "127.0.0.1" }) {
                Peer p = new Peer();
                p.c = new ChatClient("35", address, p);
                peers.add(p);
                assertTrue(p.c.activateServer("guild", "salt", new ChatUser("u1", "Alice", "")));
            }
            // the closed connection is a disconnect at once, not a receive timeout; no port is refused
            Launch.waitFor(() -> logged(GameLog.DBG_TAG, "statusCode:") && logged("LoadBalancing", "Invalid address"));
            assertFalse(logged(GameLog.DBG_TAG, "statusCode:TimeoutDisconnect"));
            assertFalse(logged("LoadBalancing", "Exception"));
        }
    }
}
