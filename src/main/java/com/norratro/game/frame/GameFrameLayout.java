/*
 * Hosts a game WebView beneath footer and submenu FrameWebViews whose HTML is fetched over HTTP,
 * cached in files, and applied through one Handler. init stores the game view, header view and
 * listener, looks up the footer, submenu and submenu backdrop children, and reloads any cached
 * footer and submenu HTML from the "apply_" files. updateFrame starts the downloads; each response
 * is stored in a data field and an update message is posted. The handler then loads that HTML,
 * rewrites the cache file if it changed, and also acts on the public event codes. The footer and
 * submenu views receive the same Handler, so init must run before any message arrives.
 */
package com.norratro.game.frame;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.VolleyFileUtil;
import com.norratro.GgeeSdk;
import com.norratro.game.utils.FileDownloadUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 目的 : メインフレームのＦＷ
 *
 */
public class GameFrameLayout extends RelativeLayout {

    /** 定期的に更新する必要があるviewのだうんろーど */
    private static final int HEADER_DOWNLOAD = 0;
    /**
     * Internal codes 0 to 5 stay apart from the public event codes 100 to 108 because both sets go
     * through the same handler.
     */
    private static final int FOOTER_DOWNLOAD = 1;
    private static final int SUBMENU_DOWNLOAD = 2;

    /** 定期的に更新する必要があるviewを更新 */
    private static final int HEADER_UPDATE = 3;
    private static final int FOOTER_UPDATE = 4;
    private static final int SUBMENU_UPDATE = 5;

    /** ゲームView更新イベント */
    public static final int UPDATE_GAME_VIEW = 100;
    /** サブメニュー表示イベント */
    public static final int SHOW_SUB_MENU = 101;
    /** サブメニュー非表イベント */
    public static final int HIDE_SUB_MENU = 102;
    /** サブメニュー リフレッシュ */
    public static final int HIDE_SUB_MENU_REFRESH = 103;
    /** 設定画面表示イベント */
    public static final int SHOW_SETTINGS = 104;
    /** チャット画面表示イベント */
    public static final int SHOW_CHAT_VIEW = 105;
    /** SNS画面表示イベント */
    public static final int START_SNS = 106;
    /** ゲームViewリロード */
    public static final int RELOAD_GAME_VIEW = 107;
    /** ゲームViewに戻る */
    public static final int BACK_GAME_VIEW = 108;

    /** メインフレームのDataの初期*/
    private String mHeaderData = "";
    /**
     * Hold the last non-empty downloaded HTML for each view; handleMessage passes them to
     * updateFrameWebView.
     */
    private String mFooterData = "";
    private String mSubMenuData = "";

    /** Webview押すタイムだ */
    private long mCommandTime = 0L;

    /** 背景ゲームViews */
    private WebView mGameView;
    /** ヘッダViews */
    private FrameWebView mHeaderView;
    /** フッタViews */
    private FrameWebView mFooterView;
    /** サブメニューViews */
    private FrameWebView mSubMenuView;
    /**
     * Backdrop behind the submenu; it is shown and hidden together with mSubMenuView, and a tap on
     * it hides both.
     */
    private RelativeLayout mSubMenuBgView;

    /** イベント進捗処理用のリスナー */
    private ActivityControlListener mListener;

    /**
     * 定期的に更新への対応
     */
    private final Handler mHandler = new Handler() {
        // Every case runs inside one try block, so a failure such as a null or non-String msg.obj
        // is only logged.
        @Override
        public void handleMessage(Message msg) {
            try{
                GameLog.d("handleMessage what:" + msg.what);
                switch (msg.what) {
                    case FOOTER_DOWNLOAD:
                        downloadFooter();
                        break;
                    case SUBMENU_DOWNLOAD:
                        downloadSubMenu();
                        break;

                    case FOOTER_UPDATE:
                        updateFrameWebView(mFooterView, getFooterUrl(), mFooterData, true);
                        break;
                    case SUBMENU_UPDATE:
                        updateFrameWebView(mSubMenuView, getSubmenuUrl(), mSubMenuData, false);
                        break;

                    case UPDATE_GAME_VIEW:
                        // msg.obj must be the URL String. A throttled tap only refreshes the
                        // menus; an accepted one refreshes, loads the URL, hides the submenu after
                        // 500 ms and then notifies the listener.
                        if(checkTime()){
                            refreshMenus();
                            mGameView.loadUrl((String) msg.obj);
                            // ゲーム起動と同時にサブメニューを非表示にする
                            refreshMenusDelayedAndGoneSubMenu();
                            mListener.loadGameView();
                        }else{
                            refreshMenus();
                        }
                        break;
                    case SHOW_SUB_MENU:
                        // The submenu appears at once, and its contents are refreshed 500 ms
                        // later.
                        refreshMenusDelayed();
                        mSubMenuView.setVisibility(View.VISIBLE);
                        mSubMenuBgView.setVisibility(View.VISIBLE);
                        break;
                    case HIDE_SUB_MENU:
                        mSubMenuView.setVisibility(View.GONE);
                        mSubMenuBgView.setVisibility(View.GONE);
                        break;
                    case HIDE_SUB_MENU_REFRESH:
                        refreshMenus();
                        // サブメニューを非表示にする
                        refreshMenusDelayedAndGoneSubMenu();
                        break;
                    case SHOW_SETTINGS:
                        mListener.showSettings();
                        // サブメニューを非表示にする
                        refreshMenusDelayedAndGoneSubMenu();
                        break;
                    case SHOW_CHAT_VIEW:
                        // サブメニューを非表示にする
                        refreshMenusDelayedAndGoneSubMenu();
                        break;
                    case START_SNS:
                        // Only "circle" and "mypage" start an activity; any other string does
                        // nothing, and a null obj throws, which the catch below logs.
                        String url = (String) msg.obj;
                        GameLog.d("url" + url);
                        if(url.equals("circle")){
                            GgeeSdk.getInstance().startSocialCircleActivity();
                        }else if(url.equals("mypage")){
                            GgeeSdk.getInstance().startSocialActivity();
                        }
                        break;
                    case RELOAD_GAME_VIEW:
                        // The reload is throttled, but the menus are refreshed even when the tap
                        // is rejected.
                        if(checkTime()){
                            mGameView.reload();
                        }
                        refreshMenus();
                        break;
                    case BACK_GAME_VIEW:
                        if(checkTime()){
                            mListener.backGameView();
                        }
                        refreshMenus();
                        break;
                }
            }catch (Exception exception){
                GameLog.e("handleMessage error", exception);
            }
        }
    };

    public GameFrameLayout(final Context context) {
        super(context);
    }

    public GameFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GameFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The footer is made visible only when its cached file has content. The submenu HTML is loaded
     * but left hidden until SHOW_SUB_MENU. Each cache path is the root dir plus "/apply_" plus the
     * key filename of the URL, the same path updateFrameWebView writes.
     */
    public void init(WebView webView, FrameWebView headerView, ActivityControlListener listener) {
        this.mGameView = webView;
        this.mHeaderView = headerView;
        this.mListener = listener;

        setVisibility(View.VISIBLE);

        initViews();

        if(getFooterUrl() != null){
            String footer_hash = VolleyFileUtil.getRootDir(getContext()) + "/" + "apply_"
                    + VolleyFileUtil.getFilenameForKey(getFooterUrl());

            String footer = GameUtils.readDataFile(getContext(), footer_hash);
            GameLog.d("footer = " + footer_hash);
            if(footer != null && footer.length() != 0){
                mFooterView.setVisibility(View.VISIBLE);
                updateWebView(mFooterView, footer);
            }
        }

        if(getSubmenuUrl() != null){
            GameLog.d("submenu = " + getSubmenuUrl());
            String submenu_hash = VolleyFileUtil.getRootDir(getContext()) + "/" + "apply_"
                    + VolleyFileUtil.getFilenameForKey(getSubmenuUrl());

            String submenu = GameUtils.readDataFile(getContext(), submenu_hash);
            GameLog.d("submenuPath = " + submenu_hash);
            if(submenu != null && submenu.length() != 0){
                updateWebView(mSubMenuView, submenu);
            }
        }
    }

    /**
     * Back Keyの処理
     */
    public boolean keyEvent(KeyEvent event) {
        // Returns true, consuming the key, only for BACK while the submenu is visible; every other
        // case returns false. The hide is posted, so the views change after this returns.
        boolean ret = false;
        GameLog.d("dispatchKeyEvent");
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (mSubMenuView.getVisibility() == View.VISIBLE) {
                    mHandler.sendEmptyMessage(GameFrameLayout.HIDE_SUB_MENU);
                    ret = true;
                }
                break;
        }

        return ret;
    }

    /**
     * Viewの更新開始
     */
    public void updateFrame() {
        // Each download re-posts itself after 1 s on an error or an empty response, so polling
        // goes on until a response with content arrives.
        downloadFooter();
        downloadSubMenu();
    }

    /**
     * 各Viewでのpropertiesの更新を行う
     *
     * @param value
     */
    public void updateProperties(String value) {
        // Wraps the JSON under "menu", for example {"a":1} becomes {"menu":{"a":1}}, then
        // Base64-encodes it with NO_WRAP. The result has no quotes or line breaks, so it fits
        // inside the single-quoted JavaScript argument. Invalid JSON throws, is logged, and no
        // view is called.
        try {
            JSONObject json = new JSONObject();

            JSONObject data = new JSONObject(value);

            json.put("menu", data);

            String inject = Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
            String url = "javascript:updateProperties('" + inject + "');";

            GameLog.d("injectString:" + url);

            if (mHeaderView != null) {
                mHeaderView.loadUrl(url);
            }
            if (mFooterView != null) {
                mFooterView.loadUrl(url);
            }
            if (mSubMenuView != null) {
                mSubMenuView.loadUrl(url);
            }

        } catch (Exception e) {
            GameLog.e("updateProperties error", e);
        }
    }

    /**
     * 各ページの表示設定
     */
    private void initViews() {
        // The children are found by resource name, so the layout must already hold them. If a
        // lookup or cast fails, the error is logged and the fields after it stay null.
        try {
            mFooterView = (FrameWebView) findViewById(GameUtils.getResourcesId(getContext(),
                    "ggee_game_frame_footer_view"));
            mFooterView.init(mHandler);

            mSubMenuView = (FrameWebView) findViewById(GameUtils.getResourcesId(getContext(),
                    "ggee_game_frame_submenu_view"));

            mSubMenuView.init(mHandler);

            mSubMenuBgView = (RelativeLayout) findViewById(GameUtils.getResourcesId(getContext(),
                    "ggee_game_frame_submenu_layout"));

            mSubMenuBgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(GameFrameLayout.HIDE_SUB_MENU);
                }
            });
        } catch (Exception e) {
            GameLog.e("init Error", e);
        }
    }

    /**
     * 0.5秒後にメニューをリフレッシュ
     */
    private void refreshMenusDelayed() {
        // The 500 ms delay runs on mHandler, so the refresh happens on that handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMenus();
            }
        }, 500);
    }

    /**
     * 0.5秒後にメニューをリフレッシュし、サブメニューを非表示にする
     */
    private void refreshMenusDelayedAndGoneSubMenu() {
        // The hide happens 500 ms later, so a SHOW_SUB_MENU handled in between is undone when this
        // runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMenus();
                mSubMenuView.setVisibility(View.GONE);
                mSubMenuBgView.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * メニューのリフレッシュ
     */
    private void refreshMenus() {
        // The header, footer and submenu are each null-checked, because the header comes from
        // init's caller and the others may not have been found.
        String url = "javascript:menu.refresh();";
        if (mHeaderView != null) {
            mHeaderView.loadUrl(url);
        }

        if (mFooterView != null) {
            mFooterView.loadUrl(url);
        }

        if (mSubMenuView != null) {
            mSubMenuView.loadUrl(url);
        }
    }

    /**
     * 連打への対応（1.0秒以内のwebview押す無効）
     */
    private boolean checkTime() {
        // Accepts a command only if more than 1000 ms have passed since the last accepted one.
        // Example: accepted at 5000, so 5800 is rejected (6000 < 5800 is false) and 6001 is
        // accepted. A rejected tap does not move mCommandTime, so the window is not extended.
        boolean ret = true;

        final long cur = SystemClock.elapsedRealtime();

        if (mCommandTime + 1000 < cur) {
            mCommandTime = cur;
        } else {
            ret = false;
            GameLog.d("roll out");
        }

        return ret;
    }


    /**
     * 各Viewのデータ書き換え処理
     *
     * @param receiver
     * @param data
     */
    private void updateWebView(WebView receiver, String data) {
        // Does nothing when FrameSettings has no base URL or when the receiver is not a
        // FrameWebView.
        GameLog.d("updateWebView:" + receiver);

        if (getBaseUrl() != null) {
            if (receiver instanceof FrameWebView) {
                ((FrameWebView) receiver).load(getBaseUrl(), data, false);
            }
        }
    }

    private void updateFrameWebView(WebView view, String urls, String data, boolean visibility) {
        // The view gets the new HTML before the cache is compared. The file is rewritten only when
        // its contents differ; a missing file reads as unequal, so the first download always
        // writes it. Passing visibility=true shows the view, as done for the footer, while the
        // submenu keeps its current visibility.
        try{
            updateWebView(view, data);
            if (visibility) {
                view.setVisibility(View.VISIBLE);
            }

            String path = VolleyFileUtil.getRootDir(getContext()) + "/" + "apply_"
                    + VolleyFileUtil.getFilenameForKey(urls);

            String oldData = GameUtils.readDataFile(getContext(), path);
            if (!data.equals(oldData)) {
                GameLog.d("data update:"+urls);
                File file = new File(path);
                if (file.isFile()) {
                    file.delete();
                }
                GameUtils.writeDataFile(getContext(), path, data);
            }
        } catch(Exception exception) {
            GameLog.e("updateFrameWebView error", exception);
        }
    }

    /**
     * 各ページのダウンロードの処理
     */
    private void downloadHeader() {
        // Stores a non-empty response in mHeaderData and posts HEADER_UPDATE. An empty response or
        // an error posts HEADER_DOWNLOAD after 1000 ms.
        GameLog.d("Header Download start");
        StringRequest request = new StringRequest(getHeaderUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && response.length() != 0) {
                            mHeaderData = response;
                            mHandler.sendEmptyMessage(HEADER_UPDATE);
                        } else {
                            mHandler.sendEmptyMessageDelayed(HEADER_DOWNLOAD, 1000);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.sendEmptyMessageDelayed(HEADER_DOWNLOAD, 1000);
                    }
                });

        // The Volley cache is turned off so each poll fetches fresh content; the "apply_" files
        // serve as the cache instead.
        request.setShouldCache(false);
        FileDownloadUtil.startDownload(request);
    }

    /**
     * Works like downloadHeader for the footer: a non-empty response goes to mFooterData and
     * FOOTER_UPDATE, while an empty response or an error re-posts FOOTER_DOWNLOAD after 1000 ms.
     */
    private void downloadFooter() {
        GameLog.d("Footer Download start");
        StringRequest request = new StringRequest(getFooterUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && response.length() != 0) {
                            mFooterData = response;
                            mHandler.sendEmptyMessage(FOOTER_UPDATE);
                        } else {
                            mHandler.sendEmptyMessageDelayed(FOOTER_DOWNLOAD, 1000);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mHandler.sendEmptyMessageDelayed(FOOTER_DOWNLOAD, 1000);
            }
        }
        );
        request.setShouldCache(false);
        FileDownloadUtil.startDownload(request);
    }

    /**
     * Works like downloadFooter for the submenu, using mSubMenuData, SUBMENU_UPDATE and
     * SUBMENU_DOWNLOAD.
     */
    private void downloadSubMenu() {
        GameLog.d("SubMenu Download start");
        StringRequest request = new StringRequest(getSubmenuUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && response.length() != 0) {
                            mSubMenuData = response;
                            mHandler.sendEmptyMessage(SUBMENU_UPDATE);
                        }else {
                            mHandler.sendEmptyMessageDelayed(SUBMENU_DOWNLOAD, 1000);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mHandler.sendEmptyMessageDelayed(SUBMENU_DOWNLOAD, 1000);
            }
        }
        );
        request.setShouldCache(false);
        FileDownloadUtil.startDownload(request);
    }


    /**
     * These URL getters read FrameSettings on every call, so a changed setting applies to the next
     * download or cache lookup.
     */
    private String getBaseUrl(){
        return FrameSettings.getBaseUrl(getContext());
    }
    private String getHeaderUrl(){
        return FrameSettings.getHeaderUrl(getContext());
    }
    private String getFooterUrl(){
        return FrameSettings.getFooterUrl(getContext());
    }
    private String getSubmenuUrl(){
        return FrameSettings.getSubMenuUrl(getContext());
    }

}
