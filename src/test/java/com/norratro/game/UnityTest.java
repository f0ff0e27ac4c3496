/*
 * Robolectric tests for the Unity layer of the game screen. The activity is created as the
 * launcher creates it and then resumed. A test plays a script through the page command
 * playUnityScript and drives the hidden script WebView's JavaScript interfaces as its page would.
 * It feeds messages back through resultUnityMessage as the engine would. A GameWebServer started
 * for each test serves the scripts, bundles and index the game downloads. Assertions read the
 * UnityPlayer's recorded calls and sent messages, the WebView's last URL or HTML, cached files and
 * view visibility. tearDown also clears the UnityFileIndex singleton, which would otherwise keep
 * the previous test's URL and versions.
 */
package com.norratro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.android.volley.toolbox.VolleyFileUtil;
import com.flurry.android.FlurryAgent;
import com.norratro.Launch;
import com.norratro.game.unity.PutPackageFile;
import com.norratro.game.unity.UnityFileIndex;
import com.norratro.game.unity.UnityPlayerManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.GameWebServer;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {
    private static final String UNITY = "http://127.0.0.1:18080/unity/";
    private GameWebServer server;
    private ActivityController<UnityActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        server = GameWebServer.start(GameWebServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        controller.close();
        Launch.closeAll();
        server.stop();
        resetIndex();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Sets a field declared on the object's own class, whatever its access; only resetIndex
        // uses it here.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The file index as a new process has it: none until it is read. */
    private static void resetIndex() throws Exception {
        set(UnityFileIndex.getInstance(), "mUrl", null);
        set(UnityFileIndex.getInstance(), "mIndexMap", null);
        set(UnityFileIndex.getInstance(), "mUpdateTime", 0L);
    }

    /** The UnityActivity created as the launcher starts the game activity, not yet resumed. */
    private ActivityController<UnityActivity> create() {
        // Keeps the controller so start and tearDown act on the same activity; postCreate runs
        // with no saved state.
        return controller = Launch.<UnityActivity>create().start().postCreate(null);
    }

    private UnityActivity start() {
        (controller == null ? create() : controller).resume().visible();
        // The 200 ms idle lets the startup work posted to the main looper run before any
        // assertion.
        wait(200);
        return controller.get();
    }

    private static void wait(int ms) {
        // Runs the main looper tasks due within ms of Robolectric's clock; 0 runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static UnityPlayer player() {
        return (UnityPlayer) UnityPlayerManager.getInstance().getView();
    }

    private static WebView scriptView(UnityActivity game) throws Exception {
        WebView view = Launch.view(game, "ggee_game_unity_script_webview");
        // As on a device the view gives its window's Handler: on Robolectric WebView.getHandler()
        // asks a stand-in WebView provider, which answers null.
        Field f = WebView.class.getDeclaredField("mProvider");
        f.setAccessible(true);
        final WebViewProvider provider = (WebViewProvider) f.get(view);
        // getHandler(Handler) gets its own argument back, the window's handler, and every other
        // call goes to the real delegate. The outer proxy hands out this delegate and forwards the
        // rest to the real provider.
        final Object delegate = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
                (p, m, a) -> m.getName().equals("getHandler") ? a[0] : m.invoke(provider.getViewDelegate(), a));
        f.set(view, Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                (p, m, a) -> m.getName().equals("getViewDelegate") ? delegate : m.invoke(provider, a)));
        return view;
    }

    /** The page in the script view calls one of its interfaces, as its JavaScript would. */
    private static void call(WebView view, String name, String method, String... args) throws Exception {
        // Finds the object added with addJavascriptInterface under name and calls method through
        // reflection with only String parameters; a method with other parameter types is not
        // found.
        Object target = shadowOf(view).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, (Object[]) args);
        // Runs what the call posted to the main looper before the caller checks anything.
        wait(0);
    }

    private static void command(WebView script, String command, String data) throws Exception {
        // _command takes a JSON array of two strings, an empty one and the command. data is
        // spliced in unquoted, so it must already be valid JSON text.
        call(script, "vividruntime", "_command", new JSONArray().put("").put("{\"command\":\"" + command + "\",\"data\":" + data + "}").toString());
    }

    /** The engine's message back to Java. */
    private static void engine(UnityActivity game, String json) {
        // Delivered through the static entry point the engine uses, then the looper runs what it
        // posted.
        UnityActivity.resultUnityMessage(game, json);
        wait(0);
    }

    private static String last(WebView view) {
        // String.valueOf turns a missing URL into the text "null", so startsWith and equals in the
        // waits do not throw.
        return String.valueOf(shadowOf(view).getLastLoadedUrl());
    }

    private static String html(WebView view) {
        // The script page is loaded with loadDataWithBaseURL, and its data is the HTML text.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> lastSent() {
        // Each sent message is [object, method, argument], as in [JsonPlayer, Stop, ""]; the
        // result is null when nothing was sent.
        List<List<String>> sent = UnityPlayer.getSentMessages();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static String play(String script) {
        // property and includes are JSON strings inside the json object, hence the double
        // escaping; for scene.js the property decodes to {"power":3} and includes lists exec.js.
        return "{\"command\":\"playUnityScript\",\"json\":{\"property\":\"{\\\"power\\\":3}\",\"unity_script_url\":\"" + UNITY + script
                + "\",\"includes\":\"[\\\"" + UNITY + "exec.js\\\"]\"}}";
    }

    /** The game page plays scene.js; its page defines, fetches and plays the scene in Unity. */
    private static WebView playScene(UnityActivity game) throws Exception {
        final WebView script = scriptView(game);
        Launch.page(Launch.gameView(game), "cb", play("scene.js"));
        // The page's commands are sent only once the built HTML contains _onInitialize.
        Launch.waitFor(() -> html(script).contains("_onInitialize"));
        command(script, "defineUnity", "{\"key\":\"scene\",\"property\":\"{\\\"power\\\":3}\",\"anim_url\":\"" + UNITY + "anim.js\"}");
        command(script, "fetchUnity", "{\"key\":\"scene\"}");
        // fetchUnity makes the game run the anim script on the property and hand its result back
        // through injectedObject.callBackString under the key scene. The next line answers as that
        // script would, with a fetch: bundle URL.
        Launch.waitFor(() -> last(script).startsWith("javascript:injectedObject.callBackString((function(property)"));
        assertTrue(last(script).endsWith(")({\"power\":3}),\"scene\");"));
        call(script, "injectedObject", "callBackString", "{\"power\":3,\"bundle\":\"fetch:" + UNITY + "chara.unity3d\"}", "scene");
        // Once the bundle is downloaded the game calls _onFetch for scene, and only then does
        // playUnity send Play to the engine.
        Launch.waitFor(() -> last(script).equals("javascript:unity_exec._onFetch(\"scene\");"));
        command(script, "playUnity", "{\"key\":\"scene\"}");
        Launch.waitFor(() -> lastSent().get(1).equals("Play"));
        return script;
    }

    @Test
    public void unityStartsCoversTheGameUntilStartupThenStopsAndHides() throws Exception {
        UnityActivity game = create().get();
        View layout = Launch.view(game, "ggee_game_unity_view_layout");
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(player().getParent() == Launch.view(game, "ggee_game_unity_view"));
        assertEquals(View.VISIBLE, player().getVisibility());
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Until startup ends, the player shows over the game inside its layout and does not take
        // touches.
        assertFalse(player().onTouchEvent(touch));

        start();
        // Startup inits, resumes and pauses the player, sends volume 0.0 and then Stop, and logs
        // the init event. It then hides every Unity view, after which onTouchEvent returns true.
        assertEquals(Arrays.asList("init 1 false", "resume", "pause"), player().getCalls());
        assertEquals(Arrays.asList(Arrays.asList("JsonPlayer", "SetAudioVolume", "0.0"), Arrays.asList("JsonPlayer", "Stop", "")),
                UnityPlayer.getSentMessages());
        assertEquals("/v2/35/unity_init_finish", FlurryAgent.getLoggedEvents().get(FlurryAgent.getLoggedEvents().size() - 1).name);
        assertEquals(View.GONE, player().getVisibility());
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.GONE, Launch.view(game, "ggee_game_unity_bg").getVisibility());
        assertTrue(player().onTouchEvent(touch));
        // no unity_initialize_list is shipped: only the once-per-version marker is written
        final File marker = new File(VolleyFileUtil.getRootDir(game), VolleyFileUtil.getFilenameForKey("file://init_assets_package1"));
        Launch.waitFor(() -> marker.exists());
        // With the marker already written, toCacheDataInPackage returns false.
        assertFalse(PutPackageFile.toCacheDataInPackage(game));
    }

    @Test
    public void playUnityScriptPlaysTheSceneShowsUnityAndTheNextBgmFollowsIt() throws Exception {
        UnityActivity game = start();
        View layout = Launch.view(game, "ggee_game_unity_view_layout");
        WebView script = playScene(game);
        String html = html(script);
        // The HTML defines unity_exec, then runs the scene script, then calls _onInitialize with
        // the property, in that order.
        assertTrue(html.indexOf("var unity_exec") < html.indexOf("unity_exec.scene =")
                && html.indexOf("unity_exec.scene =") < html.indexOf("unity_exec._onInitialize({\"power\":3})"));
        // The fetch: URL is downloaded into the cache, and its local path replaces it in the data
        // sent with Play, which follows volume 1.0.
        String bundle = UnityActivity.getCachedFilePath(game, UNITY + "chara.unity3d_a46");
        assertEquals("UnityFS placeholder bundle", new String(Files.readAllBytes(new File(bundle).toPath())));
        List<List<String>> sent = UnityPlayer.getSentMessages();
        assertEquals(Arrays.asList("JsonPlayer", "SetAudioVolume", "1.0"), sent.get(sent.size() - 2));
        assertEquals("scene:{\"power\":3,\"bundle\":\"" + bundle + "\"}", lastSent().get(2));
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.INVISIBLE, player().getVisibility());

        // After Play the player is INVISIBLE inside a visible layout; it is shown only after
        // update events, three of them here.
        for (int i = 0; i < 3; i++) {
            engine(game, "{\"command\":\"event\",\"tag\":\"update\"}");
        }
        assertEquals(View.VISIBLE, player().getVisibility());
        int before = PageCommandTest.bgm();
        // LoadBGM during a scene leaves the BGM as it is; the battle BGM is loaded only after
        // quit.
        engine(game, "{\"command\":\"event\",\"tag\":\"LoadBGM\",\"value\":\"battle\"}");
        assertEquals(before, PageCommandTest.bgm());
        engine(game, "{\"command\":\"event\",\"tag\":\"complete\",\"name\":\"scene\"}");
        assertEquals("javascript:unity_exec._onComplete(\"scene\");", last(script));

        // quit stops the engine and hides Unity, and it loads no cb callback on the game view.
        command(script, "quit", "{}");
        wait(200);
        assertEquals(Arrays.asList("JsonPlayer", "Stop", ""), lastSent());
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.GONE, player().getVisibility());
        assertEquals(PageCommandTest.raw("bgm_battle"), PageCommandTest.bgm());
        assertFalse(last(Launch.gameView(game)).startsWith("javascript:cb"));
    }

    @Test
    public void theBackKeyEndsUnityAndAFailedDownloadReturnsTheCallback() throws Exception {
        UnityActivity game = start();
        final WebView script = scriptView(game);
        final WebView view = Launch.gameView(game);
        Launch.page(view, "cb", play("scene.js"));
        Launch.waitFor(() -> html(script).contains("_onInitialize"));
        // isCall stays true while a script is in play. Back ends it, sends Stop and hides the
        // layout, and the game page still goes back once.
        assertTrue(UnityPlayerManager.getInstance().isCall());
        shadowOf(view).setCanGoBack(true);
        GameScreenTest.key(game, KeyEvent.KEYCODE_BACK);
        assertFalse(UnityPlayerManager.getInstance().isCall());
        assertEquals(Arrays.asList("JsonPlayer", "Stop", ""), lastSent());
        assertEquals(View.GONE, Launch.view(game, "ggee_game_unity_view_layout").getVisibility());
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // A script the server lacks fails its download, and the callback gets result -1.
        Launch.page(view, "cb", play("missing.js"));
        Launch.waitFor(() -> last(view).equals("javascript:cb({\"result\":-1});"));
        assertFalse(UnityPlayerManager.getInstance().isCall());

        // an empty script never passes the hash check: after the retries it fails too
        server.setFramePage("/unity/empty.js", "");
        Launch.page(view, "empty", play("empty.js"));
        Launch.waitFor(() -> last(view).equals("javascript:empty({\"result\":-1});"));
    }

    @Test
    public void eventTrackSendsTheAdjustEvent() throws Exception {
        UnityActivity game = start();
        // Clearing the log leaves only this command's Adjust messages to count.
        ShadowLog.clear();
        Launch.page(Launch.gameView(game), "", "{\"command\":\"eventTrack\",\"data\":{\"token\":\"abc123\",\"event_name\":\"summon\"}}");
        FlurryAgent.Event event = FlurryAgent.getLoggedEvents().get(FlurryAgent.getLoggedEvents().size() - 1);
        assertEquals("/v2/35/user/adjust", event.name);
        assertEquals("abc123", event.params.get("value"));
        // Adjust took the event and dropped it: it is not started without an adjust_appid
        assertEquals(1, ShadowLog.getLogsForTag("Adjust").size());
        assertEquals("Adjust not initialized correctly", ShadowLog.getLogsForTag("Adjust").get(0).msg);
    }

    @Test
    public void pauseAndResumeReachThePlayerOnlyWhileItPlaysAndTheRestIsForwarded() throws Exception {
        UnityActivity game = start();
        // While nothing plays, the screen's pause and resume add no player calls, but losing focus
        // and a configuration change are forwarded; 2 is ORIENTATION_LANDSCAPE.
        controller.pause().resume();
        game.onWindowFocusChanged(false);
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(Arrays.asList("init 1 false", "resume", "pause", "focus false", "configuration 2"), player().getCalls());

        playScene(game);
        // During a scene, pause and resume reach the player, and destroy ends with quit.
        controller.pause().resume().destroy();
        List<String> calls = player().getCalls();
        assertEquals(Arrays.asList("resume", "pause", "resume", "quit"), calls.subList(calls.size() - 4, calls.size()));
    }

    @Test
    public void theUnityIndexOfTheFrameSettingsVersionsTheCachedFilesAndIsReadAgainOnResume() throws Exception {
        final UnityActivity game = start();
        final String root = VolleyFileUtil.getRootDir(game) + "/";
        // The unity_index in the frame settings points at index.txt, which the game fetches. It
        // versions scene.js as v=5 and the a46 bundle as v=2, and the cache key of that bundle
        // includes its version. The i46 bundle URL is left as it is.
        Launch.page(Launch.gameView(game), "", "{\"command\":\"updateProperties\",\"data\":{\"settings\":{\"unity_index\":\"" + UNITY + "index.txt\"}}}");
        Launch.waitFor(() -> UnityActivity.getCachedFilePath(game, UNITY + "chara.unity3d_a46").equals(root + VolleyFileUtil.getFilenameForKey(UNITY + "chara.unity3d_a46?v=2")));
        assertEquals(UNITY + "scene.js?v=5", UnityFileIndex.getInstance().getVersionUrl(UNITY + "scene.js"));
        assertEquals(UNITY + "chara.unity3d_i46", UnityFileIndex.getInstance().getVersionUrl(UNITY + "chara.unity3d_i46"));

        // Once cleared, the index returns bare URLs until resume reads it again.
        resetIndex();
        assertEquals(UNITY + "scene.js", UnityFileIndex.getInstance().getVersionUrl(UNITY + "scene.js"));
        controller.pause().resume();
        assertEquals(UNITY + "scene.js?v=5", UnityFileIndex.getInstance().getVersionUrl(UNITY + "scene.js"));
    }
}
