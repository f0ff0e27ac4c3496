/*
 * Sets up a WebView that runs scripts for Unity. init() turns on JavaScript, caching and DOM
 * storage, extends the user agent, registers two JavaScript bridges and loads a blank page;
 * loadDataHtml() later replaces that page with real markup. Console errors and bridge callbacks go
 * to the UnityPlayerManager singleton: an error-level message containing "error" stops Unity, and
 * values returned by scripts reach callBackAnimJson with their callback key. init() must run
 * before content is loaded, since the constructors only pass their arguments to WebView.
 */
package com.norratro.game.unity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.game.utils.GameLog;
import com.norratro.service.ServiceManager;
import com.norratro.utils.noProguardInterface;

public class UnityScriptWebView extends WebView implements
        noProguardInterface {

    public UnityScriptWebView(Context context) {
        super(context);
    }

    public UnityScriptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnityScriptWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        // Any exception while configuring is swallowed without a log, so a failure part way leaves
        // the later settings, bridges and blank page unapplied.
        try {
            setWebViewClient(new WebViewClient());
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            getSettings().setJavaScriptEnabled(true);
            getSettings().setSupportZoom(false);
            getSettings().setAppCacheEnabled(true);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // DOM storage and its database path are set only when a context exists; the path is
            // the app's own files/localstorage folder under external storage.
            if (this.getContext() != null) {
                String databasePath = Environment.getExternalStorageDirectory()
                        .getPath()
                        + "/Android/data/"
                        + this.getContext().getPackageName() + "/files/localstorage";

                getSettings().setDomStorageEnabled(true);
                getSettings().setDatabasePath(databasePath);
            }

            // Page scripts see the bridges as the globals vividruntime and injectedObject, and can
            // call only their methods marked @JavascriptInterface.
            addJavascriptInterface(new UnityScriptJavascriptInterface(),
                    "vividruntime");
            addJavascriptInterface(new JsInterface(), "injectedObject");

            setWebChromeClient(new UnityWebChromeClient());

            setBackgroundColor(Color.TRANSPARENT);

            // The user agent is set before the first load, so the blank page and every later page
            // send the extended string.
            setUA();
            // An empty base URL and an empty body give the view a document before loadDataHtml
            // supplies real content.
            loadDataWithBaseURL("", "<HTML><BODY></BODY></HTML>", "text/html", "utf-8", null);

        } catch (Exception e) {
        }
    }

    /**
     * Replaces the whole page, using the same empty base URL, MIME type and encoding as the blank
     * page from init().
     */
    public void loadDataHtml(String html) {
        loadDataWithBaseURL("", html, "text/html", "utf-8", null);
    }

    // UA設定
    private void setUA() {
        // The token is appended to the default user agent; for example versionName 1.2.0,
        // versionCode 5 and service id 14 give " GGEE/1.2.0 (and-con; 5)".
        final String defaultUa = getSettings().getUserAgentString();
        StringBuilder expasionUa = new StringBuilder(defaultUa);
        try {
            final String UA_EXPANSION_FORMAT = " GGEE/%s (%s; %s)";
            final String UA_TYPE_GOOGLE = "and-web";
            final String UA_TYPE_AMAZON = "amz-web";
            final String UA_TYPE_CONSOLE = "and-con";
            final String UA_TYPE_NON_MARKET = "non-con";
            PackageInfo packageInfo = null;
            packageInfo = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            // Service id 12 picks amz-web, 14 or 16 picks and-con, 18 picks non-con, and any other
            // id picks and-web.
            if (ServiceManager.getInstance().getServiceId() == 12) {
                expasionUa.append(String.format(UA_EXPANSION_FORMAT,
                        packageInfo.versionName, UA_TYPE_AMAZON,
                        packageInfo.versionCode));
            } else if (ServiceManager.getInstance().getServiceId() == 14
                    || ServiceManager.getInstance().getServiceId() == 16) {
                expasionUa.append(String.format(UA_EXPANSION_FORMAT,
                        packageInfo.versionName, UA_TYPE_CONSOLE,
                        packageInfo.versionCode));
            } else if (ServiceManager.getInstance().getServiceId() == 18) {
                expasionUa.append(String.format(UA_EXPANSION_FORMAT,
                        packageInfo.versionName, UA_TYPE_NON_MARKET,
                        packageInfo.versionCode));
            } else {
                expasionUa.append(String.format(UA_EXPANSION_FORMAT,
                        packageInfo.versionName, UA_TYPE_GOOGLE,
                        packageInfo.versionCode));
            }
        } catch (Exception e) {
        }
        // If the package lookup or service id lookup throws, nothing was appended and the default
        // user agent is set unchanged.
        GameLog.d("set() UA:" + expasionUa.toString());
        getSettings().setUserAgentString(expasionUa.toString());
    }

    /**
     * Stops Unity on an error-level console message whose text holds "error", and logs every
     * non-null message with its line and source.
     */
    public class UnityWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // With this you get everything, including javascript exceptions
            // Only messages of the error level stop Unity; a log or a warning that names an error
            // does not.
            if (null != cm && null != cm.message() && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                    && cm.message().toLowerCase().contains("error")){

                GameLog.d("Syntax error unity end msg:" + cm.message());

                UnityPlayerManager.getInstance().stopUnity(true);
            }

            if (null != cm && null != cm.message())
                GameLog.d(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());

            // Returning the base result keeps WebChromeClient's own console handling after the
            // logging above.
            return super.onConsoleMessage(cm);
        }

    }

    /**
     * Exposed to scripts as injectedObject; WebView calls its methods on a background thread, not
     * the main thread.
     */
    class JsInterface {
        /**
         * JavaScript側の返り値をAndroidアプリ側に取得
         *
         * @param json 返り値
         * @param key コールバックのキー
         */
        @JavascriptInterface
        public void callBackString(String json, String key) {
            // The JSON and key are passed on as given, with no check for null or empty values.
            UnityPlayerManager.getInstance().callBackAnimJson(json,key);
        }
    }
}
