/*
 * Runs the game activity's chat drawer against a local ChatServer and GameWebServer, with a second
 * ChatClient playing the other user. join() connects that client first, then pushes
 * updateProperties JSON through the game's web view so the game's user enters the same room. The
 * tests drive the header preview, the drawer, its list rows and the stamp panel by flings and
 * clicks, and check them against what the Other listener recorded. Other's fields are written from
 * client callbacks while Launch.waitFor polls them, hence the volatile fields and the
 * copy-on-write list. tearDown disconnects the Other client and closes the game before stopping
 * both servers.
 */
package com.norratro.game.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norratro.Launch;
import com.norratro.game.GameScreenTest;
import com.norratro.game.chat.backend.ChatClient;
import com.norratro.game.chat.backend.ChatListener;
import com.norratro.game.chat.backend.ChatMessage;
import com.norratro.game.chat.backend.ChatMessageConstants;
import com.norratro.game.chat.backend.ChatRoom;
import com.norratro.game.chat.backend.ChatUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ChatServer;
import standin.GameWebServer;

/** The chat in the game screen's top drawer, with a second chat client as the other user. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Prefix of every URL the game is told about here (stamps, user pages, faces), so the stamp
     * and user-page assertions compare against it.
     */
    private static final String WEB = "http://127.0.0.1:18080/";
    private GameWebServer web;
    private ChatServer chat;
    /**
     * JUnit makes a new ChatTest instance for each test, so each test gets a fresh Other; its
     * client exists only once join() has run.
     */
    private final Other other = new Other();
    private Activity game;

    /**
     * Listener of the second user, Bob: joins counts onJoin calls, count copies the room's player
     * count on each room update, and msgs keeps only messages whose isMySelf is false, so it
     * collects what the game's user sent but not Bob's own sends.
     */
    static final class Other implements ChatListener {
        ChatClient c;
        volatile int joins;
        volatile int count;
        /**
         * Added to from the client's callback while the test reads size and elements, which
         * CopyOnWriteArrayList allows without locking.
         */
        final List<ChatMessage> msgs = new CopyOnWriteArrayList<ChatMessage>();

        public void onConnecting(ChatRoom room) {}
        public void onJoin(ChatRoom room) { joins++; }
        public void onMessage(ChatMessage m) { if (!m.isMySelf()) msgs.add(m); }
        public void onLeave(ChatRoom room) {}
        public void onReceivedMid(String mid) {}
        /**
         * Reads the count back from the client at the time of the update, so count follows the
         * client's latest room state.
         */
        public void onRoomUpdate() { count = c.getConnectPlayersCount(); }
    }

    @Before
    public void setUp() throws Exception {
        web = GameWebServer.start(GameWebServer.PORT);
        // Started from port 0; every address given to the clients reads the bound port back
        // through getPort().
        chat = ChatServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before join() creates the client.
        if (other.c != null) {
            other.c.setEnable(false);
            other.c.disconnectServer();
        }
        Launch.closeAll();
        chat.stop();
        web.stop();
        // ChatMessageConstants holds the stamp base path statically, so it is reset for the next
        // test.
        ChatMessageConstants.setStampBasePath("");
        // A condition that never holds turns waitFor into a plain 500 ms pause after the
        // shutdowns.
        Launch.waitFor(() -> false, 500);
    }

    private <T extends View> T view(String id) {
        return Launch.view(game, id);
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Row views made by the adapter are not attached to the activity, so the id is resolved
     * through the row's own context and looked up inside the row.
     */
    private static String text(View row, String id) {
        return ((TextView) row.findViewById(GameScreenTest.id((Activity) row.getContext(), id))).getText().toString();
    }

    /**
     * Builds a fresh view with no convertView on each call, so it reflects the adapter's current
     * data even for rows never laid out; after join(), row 0 is the room message "Welcome".
     */
    private View row(int position) {
        ListView list = view("chat_list");
        return list.getAdapter().getView(position, null, list);
    }

    private ChatLayoutView chatView() {
        return view("ggee_game_chat_layout");
    }

    /**
     * Sends what the page would: settings with stamp base WEB + "stamp/", the one stamp list "35"
     * and the user page base, and chat settings with the given room name and message, app id 35,
     * this ChatServer's address, the salt and the game's user u1 Alice. stamp_list is itself a
     * JSON array carried inside a string, hence the escaped quotes.
     */
    private void chatProperties(String roomAndMessage) throws Exception {
        Launch.page(Launch.gameView(game), "", "{\"command\":\"updateProperties\",\"data\":{"
                + "\"settings\":{\"stamp\":\"" + WEB + "stamp/\",\"stamp_list\":\"[\\\"35\\\"]\",\"user_page\":\"" + WEB + "user/\"},"
                + "\"chat\":{" + roomAndMessage + ",\"appid\":\"35\",\"server\":\"127.0.0.1:" + chat.getPort()
                + "\",\"salt\":\"salt\",\"user_id\":\"u1\",\"user_name\":\"Alice\",\"face_url\":\"" + WEB + "face/u1.png\"}}}");
    }

    /** The other user makes the room, then the page puts the game's user in it. */
    private void join() throws Exception {
        // App id "35" is the appid the page sends, so both clients use the same app on the server.
        other.c = new ChatClient("35", "127.0.0.1:" + chat.getPort(), other);
        other.c.activateServer("guild", "salt", new ChatUser("u2", "Bob", WEB + "face/u2.png"));
        // Bob's join is awaited first, so the room exists before the game is started and joins it.
        Launch.waitFor(() -> other.joins == 1);
        game = Launch.game().get();
        chatProperties("\"room_name\":\"guild\",\"message\":\"Welcome\"");
        // the room's creator leaves and joins again 3 s after the second user came
        Launch.waitFor(() -> other.count == 2 && "2".equals(text("game_header_view_member_count")));
    }

    /** The page sends other stamps; opening the chat (then closed again) loads them. */
    private void reopenWithStamps(String base, String list) throws Exception {
        // Only the stamp settings change here; list is escaped so the array travels as a string
        // value, e.g. ["35","36"] is sent with each inner quote preceded by a backslash.
        Launch.page(Launch.gameView(game), "", "{\"command\":\"updateProperties\",\"data\":{\"settings\":{\"stamp\":\""
                + base + "\",\"stamp_list\":\"" + list.replace("\"", "\\\"") + "\"}}}");
        // The stamps load when the drawer opens, so it is opened by a downward fling and closed
        // again before returning.
        fling(view("ggee_game_chat_preview"), 200);
        Launch.waitFor(() -> chatView().isVisibility(), 1000);
        view("chat_close_button").performClick();
        Launch.waitFor(() -> !chatView().isVisibility(), 1000);
    }

    /**
     * Dispatches a four-event swipe at x 50, 10 ms apart: down at y 5, two moves at thirds of dy,
     * up at y 5 + dy. For dy 200 the y values are 5, 71.7, 138.3 and 205; a negative dy swipes
     * upward.
     */
    private void fling(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {5, 5 + dy / 3, 5 + 2 * dy / 3, 5 + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], 50, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        Launch.idle();
    }

    @Test
    public void theUserChatsWithTheOtherUserThroughThePreviewAndTheDrawer() throws Exception {
        join();
        View preview = view("ggee_game_chat_preview");
        // The member count layout is visible once the game is in a room with Bob.
        assertEquals(View.VISIBLE, view("game_header_view_member_layout").getVisibility());

        // the shipped emoji table converts the sun to its Google code
        other.c.sendMessage("hi \u2600 there");
        // 0xfe000 lies above U+FFFF, so it takes a surrogate pair in a Java String, which
        // Character.toChars builds.
        String hi = "hi " + new String(Character.toChars(0xfe000)) + " there";
        Launch.waitFor(() -> hi.equals(text("game_header_chat_preview_2")));
        assertEquals("1", text("game_header_view_not_yet_read_message"));
        assertEquals(View.VISIBLE, view("game_header_view_not_yet_read_message").getVisibility());

        // an upward fling does nothing, a downward fling on the preview opens the chat
        fling(preview, -200);
        // Pauses 400 ms so a drawer opened by mistake would have time to show before the check.
        Launch.waitFor(() -> false, 400);
        assertFalse(chatView().isVisibility());
        fling(preview, 200);
        Launch.waitFor(() -> chatView().isVisibility(), 1000);
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(View.GONE, view("game_header_view_not_yet_read_message").getVisibility());
        // Member order is not fixed, so Bob-first is rewritten to Alice-first before comparing.
        assertEquals("2: Alice, Bob", text("chat_members").replace("Bob, Alice", "Alice, Bob"));
        assertEquals("Welcome", text(row(0), "chat_item_text"));
        assertEquals("Bob", text(row(1), "chat_item_name"));
        assertEquals(hi, text(row(1), "chat_item_text"));

        TextView input = view("chat_input");
        input.setText("hello Bob");
        view("chat_send_button").performClick();
        // msgs skips Bob's own messages, so size 1 means the game's message arrived.
        Launch.waitFor(() -> other.msgs.size() == 1);
        assertEquals("Alice", other.msgs.get(0).getName());
        assertEquals("hello Bob", other.msgs.get(0).getMsg());
        assertEquals("", input.getText().toString());
        // the other user's client reports it read
        Launch.waitFor(() -> text(row(2), "chat_item_time").startsWith("Read 1"));

        // The web view claims history to go back to, so the absence of a goBack call shows that
        // the open drawer took the back key.
        shadowOf(Launch.gameView(game)).setCanGoBack(true);
        GameScreenTest.key(game, KeyEvent.KEYCODE_BACK);
        assertEquals(0, shadowOf(Launch.gameView(game)).getGoBackInvocations());
        assertTrue(chatView().isVisibility());

        view("chat_close_button").performClick();
        // The preview returns at once on close, while the drawer's flag turns false only within
        // the next second.
        assertEquals(View.VISIBLE, preview.getVisibility());
        Launch.waitFor(() -> !chatView().isVisibility(), 1000);
        assertEquals("hello Bob", text("game_header_chat_preview_2"));
        assertEquals(hi, text("game_header_chat_preview_1"));

        // closing the game leaves the room for good
        Launch.closeAll();
        Launch.waitFor(() -> other.count == 1);
        // After the count has dropped to 1, a 1.5 s pause and a second check show the game's
        // client did not join again.
        Launch.waitFor(() -> false, 1500);
        assertEquals(1, other.count);
    }

    @Test
    public void aStampFromThePanelIsSentAndAFaceOpensTheUserPage() throws Exception {
        join();
        other.c.sendMessage("look");
        Launch.waitFor(() -> "look".equals(text("game_header_chat_preview_2")));
        fling(view("ggee_game_chat_preview"), 200);
        Launch.waitFor(() -> chatView().isVisibility(), 1000);

        view("chat_stamp_button").performClick();
        final ChatStampGridView grid = view("chat_stamp_view");
        // The grid's adapter is set later, once stamp list 35 with its two stamps has loaded; one
        // tab is expected because the list names one id.
        Launch.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(1, ((LinearLayout) view("chat_stamp_select_view")).getChildCount());
        // Position 1 is the second stamp, sent as WEB + "stamp/" plus "35/s2.png".
        grid.performItemClick(null, 1, 1);
        Launch.waitFor(() -> other.msgs.size() == 1);
        ChatMessage stamp = other.msgs.get(0);
        assertEquals(WEB + "stamp/35/s2.png", stamp.getStamp());
        assertEquals("Thanks 64x48", stamp.getDesc() + " " + stamp.getImageWidth() + "x" + stamp.getImageHeight());
        assertEquals(View.GONE, view("chat_stamp_layout").getVisibility());
        // The preview shows a stamp as its description followed by "[Stamp]".
        assertEquals("Thanks [Stamp]", text("game_header_chat_preview_2"));
        // Row 2 is the sent stamp, after Welcome and Bob's "look"; its image is awaited as a
        // loaded bitmap.
        final ImageView image = row(2).findViewById(GameScreenTest.id(game, "chat_item_stamp"));
        Launch.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // Bob's face in row 1 is loaded from his face URL before it is tapped.
        final View face = row(1).findViewById(GameScreenTest.id(game, "chat_item_face"));
        Launch.waitFor(() -> ((ImageView) face).getDrawable() instanceof BitmapDrawable);
        face.performClick();
        // Tapping a face loads the user page base plus the user id, here u2, in the game view, and
        // closes the drawer.
        assertEquals(WEB + "user/u2", shadowOf(Launch.gameView(game)).getLastLoadedUrl());
        Launch.waitFor(() -> !chatView().isVisibility(), 1000);

        // another stamp list has just its own tabs; a shorter one after the second tab shows its first
        final LinearLayout tabs = view("chat_stamp_select_view");
        // A list naming 35 and 36 yields two tabs; the second tab's grid starts with "36/s1".
        reopenWithStamps(WEB + "stamp/", "[\"35\",\"36\"]");
        Launch.waitFor(() -> tabs.getChildCount() == 2);
        tabs.getChildAt(1).performClick();
        assertEquals("36/s1", ((ChatStampData) grid.getAdapter().getItem(0)).getStamp());
        // With tab index 1 selected, going back to a one-id list makes the grid fall back to the
        // first tab, "35/s1".
        reopenWithStamps(WEB + "stamp/", "[\"35\"]");
        assertEquals(1, tabs.getChildCount());
        assertEquals("35/s1", ((ChatStampData) grid.getAdapter().getItem(0)).getStamp());
        // while a new list cannot be loaded no tab of the old one is left to tap; the retried
        // download, with a loaded list back, builds the tabs again without doubling them
        reopenWithStamps("http://127.0.0.1:1/stamp/", "[\"35\"]");
        assertEquals(0, tabs.getChildCount());
        reopenWithStamps(WEB + "stamp/", "[\"35\"]");
        // Moves the main looper clock 9 s so the scheduled retry of the download runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, tabs.getChildCount());
    }

    @Test
    public void anEmptyRoomNameLeavesTheChatAndTheFlingNoLongerOpensIt() throws Exception {
        join();
        other.c.sendMessage("bye");
        Launch.waitFor(() -> "bye".equals(text("game_header_chat_preview_2")));
        // An empty room name and message make the game leave the room.
        chatProperties("\"room_name\":\"\",\"message\":\"\"");
        // the member count goes when the client has left
        Launch.waitFor(() -> other.count == 1 && view("game_header_view_member_layout").getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, view("game_header_chat_preview_2").getVisibility());
        fling(view("ggee_game_chat_preview"), 200);
        Launch.waitFor(() -> false, 400);
        assertFalse(chatView().isVisibility());
        // The drawer's message list is emptied on leaving.
        assertEquals(0, ((ListView) view("chat_list")).getAdapter().getCount());
    }
}
