/*
 * Handles WebView chrome events for the game. Full-screen custom views such as video are passed to
 * a WebCustomViewInterface to be attached. They are removed when the page leaves full screen, or
 * when the owner forwards a back-key release to dispatchKeyEvent. Console message text goes to a
 * WebConsoleMessageInterface before default handling. Progress updates are skipped while
 * UnityPlayerManager reports a call. mCustomViewCallback marks an open full-screen view:
 * onShowCustomView sets it and onHideCustomView clears it.
 */
package com.norratro.game.web;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeGameWebChromeClient;
import com.norratro.game.unity.UnityPlayerManager;

/**
 * Webビューのイベントを吸い上げるクラス<br>
 * 動画再生やコンソールメッセージなどを吸いだす
 */
public class GameWebChromeClient extends GgeeGameWebChromeClient{

    /**
     * View returned by the interface's show; it is handed back to hide so the same view that was
     * attached gets removed.
     */
    private View mAddView;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    private WebCustomViewInterface mInterface = null;
    private WebConsoleMessageInterface mConsoleMessageInterface = null;

    /**
     * Returned as the video loading view; stays null until setMovieProgressBar is called.
     */
    private View mMovieProgressView = null;

    /**
     * インターフェースをセットする
     */
    public void setInterface(WebCustomViewInterface listener){
        mInterface = listener;
    }

    /**
     * Consoleインターフェースをセットする
     */
    public void setConsoleInterface(WebConsoleMessageInterface listener){
        mConsoleMessageInterface = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        //Unity実行中は実行しない
        if(false == UnityPlayerManager.getInstance().isCall()){
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * プログレスバーをセットする
     */
    public void setMovieProgressBar(ProgressBar progressBar){
        mMovieProgressView = progressBar;
    }

    /**
     * フルスクリーン表示中にバックキーが離されたら、表示を閉じる
     * @param event キーイベント
     */
    public void dispatchKeyEvent(KeyEvent event) {
        // This is not a View override, so the owner must forward key events here; only a back
        // release with a full-screen view open has an effect.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // full screen
                if (mCustomViewCallback != null) {
                    onHideCustomView();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        //ビデオ関係の処理で失敗しても、catchで吸い取る.
        try{
            mCustomView = view;
            mCustomViewCallback = callback;

            if(mInterface != null){
                // Whatever show returns is kept for the later hide call, even if it differs from
                // the view passed in.
                mAddView = mInterface.show(mCustomView);
            }
        }
        catch(Exception e){

            e.printStackTrace();
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        //ビデオ関係の処理で失敗しても、catchで吸い取る.
        try{
            if(mInterface != null){
                mInterface.hide(mAddView);
            }

            // Tells WebView the custom view is gone so the page can leave full screen.
            mCustomViewCallback.onCustomViewHidden();

            // The callback is cleared too, so a later back release does not hide the closed view
            // again.
            mCustomView = null;
            mAddView = null;
            mCustomViewCallback = null;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mMovieProgressView;
    }

    @Override
    public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {

        if(mConsoleMessageInterface != null){
            // Only the message text is forwarded; the super result is still returned.
            mConsoleMessageInterface.onMessage(cm.message());
        }

        return super.onConsoleMessage(cm);
    }

}
