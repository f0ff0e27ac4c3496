/*
 * Game WebView that handles the back key itself. A back press followed by its release goes back in
 * WebView history. When no history remains and GameConstants allows it, the listener given to init
 * is asked to show a finish dialog. Other keys, and back events that do not complete a tracked
 * press, use the default dispatch.
 */
package com.norratro.game.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.norratro.GgeeGameWebView;
import com.norratro.GgeeGameWebViewOnListener;
import com.norratro.game.GameConstants;

/** ゲーム実行画面WebView */
public class GameWebView extends GgeeGameWebView {

    /** バックボタンタッチ時のフラグ */
    private boolean mBackKeyTracking;

    /** リスナ */
    private GgeeGameWebViewOnListener mListener;

    public GameWebView(Context context) {
        super(context);
    }

    public GameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public GameWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void init(GgeeGameWebViewOnListener l, Intent t_intent) {
        super.init(l, t_intent);
        // Kept for the finish dialog; until init runs it is null and no dialog is requested.
        mListener = l;
    }

    /**
     * 初回ロード時のURLを設定する
     * @param url ロードURL
     */
    public void setInitLoadUrl(String url){
        super.setFirstLoadUrl(url);
    }

    /**
     * オプションの設定を行う
     * @param act
     */
    public void setOption(Activity act){
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stays true only for a handled back release, so that event is consumed and not passed to
        // the base class.
        boolean ret = true;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // A repeat count of 0 means only the first press arms tracking; auto-repeats from a
            // held key do not.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                // back -> down
                mBackKeyTracking = true;
            }
            // A release without an earlier tracked press in this view, for example one pressed
            // before the view had focus, falls through to default handling.
            if (event.getAction() == KeyEvent.ACTION_UP
                    && mBackKeyTracking) {
                // back -> up
                mBackKeyTracking = false;
                if (canGoBack()) {
                    // ページを戻れるなら戻る。
                    goBack();
                } else {
                    // With no history, the dialog appears only when the GameConstants flag is set
                    // and a listener exists; otherwise the release is consumed silently.
                    if ((GameConstants.getInstance().isIsGameTopFinish())
                            && (mListener != null)) {
                        // 戻れないなら終了ダイアログ表示
                        mListener.onGameFinishDialog();
                    }
                }
                break;
            }
            // それ以外のバックキーイベントは通常処理へ
        default:
            ret = super.dispatchKeyEvent(event);
            break;
        }
        return ret;
    }


    /**
     * webViewをゲームTOPへ遷移させる
     */
    public void loadTop(){
        loadGameTopUrl();
    }
}
