/*
 * A singleton that runs Unity playback on behalf of a script page loaded into a WebView.
 * startUnityScript gathers the include URLs and the main script URL and downloads them.
 * drawUnityScript then inlines the downloaded files into one HTML page that ends by calling
 * unity_exec._onInitialize. The page drives define, fetch and play through the JavaScript bridge,
 * and results coming back from Unity through resultToUnity become unity_exec callbacks. View
 * changes, stops and sound requests go through mHandler, which is bound to the Looper of the
 * thread that first loads this class. newPlayerInstance must run before any method that touches
 * the player or getContext, and the listener, background view and WebView must be set before
 * starting.
 */
package com.norratro.game.unity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.norratro.game.media.SoundManager;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.utils.service.TrackingUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * unity管理
 */
public final class UnityPlayerManager {
    /**
     * Message target and method names sent through UnitySendMessage: volume takes "0.0" or "1.0",
     * Play takes "key:json" and Stop takes an empty string.
     */
    private static final String SEND_GAME_VOLUME_METHOD_NAME = "SetAudioVolume";
    private static final String SEND_GAME_STOP_METHOD_NAME = "Stop";
    private static final String SEND_GAME_METHOD_NAME = "Play";
    private static final String SEND_GAME_OBJECT_NAME = "JsonPlayer";
    
    /** プレイヤー ビジブルハンドラのタイプ */
    private static final int HANDLER_TYPE_VISIBLE_PLAYER = 5;

    /** 停止ハンドラのタイプ */
    private static final int HANDLER_TYPE_STOP = 1;

    /** プレイヤー 消しハンドラのタイプ */
    private static final int HANDLER_TYPE_GONE_PLAYER = 7;
    
    /**
     * The message obj carries the script text, and callUnityScript is run again when the handler
     * processes it.
     */
    private static final int HANDLER_TYPE_CALL_UNITY_SCRIPT_API = 100;

    /**
     * The message obj is a raw resource name built as "bgm_" plus the event value.
     */
    private static final int HANDLER_TYPE_PLAY_SOUND = 101;
    /**
     *  シングルトンインスタンス
     */
    private static UnityPlayerManager instance = new UnityPlayerManager();
    
    /**
     *  ユニティプレイヤー
     */
    private UnityPlayer mUnityPlayer;
    
    /**
     * Assigned in init from the player; initStart, _startUnity, _stopUnity and the handler all
     * dereference it without a null check.
     */
    private View mPlayerView;
    private View mBg;
    /**
     * True while the player is resumed for a play; initStart and _startUnity set it and _stopUnity
     * clears it, and pause and resume only reach the player while it is true.
     */
    private boolean mIsActive;
    /**
     * True from startUnityScript until _stopUnity; _startUnity refuses to play while it is false.
     */
    private boolean mIsCall;
    /**
     * Only written by setIsActiveUnity and read by getIsActiveUnity; nothing else here consults
     * it.
     */
    private boolean mIsInitFinish;
    /**
     *  フレーム数
     */
    private int mFrameCount;
    /**
     * Dereferenced without a null check in start, stop, progress and event paths, so it must be
     * set before any of them run.
     */
    private UnityOnListener mListener;

    /**
     * Set from the stopUnity argument; when true, _stopUnity hands mResultString to the listener
     * unless that was already done for this start.
     */
    private boolean mIsLoadJavascript = false;
    
    /**
     * True while an "http" game view URL is loading; _stopUnity clears it, and
     * onGameViewPageFinished checks it again after 500 ms.
     */
    private boolean mIsLoadGameView = false;
    
    /**
     * Passed to onGoneUnity so the listener knows whether a game view page load is still pending.
     */
    private boolean mIsLoadPage = false;
    
    /**
     *  プロパティ
     */
    private String mPropertyString;
    
    /**
     * 返り値
     */
    private String mResultString;

    private UnityScriptWebView mUnityScriptWebView;
    
    /**
     * Lives from fetchUnityScript until drawUnityScript destroys it after building the page.
     */
    private MultipleFileDownload mMultipleFileDownload;
    
    /**
     * False from _startUnity until the third "update" event; ANDed with each event's visibility
     * flag to give mIsCameraVisible.
     */
    private boolean mIsFrameVisible = false;
    
    private boolean mIsCameraVisible = true;
    
    /**
     * Read by the posted runnable rather than captured, so a second call before the runnable runs
     * makes both runnables use the newer URL.
     */
    private String mLoadGameViewUrl = "";
    
    /**
     * Include URLs first and the main script last; this order is also the order of the script tags
     * in the built page.
     */
    private ArrayList<String> mUnityScriptIncludes;
    
    /**
     * One entry per define key; define replaces any earlier entry.
     */
    private HashMap<String,UnityPlayData> maPlayData;
    
    /**
     * Shared with the downloads and every UnityPlayData; emptied on an "error" event and by
     * cleanMemCache.
     */
    private UnityDataCache mMemoryCache;
    
    /**
     * Reused for each page build and emptied before and after use.
     */
    private StringBuffer mHtmlStringBuffer;
    
    /**
     * Set once loadJavascript runs and reset by startUnityScript, so the result string is handed
     * over at most once per start.
     */
    private boolean mIsJavascriptCallback;
    
    /**
     * インスタンスを生成するプライベートコンストラクタ
     */
    private UnityPlayerManager() {
        GameLog.d("UnityPlayerManager start");
        mIsActive = false;
        mIsCall = false;
        mIsInitFinish = false;
        // リスト生成
        mUnityScriptIncludes = new ArrayList<String>();
        maPlayData = new HashMap<String,UnityPlayData>();
        mMemoryCache = new UnityDataCache();
        mHtmlStringBuffer = new StringBuffer();
    }

    /**
     * UnityPlayerManagerのインスタンスを取得します.
     * @return インスタンス
     */
    public static UnityPlayerManager getInstance() {
        // Built eagerly in the static initializer, so every caller gets the same instance.
        return instance;
    }

    private Context getContext() {
        // Throws NullPointerException until newPlayerInstance has run.
        return mUnityPlayer.getContext();
    }
    

    /**
     * UnityPlayerインスタンスを生成します.
     * @param activity アクティビティ.
     */
    public void newPlayerInstance(Activity activity) {
        GameLog.d("newPlayerInstance start");
        mUnityPlayer = new UnityPlayerEx(activity);
    }

    /**
     * ユニティの初期化をします.
     * @param activity アクティビティ.
     */
    public void init(Activity activity) {
        try {
            GameLog.d("UnityPlayerManager init start");
            // The window format is only changed above API level 10, and always before the player
            // is initialized.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                setWindowFormat(activity);
            }
            // Falls back to mode 1 when the settings have no "gles_mode" entry.
            int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
            mUnityPlayer.init(glesMode, false);
            mPlayerView = mUnityPlayer.getView();
            mFrameCount = 0;
        } catch (Exception e) {
            // A failure is only printed; mPlayerView then keeps its previous value.
            e.printStackTrace();
        }
    }
    /**
     * ウィンドウのピクセルフォーマットを設定します.
     * @param activity アクティビティ.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void setWindowFormat(Activity activity) {
        // Returns the surface to the window before selecting a 16-bit RGB_565 format.
        activity.getWindow().takeSurface(null);
        activity.getWindow().setFormat(PixelFormat.RGB_565);
    }
    /**
     * ユニティの初期化を開始します.
     */
    public void initStart() {
        GameLog.d("UnityPlayerManager initStart");
        // Needs init, setUnityBgView and setListener to have run first.
        mPlayerView.setVisibility(View.VISIBLE);
        mBg.setVisibility(View.VISIBLE);
        mPlayerView.requestFocus();
        mListener.onVisibleUnity();
        mIsActive = true;
    }
    
    /**
     * ユニティのリスナーを設定します.
     * @param listener リスナー.
     */
    public void setListener(UnityOnListener listener) {
        mListener = listener;
    }
    /**
     * javascriptのWebViewを設定します.
     * @param view WebView.
     */
    public void setUnityWebView(UnityScriptWebView view) {
        mUnityScriptWebView = view;
    }
    /**
     * Unityの背景ビューを設定します.
     * @param view 背景ビュー.
     */
    public void setUnityBgView(View view) {
        mBg = view;
    }
    
    /**
     * キャッシュを削除します.
     */
    public void cleanMemCache() {
        mMemoryCache.clean();
    }

    /**
     * unity を終了します.
     */
    public void quit() {
        try {
            GameLog.d("quit start");
            // A call before newPlayerInstance does nothing, and errors from the player are only
            // printed.
            if (mUnityPlayer != null) {
                mUnityPlayer.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unity を再開します.
     */
    public void resume() {
        GameLog.d("resume start");
        if ((mIsActive)) {
            // The player is resumed only while active, but the file index update runs on every
            // resume.
            mUnityPlayer.resume();
        }
        UnityFileIndex.getInstance().update(getContext(),null);
    }

    /**
     * unity を一時停止します.
     */
    public void pause() {
        GameLog.d("pause start");
        // A stopped player was already paused by the hide message, so only an active one is paused
        // here.
        if ((mIsActive)) {
            mUnityPlayer.pause();
        }
    }

    /**
     * Windowのフォーカス変更イベントをUnityに伝えます.
     * @param hasFocus フォーカスがあたっているかどうか
     */
    public void onWindowFocusChange(boolean hasFocus) {
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Unity が呼び出されているかどうかを取得します.
     * @return Unity が呼び出されている場合は true を返します。
     */
    public boolean isCall() {
        return mIsCall;
    }

    /**
     * Unity側のカメラが見えているかどうかを取得します.
     * @return true:カメラ見えている。 false:カメラ見えていない
     */
    public boolean isCameraVisible() {
        return mIsCameraVisible;
    }

    /**
     * リソース/画面方向の変化処理をUnityに伝えます.
     * @param newConfig コンフィグオブジェクト
     */
    public void configurationChanged(Configuration newConfig) {
        mUnityPlayer.configurationChanged(newConfig);
    }

    /**
     * キーのイベント処理をUnityに伝えます.
     * ACTION_MULTIPLE のイベントのみ対応しております。
     * @param event イベント
     * @return 標準処理を実行しない場合は true を返します。
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any other action returns false at once, without reaching the player, because of the
        // short-circuit &&.
        return ((event.getAction() == KeyEvent.ACTION_MULTIPLE) &&
                (mUnityPlayer.onKeyMultiple(
                        event.getKeyCode(),
                        event.getRepeatCount(),
                        event)));
    }

    /**
     * Unity ビューを取得します.
     * @return ビュー
     */
    public View getView() {
        return mUnityPlayer.getView();
    }

    /**
     * 0.5秒後、ゲームビュー画面のWEBLOAD終了を待機します.
     */
    public void onGameViewPageFinished() {
        // When an http game view load started while Unity is active, checks 500 ms later; if no
        // stop has cleared mIsLoadGameView by then, it hides progress and stops without handing
        // over the result.
        if (mIsActive && mIsLoadGameView) {
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if(mIsLoadGameView) {
                        GameLog.d("GameLoadError unity finish");
                        mListener.onProgress(false);
                        stopUnity(false);
                    }
                }
            },500);
        }
        // Cleared right away, so a later onGoneUnity reports false even when the delayed check
        // stops Unity.
        mIsLoadPage = false;
    }
    
    public void stopUnity(boolean bLoadJavascript) {
        // Stored before dispatch so a deferred _stopUnity still sees it; two calls before the
        // message is handled leave the last flag in force.
        mIsLoadJavascript = bLoadJavascript;
        if(Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            _stopUnity();
        } else {
            GameLog.d("stopUnity");
            mHandler.sendEmptyMessage(HANDLER_TYPE_STOP);
        }
    }
    
    /**
     * unity を開始します.
     * @param resultString javascriptの結果
     * @param jsonProperty 引数
     * @param unityScriptUrl 実行するスクリプトのURL
     * @param includesUrl javascriptのURLリスト
     */
    public synchronized void startUnityScript(String resultString,String jsonProperty,String unityScriptUrl , String includesUrl) {
        // Synchronized, and resets every per-run flag before the download starts.
        mPropertyString = jsonProperty;
        mResultString = resultString;
       
        mListener.onProgress(true);
        mIsCall = true;
        mIsCameraVisible = true;
        mIsLoadJavascript = false;
        mIsJavascriptCallback = false;
        mIsLoadGameView = false;
        
        mUnityScriptIncludes.clear();
        // includesUrl must be a JSON array of strings; on a parse error the error is logged and
        // the entries read so far are kept, so ["a.js","b.js"] with main "m.js" gives a.js, b.js,
        // m.js.
        try {
            JSONArray array = new JSONArray(includesUrl);
            for(int i = 0 ; i < array.length(); i++) {
                mUnityScriptIncludes.add(array.getString(i));
            }
        } catch (Exception e) {
            GameLog.e("startUnityScript error",e);
        }
        mUnityScriptIncludes.add(unityScriptUrl);
        fetchUnityScript();
    }
    
    /**
     * 実行するスクリプトをダウンロードします.
     */
    private void fetchUnityScript() {
        GameLog.d("fetchUnityScript");
        // Success posts the page build to the handler; failure stops with the result handoff
        // requested.
        mMultipleFileDownload = new MultipleFileDownload(getContext(), mMemoryCache, new MultipleFileDownload.OnCompleteListener() {
            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawUnityScript();
                    }
                });
            }
            @Override
            public void onError() {
                stopUnity(true);
            }
        });
        // Every path is added before start, and get later looks each one up by the same URL.
        for(String url:mUnityScriptIncludes) {
            mMultipleFileDownload.addPath(url);
        }
        mMultipleFileDownload.start();
    }

    /**
     * ダウンロードしたスクリプトでHTMLを組み立て、WebViewに読み込みます.
     */
    private void drawUnityScript() {
        try {
            GameLog.d("drawUnityScript");
            mHtmlStringBuffer.setLength(0);
            mHtmlStringBuffer
            .append("<HTML><BODY>\n");
            for(String url:mUnityScriptIncludes) {
                mHtmlStringBuffer.append("<script type=\"text/javascript\">\n");
                // Each downloaded file is placed verbatim in its own script tag, in list order.
                mHtmlStringBuffer.append(mMultipleFileDownload.get(url));
                mHtmlStringBuffer.append("</script>\n");
            }
            mHtmlStringBuffer.append("<script type=\"text/javascript\">\n");
            // The property string is inserted as a raw JavaScript expression, not quoted, so it
            // must already be a valid literal such as a JSON object.
            mHtmlStringBuffer.append("unity_exec._onInitialize(").append(mPropertyString).append(")\n;");
            mHtmlStringBuffer.append("</script>\n");
            mHtmlStringBuffer.append("</BODY></HTML>");
            mUnityScriptWebView.loadDataHtml(mHtmlStringBuffer.toString());
            // The downloader is only released after the page is handed to the WebView.
            mMultipleFileDownload.destroy();
            mMultipleFileDownload = null;
            mHtmlStringBuffer.setLength(0);
        } catch (Exception e) {
            GameLog.e("drawUnityScript error",e);
            // Any failure while building or loading stops Unity and requests the result handoff.
            stopUnity(true);
        }
    }
    
    /**
     * ゲームビューで遷移先のURLをロードします.
     * @param url: 遷移先のURL
     */
    public void loadGameViewUrl(String url) {
        mLoadGameViewUrl = url;
        GameLog.d("mLoadGameViewUrl:"+mLoadGameViewUrl);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only strings starting with "http" count as a page load and show progress; every
                // string is still passed to the listener.
                if(mLoadGameViewUrl.startsWith("http")) {
                    mIsLoadGameView = true;
                    mIsLoadPage = true;
                    mListener.onProgress(true);
                }
                mListener.onLoadJavascriptGameView(mLoadGameViewUrl);
            }
        });
    }
    
    /**
     * ゲームアプリのTOPページをロードします.
     */
    public void loadGameViewTop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stops without the result handoff before the listener loads the top page, both on
                // the handler thread.
                stopUnity(false);
                mListener.onLoadJavascriptGameTop();
            }
        });
    }

    /**
     * The new entry is bound to the current script WebView and cache, so any data held by a
     * previous entry for the key is dropped.
     */
    public synchronized void define(String key,String property,String anim_url) {
        if(maPlayData.containsKey(key)) {
            maPlayData.remove(key);
        }
        maPlayData.put(key, new UnityPlayData(mUnityScriptWebView,key,property,anim_url,mMemoryCache));
    }
    
    public void errorJs() {
        // Reported to the script as an _onError call with the key "jsonError".
        callUnityScriptError("jsonError");
    }

    public  void fetch(String key) {
        // An undefined key is ignored without any callback to the script.
        if(maPlayData.containsKey(key)) {
            UnityPlayData data = maPlayData.get(key);
            data.fetch(new UnityPlayData.OnCompleteListener() {
                @Override
                public void onSuccess(UnityPlayData data) {
                    // The script learns the data is ready through _onFetch(key), without any
                    // playback.
                    callUnityScriptFetchComplete(data.getKey());
                }
                @Override
                public void onError(UnityPlayData data) {
                    GameLog.d("fetch error :"+data);
                    callUnityScriptError(data.getKey());
                }
                @Override
                public void onProgress() {
                    mListener.onProgress(true);
                }
            });
            // When getListSize is non-zero, progress is shown right away instead of waiting for
            // the data's own onProgress.
            if(data.getListSize()!=0) {
                mListener.onProgress(true);
            }
        }
    }

    public void play(String key) {
        GameLog.d("play key:"+key);
        if(maPlayData.containsKey(key)) {
            UnityPlayData data = maPlayData.get(key);
            data.fetch(new UnityPlayData.OnCompleteListener() {
                @Override
                public void onSuccess(UnityPlayData data) {
                    // Unlike fetch, success goes straight into _startUnity with the stored
                    // animation JSON.
                    _startUnity(data.getAnimJson(),data.getKey());
                }
                @Override
                public void onError(UnityPlayData data) {
                    GameLog.d("play error :"+data);
                    callUnityScriptError(data.getKey());
                }
                @Override
                public void onProgress() {
                    mListener.onProgress(true);
                }
            });
            if(data.getListSize()!=0) {
                mListener.onProgress(true);
            }
        }
    }
    
    public void callBackAnimJson(String json,String key) {
        // For an unknown key, Unity is stopped with the result handoff requested instead of
        // storing the JSON.
        if(maPlayData.containsKey(key)) {
            UnityPlayData data = maPlayData.get(key);
            data.setAnimJson(json);
        } else {
            stopUnity(true);
        }
    }

    private void callUnityScriptFetchComplete(String key) {
        callUnityScript("_onFetch("+toScriptString(key) + ");");
    }
    
    private void callUnityScriptComplete(String key) {
        callUnityScript("_onComplete("+toScriptString(key) + ");");
    }
    
    private void callUnityScriptError(String key) {
        // Every error reported to the script is also sent as a tracking event.
        TrackingUtil.trackEvent("onError",key);
        callUnityScript("_onError("+toScriptString(key)+ ");");
    }
    
    private void callUnityScriptSelect(String key,String select) {
        callUnityScript("_onSelect("+toScriptString(key) + ","+toScriptString(select)+");");
    }

    /**
     * 文字列をjavascriptの文字列リテラルに変換します.
     * @param value 文字列
     * @return 文字列リテラル
     */
    private static String toScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }
    
    private void callUnityScript(String script) {
        try {
            // On the main thread the call is loaded as a javascript: URL; on any other thread it
            // is re-posted and checked again when handled.
            if(Thread.currentThread().equals(getContext().getMainLooper().getThread())) {
                String dataString = "javascript:unity_exec."+script;
                GameLog.d("anim js:" + dataString);
                mUnityScriptWebView.loadUrl(dataString);
            }else {
                mHandler.sendMessage(mHandler.obtainMessage(HANDLER_TYPE_CALL_UNITY_SCRIPT_API, script));
            }
        } catch (Exception e) {
            GameLog.e("callUnityScriptError error",e);
        }
    }

    
    /**
     * Unity からの結果を処理します.
     * @param json Unityの結果
     */
    public void resultToUnity(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            resultToUnityByCommand(jsonObject);
        } catch (Exception e) {
            GameLog.e("resultToUnity error",e);
        }
    }
    /**
     * Unity からの結果をコマンドごとに処理します.
     * @param json Unityの結果
     */
    private void resultToUnityByCommand(JSONObject json) {
        try {
            // A missing "command" throws and is logged; "startup" and "event" are handled and any
            // other command is ignored.
            String cmd = json.getString("command");
            if(cmd.equals("startup")) {
                mListener.onInitFinish();
            } else if(cmd.equals("event")) {
                String tag ="";
                String value = "";
                String name = "";
                // Absent fields default to empty strings and visible true.
                boolean visible = true; 
                if(json.has("tag")) {
                    tag = json.getString("tag");
                }
                if(json.has("value")) {
                    value = json.getString("value");
                }
                if(json.has("name")) {
                    name = json.getString("name");
                }
                if(json.has("visible")) {
                    visible = json.getBoolean("visible");
                }
                
                if(tag!=null&&tag.length()>0) {
                    if(tag.equals("select")) {
                        callUnityScriptSelect(name,value);
                    } else if(tag.equals("complete")) {
                        callUnityScriptComplete(name);
                    } else if(tag.equals("update")) {
                        // Frames are counted since the last start. On the third, for example, the
                        // player is revealed; the first two only log, and later ones do nothing.
                        mFrameCount++;
                        if(mFrameCount == 3) {
                            GameLog.d("camera visible");
                            mIsFrameVisible = true;
                            mHandler.sendEmptyMessage(HANDLER_TYPE_VISIBLE_PLAYER);
                        } else if(mFrameCount < 3) {
                            GameLog.d("camera invisible");
                        }
                    } else if(tag.equals("LoadBGM")) {
                        // A value of "01", for example, becomes the resource name "bgm_01",
                        // resolved to a raw id on the handler thread.
                        String bgmid = "bgm_"+value;
                        GameLog.d("LoadBGM!! bgmId = " + bgmid);
                        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_TYPE_PLAY_SOUND, bgmid));
                    } else if(tag.equals("error")) {
                        // The whole cache is cleared before the error is passed to the script.
                        mMemoryCache.clean();
                        callUnityScriptError(name);
                    }
                }
                // Runs for every event, even one with an empty tag; both flags must be true.
                mIsCameraVisible = mIsFrameVisible & visible;
            }
        } catch (Exception e) {
            GameLog.e("resultToUnityByCommand error",e);
        }
    }

    
    /**
     *  javascriptを処理します
     */
    private void loadJavascript() {
        // Set even when the result string is empty, so no later stop in this start tries again.
        mIsJavascriptCallback = true;
        if((mResultString!=null)&&(mResultString.length()!=0)) {
            mListener.onLoadJavascriptGameView(mResultString);
        }
    }
    

    /**
     * メインスレッドでUnityの表示・停止などを処理するハンドラー
     */
    protected final Handler mHandler = new Handler() {
        // The handler's switch runs every message type whose view or player work is requested from
        // other methods.
        @Override
        public void handleMessage(Message msg) {
            try {
                GameLog.d("handleMessage what:"+msg.what);
                switch (msg.what) {
                // 停止要求
                case HANDLER_TYPE_STOP:
                    _stopUnity();
                    break;
    
                // camera 見えます
                case HANDLER_TYPE_VISIBLE_PLAYER:
                    // Ignored once stopped, so a stop before the third frame keeps the views
                    // hidden.
                    if (mIsActive) {
                        mPlayerView.setVisibility(View.VISIBLE);
                        mBg.setVisibility(View.VISIBLE);
                        mListener.onProgress(false);
                    }
                    break;
                    
                case HANDLER_TYPE_GONE_PLAYER:
                    // Sent 100 ms after a stop; _startUnity removes a pending one before showing
                    // the player.
                    mPlayerView.setVisibility(View.GONE);
                    mBg.setVisibility(View.GONE);
                    mUnityPlayer.pause();
                    break;
                    
                case HANDLER_TYPE_CALL_UNITY_SCRIPT_API:
                    callUnityScript((String)msg.obj);
                    break;
                    
                case HANDLER_TYPE_PLAY_SOUND:
                    // The resource name is resolved against raw resources before playing it as
                    // BGM.
                    SoundManager.getInstance().playBGM(getContext(),GameUtils.getResourcesRawId(getContext(),(String)msg.obj));
                    break;
                    
                default:
                    break;
                }
            } catch (Exception e) {
                // A failing message is printed and does not stop later messages.
                e.printStackTrace();
            }
        }
    };
    

    private void _startUnity(String json,String key) {
        GameLog.d("_startUnity");
        // A stop that arrived during the data fetch cleared mIsCall, so the play is dropped.
        if (!mIsCall) {
            GameLog.d("***** call stop startUnity end *****");
            return ;
        }else {
            // A hide still pending from the last stop must not hide and pause this play.
            mHandler.removeMessages(HANDLER_TYPE_GONE_PLAYER);
            // A hidden player becomes INVISIBLE and is only made VISIBLE by the third "update"
            // event.
            if(mPlayerView.getVisibility() == View.GONE){
                mPlayerView.setVisibility(View.INVISIBLE);
                mBg.setVisibility(View.INVISIBLE);
            }
            mIsFrameVisible = false;
            mPlayerView.requestFocus();
    
            if (!mIsActive) {
                // The player is resumed only when a stop left it inactive.
                mUnityPlayer.resume();
                mIsActive = true;
            }
            mFrameCount = 0;
            mListener.onVisibleUnity();

            // アニメーション再生
            if (json != null) {
                GameLog.d("********* start Unity Play ***********");
                // Volume is sent before Play so playback starts at the muted or full level.
                if (SoundManager.getInstance().isMute()) {
                    UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT_NAME, SEND_GAME_VOLUME_METHOD_NAME, "0.0");
                } else {
                    UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT_NAME, SEND_GAME_VOLUME_METHOD_NAME, "1.0");
                }
                // For example, key "k1" and JSON {"a":1} give the payload k1:{"a":1}.
                UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT_NAME, SEND_GAME_METHOD_NAME, key + ":"+json);
            }
            
        }
    }
    
    private void _stopUnity() {
        GameLog.d("_stopUnity");
        // Unity is only messaged while a play is active; the views are reset either way.
        if(mIsActive) {
            UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT_NAME, SEND_GAME_VOLUME_METHOD_NAME, "0.0");
            UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT_NAME, SEND_GAME_STOP_METHOD_NAME, "");
        }   
        // INVISIBLE now, then GONE and paused by the message sent 100 ms later.
        mPlayerView.setVisibility(View.INVISIBLE);
        mBg.setVisibility(View.INVISIBLE);
        GameLog.d("mIsJavascriptCallback:" + mIsJavascriptCallback);
        GameLog.d("mIsLoadJavascript:" + mIsLoadJavascript);
        // The result goes to the listener only when the stop asked for it and it was not delivered
        // yet in this start.
        if (!mIsJavascriptCallback) {
            if (mIsLoadJavascript) {
                loadJavascript();
            }
        }
        // With this true, mIsCameraVisible follows each event's visible flag alone until the next
        // start.
        mIsFrameVisible = true;
        mIsActive = false;
        mIsCall = false;
        mIsCameraVisible = true;
        mIsLoadGameView = false;
        mListener.onGoneUnity(mIsLoadPage);
        mHandler.sendEmptyMessageDelayed(HANDLER_TYPE_GONE_PLAYER,100);
    }
    
    /**
     * Unityの起動状態を設定します.
     * @param flag true:起動 false:起動していない
     */
    public void setIsActiveUnity(boolean flag) {
        // Only stores the flag for getIsActiveUnity; no other method here reads it.
        mIsInitFinish = flag;
    }

    /**
     * Unityが起動しているかどうかを取得します.
     * @return true:起動 false:起動していない
     */
    public boolean getIsActiveUnity() {
        return mIsInitFinish;
    }
    
}
