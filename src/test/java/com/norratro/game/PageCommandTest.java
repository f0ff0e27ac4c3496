/*
 * Robolectric tests of the game screen's page command bridge and its sound and movie handling.
 * Each test starts the game activity through Launch and sends a JSON command as the page would
 * with Launch.page. It then checks the callback URL loaded into the WebView, view visibility,
 * dialogs, and the BGM that SoundManager has loaded. Helpers reach SoundManager's private BGM
 * player by reflection, both to read its loaded raw id and to fire its prepared listener. setUp
 * gives every media source a fixed duration, and tearDown undoes the launches, flags and mute so
 * each test starts alike.
 */
package com.norratro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.norratro.Launch;
import com.norratro.facebook.FacebookApiInterface;
import com.norratro.facebook.FacebookManager;
import com.norratro.game.media.SoundManager;
import com.norratro.game.media.WebMovieView;
import com.norratro.game.utils.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PageCommandTest {

    @Before
    public void setUp() {
        // every sound and movie file "plays" for two seconds on the host
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Activities are closed before the flags are reset. SoundManager is reached through
        // getInstance, so a mute set by one test would carry into the next unless turned off here.
        Launch.closeAll();
        GameFlags.reset();
        SoundManager.getInstance().setMuteStatus(RuntimeEnvironment.getApplication(), false);
    }

    private static String movie(String json) {
        // The movie's settings travel as a quoted JSON string in the "json" field, not as a nested
        // object. For example, {"src":"op.mp4"} becomes
        // {"cmd":"playMovie","json":"{\"src\":\"op.mp4\"}"}.
        return "{\"cmd\":\"playMovie\",\"json\":" + org.json.JSONObject.quote(json) + "}";
    }

    private static String uriOf(String name) {
        // Builds the android.resource URI from the package and a raw id; the tests expect a src of
        // op.mp4 to play the raw resource named op through this URI.
        return "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw(name);
    }

    private static Object bgmField(String name) throws Exception {
        // The BGM player object sits in SoundManager's private mBgm field. The wanted field is
        // then looked up with getDeclaredField on that object's runtime class, so only fields
        // declared there are found.
        Field bgm = SoundManager.class.getDeclaredField("mBgm");
        bgm.setAccessible(true);
        Object player = bgm.get(SoundManager.getInstance());
        Field f = player.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(player);
    }

    /** The raw id of the BGM loaded now. */
    static int bgm() throws Exception {
        return (Integer) bgmField("mPlayingSourceId");
    }

    static int raw(String name) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no raw resource has that name, so a comparison with a
        // missing name compares with 0.
        return c.getResources().getIdentifier(name, "raw", c.getPackageName());
    }

    /** As the device does: the BGM's player reports that it is prepared. */
    private static MediaPlayer preparedBgm() throws Exception {
        MediaPlayer player = (MediaPlayer) bgmField("mPlayer");
        // Fires the listener that the BGM's MediaPlayer holds for preparation. The tests then
        // check isPlaying, which shows whether the game starts playback from there under the
        // current mute and lifecycle state.
        shadowOf(player).invokePreparedListener();
        return player;
    }

    @Test
    public void updatePropertiesHandsTheDataToTheFrame() throws Exception {
        Activity game = Launch.game().get();
        Launch.page(Launch.gameView(game), "cb", "{\"command\":\"updateProperties\",\"data\":{\"menu\":{\"coins\":3}}}");

        WebView footer = Launch.view(game, "ggee_game_frame_footer_view");
        // The data object reaches the footer frame Base64 encoded with NO_WRAP, so the expected
        // URL encodes the same JSON text; key order and spacing must match the command exactly.
        String b64 = Base64.encodeToString("{\"menu\":{\"coins\":3}}".getBytes(), Base64.NO_WRAP);
        assertEquals("javascript:updateProperties('" + b64 + "');", shadowOf(footer).getLastLoadedUrl());
    }

    @Test
    public void playMovieQueuesMoviesIgnoresDuplicatesAndReturnsToTheGame() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        WebMovieView movie = Launch.view(game, "videoViewOp");
        View layout = Launch.view(game, "videoLayout");

        Launch.page(view, "played", movie("{\"src\":\"op.mp4\",\"layout\":\"aspectfill\"}"));
        // The first movie replies result 0 to the "played" callback, shows the layout and sets op
        // on the movie view.
        assertEquals("javascript:played({\"result\":0});", shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(uriOf("op"), shadowOf(movie).getVideoURIString());

        // A second source while one plays is queued, and asking again for op while it plays adds
        // nothing: the view keeps op, and only the remote movie follows.
        Launch.page(view, "", movie("{\"src\":\"http://127.0.0.1:18080/next.mp4\"}"));
        Launch.page(view, "", movie("{\"src\":\"op.mp4\",\"layout\":\"aspectfill\"}"));
        assertEquals(uriOf("op"), shadowOf(movie).getVideoURIString());

        // onCompletion is called directly, as the view's own end of playback would be; the next
        // queued source is set after the main looper runs.
        movie.onCompletion(null);
        Launch.idle();
        assertEquals("http://127.0.0.1:18080/next.mp4", shadowOf(movie).getVideoURIString());
        assertEquals(View.VISIBLE, layout.getVisibility());

        movie.onCompletion(null);
        Launch.idle();
        // With the queue empty the layout hides and the title BGM is loaded again.
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(raw("bgm_title"), bgm());

        // an error ends the movie as handled: the player adds no completion of its own
        Launch.page(view, "", movie("{\"src\":\"op.mp4\"}"));
        assertTrue(movie.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        Launch.idle();
        assertEquals(View.GONE, layout.getVisibility());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at the current uptime. Idling lets posted work finish, so the
        // visibility checks after a tap see its result.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Launch.idle();
    }

    @Test
    public void movieSettingsSetTheLayoutCancelRepeatAndBgm() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        WebMovieView movie = Launch.view(game, "videoViewOp");
        View layout = Launch.view(game, "videoLayout");

        // With cancelable false a tap must not end the movie, and the layout value AspectFill adds
        // CENTER_VERTICAL to the view's rules.
        Launch.page(view, "", movie("{\"src\":\"op.mp4\",\"cancelable\":false,\"layout\":\"AspectFill\"}"));
        int[] rules = ((RelativeLayout.LayoutParams) movie.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_VERTICAL]);
        tap(movie);
        assertEquals(View.VISIBLE, layout.getVisibility());
        movie.onCompletion(null);
        Launch.idle();

        // The BGM is prepared before this movie; with gameBgmSuspendable false it must still be
        // playing while the movie shows. scaletofill pins the view to the parent's bottom.
        MediaPlayer bgm = preparedBgm();
        Launch.page(view, "", movie("{\"src\":\"op.mp4\",\"layout\":\"scaletofill\",\"repeatable\":true,\"cancelable\":false,"
                + "\"gameBgmSuspendable\":false}"));
        rules = ((RelativeLayout.LayoutParams) movie.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // onPrepared is handed a MediaPlayer prepared on the op resource, and repeatable true
        // shows up as isLooping on that player.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(uriOf("op"));
        player.prepare();
        movie.onPrepared(player);
        Launch.idle();
        assertTrue(player.isLooping());
        assertTrue(bgm.isPlaying());
        // In this case, with repeatable set, a tap ends the movie even though cancelable is false.
        tap(movie);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void theOpeningMoviePlaysAtStartAndTheFirstRunCannotSkipIt() throws Exception {
        // mIsOpeningMovie makes the game start with op. On the first launch a tap leaves it
        // showing; on the second launch the same tap hides it and the title BGM loads.
        GameFlags.set("mIsOpeningMovie", true);
        Activity game = Launch.game().get();
        WebMovieView movie = Launch.view(game, "videoViewOp");
        assertEquals(uriOf("op"), shadowOf(movie).getVideoURIString());
        tap(movie);
        assertEquals(View.VISIBLE, movie.getVisibility());
        Launch.closeAll();

        Activity again = Launch.game().get();
        WebMovieView second = Launch.view(again, "videoViewOp");
        assertEquals(View.VISIBLE, second.getVisibility());
        tap(second);
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(raw("bgm_title"), bgm());
    }

    @Test
    public void theFirstRunAsksOnceForSoundAndOffMutes() throws Exception {
        // mIsVolumeConfirm makes the first launch ask before any BGM is set up, so isBGMInit is
        // still false while the question shows.
        GameFlags.set("mIsVolumeConfirm", true);
        Activity game = Launch.game().get();
        AlertDialog ask = GameScreenTest.latestDialog();
        assertEquals("Play with sound?", shadowOf(ask).getMessage().toString());
        assertFalse(SoundManager.getInstance().isBGMInit());

        // The negative button mutes: the title BGM is still loaded, but once prepared it stays
        // stopped.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertTrue(SoundManager.getInstance().isMute());
        assertEquals(raw("bgm_title"), bgm());
        assertFalse(preparedBgm().isPlaying());
        // a sound effect while muted makes no player, which would never start nor be released
        final java.util.List<DataSource> opened = new java.util.ArrayList<DataSource>();
        // This provider records every data source a MediaPlayer opens, so an empty list proves
        // that playSE created no player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        SoundManager.getInstance().playSE(game, raw("bgm_title"));
        assertTrue(opened.isEmpty());
        Launch.closeAll();

        // A second launch asks nothing new, because the latest dialog is still the very object
        // shown on the first launch.
        Launch.game();
        assertTrue(ask == GameScreenTest.latestDialog());
    }

    @Test
    public void theBgmFollowsThePagesAndTheScreensLifecycle() throws Exception {
        ActivityController<AsiaGameActivity> controller = Launch.game();
        Activity game = controller.get();
        WebView view = Launch.gameView(game);
        assertEquals(raw("bgm_title"), bgm());
        MediaPlayer player = preparedBgm();
        assertTrue(player.isPlaying());

        // The page's resource loads switch the BGM: view=boss under index.php loads the battle
        // BGM, and view=movie and a top.html page leave it. view=home under index.php returns to
        // the title BGM.
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        client.onLoadResource(view, "http://127.0.0.1:18080/game/35/index.php?view=boss");
        assertEquals(raw("bgm_battle"), bgm());
        client.onLoadResource(view, "http://127.0.0.1:18080/game/35/index.php?view=movie");
        assertEquals(raw("bgm_battle"), bgm());
        client.onLoadResource(view, "http://127.0.0.1:18080/game/35/top.html?view=home");
        assertEquals(raw("bgm_battle"), bgm());
        client.onLoadResource(view, "http://127.0.0.1:18080/game/35/index.php?view=home");
        assertEquals(raw("bgm_title"), bgm());

        // The player is read again after the track changes, and then it follows the screen. pause
        // stops it, resume together with window focus starts it again, and pause plus stop leaves
        // it stopped.
        player = preparedBgm();
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume().windowFocusChanged(true);
        assertTrue(player.isPlaying());
        controller.pause().stop();
        assertFalse(player.isPlaying());
    }

    @Test
    public void theMenuStoresTheSoundAndOpeningSettings() throws Exception {
        GameFlags.set("mIsOpeningMovie", true);
        // With isOpening stored as 0, the opening movie does not show even though the flag asks
        // for it.
        SharedPreferenceUtil.setShareData(RuntimeEnvironment.getApplication(), "isOpening", "0");
        Activity game = Launch.game().get();
        assertEquals(View.GONE, Launch.view(game, "videoLayout").getVisibility());
        MediaPlayer player = preparedBgm();

        // Item 4 of this menu and item 1 of its dialog mute the game, stop the playing BGM and
        // store IS_MUTE as 1.
        GameScreenTest.clickItem(GameScreenTest.menu(game, false), 4);
        GameScreenTest.clickItem(GameScreenTest.latestDialog(), 1);
        assertTrue(SoundManager.getInstance().isMute());
        assertFalse(player.isPlaying());
        assertEquals("1", SharedPreferenceUtil.getShareData(game, "IS_MUTE"));

        // Item 3 of the other menu and item 0 of its dialog store isOpening as 1. The next launch
        // then shows the movie and keeps the mute read from storage.
        GameScreenTest.clickItem(GameScreenTest.menu(game, true), 3);
        GameScreenTest.clickItem(GameScreenTest.latestDialog(), 0);
        assertEquals("1", SharedPreferenceUtil.getShareData(game, "isOpening"));
        Launch.closeAll();

        Activity next = Launch.game().get();
        assertEquals(View.VISIBLE, Launch.view(next, "videoLayout").getVisibility());
        assertTrue(SoundManager.getInstance().isMute());
    }

    @Test
    public void finishAndFinishDialogComeFromThePage() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        // finishDialog only shows the quit question and leaves the activity running.
        Launch.page(view, "cb", "{\"cmd\":\"finishDialog\"}");
        assertEquals("Quit the game?", shadowOf(GameScreenTest.latestDialog()).getMessage().toString());
        assertFalse(game.isFinishing());

        Launch.page(view, "cb", "{\"cmd\":\"finish\"}");
        // finish replies result 0 to the callback and finishes the activity.
        assertEquals("javascript:cb({\"result\":0});", shadowOf(view).getLastLoadedUrl());
        assertTrue(game.isFinishing());
    }

    @Test
    public void facebookFeedMePostsToTheFeed() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        // With dialog 0 and version 1 the post succeeds with result 0, while version 2 gets result
        // -5.
        Launch.page(view, "shared", "{\"cmd\":\"facebookFeedMe\",\"dialog\":0,\"json\":"
                + org.json.JSONObject.quote("{\"version\":\"1\",\"message\":\"hi\",\"link\":\"http://127.0.0.1:18080/game/35\"}") + "}");
        assertEquals("javascript:shared({\"result\":0});", shadowOf(view).getLastLoadedUrl());

        Launch.page(view, "shared", "{\"cmd\":\"facebookFeedMe\",\"dialog\":0,\"json\":\"{\\\"version\\\":\\\"2\\\"}\"}");
        assertEquals("javascript:shared({\"result\":-5});", shadowOf(view).getLastLoadedUrl());

        // a sign-in that never ended is made again; a secure picture address is taken
        Session.setActiveSession(new Session.Builder(game).build());
        Launch.page(view, "shared", "{\"cmd\":\"facebookFeedMe\",\"dialog\":0,\"json\":"
                + org.json.JSONObject.quote("{\"version\":\"1\",\"link\":\"http://127.0.0.1:18080/game/35\",\"picture\":\"https://127.0.0.1/a.png\"}") + "}");
        assertEquals("javascript:shared({\"result\":0});", shadowOf(view).getLastLoadedUrl());
        assertTrue(Session.getActiveSession().isOpened());

        // the screen stops while the feed dialog shows: cancelled, and the dialog's late end does no harm
        FacebookApiInterface facebook = FacebookManager.getInstance().getInterface();
        FutureTask<Integer> feed = new FutureTask<Integer>(() -> facebook.facebookFeedMe(game, "{\"version\":\"1\",\"message\":\"hi\"}", 0));
        new Thread(feed).start();
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
        facebook.stop();
        assertEquals(-9, (int) feed.get(5, TimeUnit.SECONDS));
        // The extra second of main looper time lets the dialog's late callbacks run inside this
        // test, where any failure would show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void badCommandsReturnNothingAndUnknownOnesSayTheyAreUnknown() throws Exception {
        Activity game = Launch.game().get();
        WebView view = Launch.gameView(game);
        String top = shadowOf(view).getLastLoadedUrl();
        // Malformed JSON, a playMovie with no json and an updateProperties with no data load no
        // callback, so the last URL stays the initial page and no movie shows.
        Launch.page(view, "cb", "{not json");
        Launch.page(view, "cb", "{\"cmd\":\"playMovie\"}");
        Launch.page(view, "cb", "{\"command\":\"updateProperties\"}");
        assertEquals(top, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, Launch.view(game, "videoLayout").getVisibility());

        Launch.page(view, "cb", "{\"cmd\":\"noSuchCommand\"}");
        // Only a well-formed but unknown cmd gets a reply, result -2, and the screen keeps
        // running.
        assertEquals("javascript:cb({\"result\":-2});", shadowOf(view).getLastLoadedUrl());
        assertFalse(game.isFinishing());
    }
}
