/*
 * Runs a game web view with an optional opening movie and background music (BGM), and owns the
 * sound lifecycle for the screen. onCreate installs a JavaScript command factory whose commands
 * post movie requests to the WebMovieManager handler. It then either shows a one-time volume
 * dialog, whose buttons lead to playGame, or calls playGame directly, which plays the movie or
 * starts the BGM. The movie listener restores focus and sound when playback ends. Lifecycle
 * callbacks stop, pause and resume the SoundManager singleton, and mIsSoundPause makes sure a
 * pause is resumed only once.
 */
package com.norratro.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.norratro.game.media.SoundManager;
import com.norratro.game.media.WebFilterSound;
import com.norratro.game.media.WebMovieConstants;
import com.norratro.game.media.WebMovieListener;
import com.norratro.game.media.WebMovieManager;
import com.norratro.game.media.WebMovieView;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.game.utils.SharedPreferenceUtil;
import com.norratro.game.web.GameWebView;
import com.norratro.sns.JacketJSCommand;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.service.TrackingUtil;

import org.json.JSONObject;

public class MediaGameActivity extends FrameActivity {
    /**
     * Created in initViews; its handler receives the movie-set messages sent by playOpeningMovie
     * and by each MediaJSCommand.
     */
    private WebMovieManager mWebMovieManager;
    /**
     * Set when onPause pauses sound and cleared by whichever resume path runs first, onResume with
     * focus or onWindowFocusChanged(true), so one pause leads to one resume call.
     */
    private boolean mIsSoundPause = false;
    /**
     * Starts as true until initViews replaces it with isMovieMode(); playGame reads it to choose
     * between the movie and the start BGM.
     */
    private boolean mIsMovieMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            GameLog.d("onCreate MediaGameActivity");

            // The factory reads mWebMovieManager only when each command is built, not here, so
            // installing it before playGame is fine as long as initViews has created the manager
            // by then.
            setJavascriptCommandInterface();

            if (isDrawVolumeDialog()) {
                drawVolumeDialog();
            } else {
                playGame();
            }
        } catch (Exception e) {
            // Any failure during setup is only logged, so the activity stays open even if neither
            // the dialog nor the game has started.
            GameLog.e("onCreate error", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SoundManager.getInstance().stop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SoundManager.getInstance().destroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        SoundManager.getInstance().pause();
        mIsSoundPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sound resumes here only if the window already has focus; otherwise onWindowFocusChanged
        // resumes it once focus arrives.
        if (hasWindowFocus() && mIsSoundPause) {
            mIsSoundPause = false;
            SoundManager.getInstance().resume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && mIsSoundPause) {
            mIsSoundPause = false;
            SoundManager.getInstance().resume();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // BGM and mute settings are loaded before the movie manager is built, so later
        // playStartBGM and resume calls see the stored mute state.
        WebFilterSound.initBgmSettings(this);
        SoundManager.getInstance().initMuteSettings(this);

        mIsMovieMode = isMovieMode();

        mWebMovieManager = new WebMovieManager();
        // The views are looked up by resource name; getIdentifier returns 0 when a name is absent,
        // and then init is skipped and the manager stays non-null but uninitialised.
        int id1 = getResources().getIdentifier("videoLayout", "id", getPackageName());
        int id2 = getResources().getIdentifier("videoViewOp", "id", getPackageName());
        if (id1 != 0 && id2 != 0) {
            mWebMovieManager.init(this, (RelativeLayout)findViewById(id1), (WebMovieView)findViewById(id2), mWebMovieListener);
        }

    }

    /**
     * onComplete gives focus back to the web view and starts the start BGM if it was never set up.
     * That happens when playGame took the movie path and skipped playStartBGM. It then resumes any
     * sound that onPrepared paused.
     */
    WebMovieListener mWebMovieListener = new WebMovieListener() {
        @Override
        public void onComplete() {
            getGameWebView().requestFocus();

            if (!SoundManager.getInstance().isBGMInit()) {
                playStartBGM();
            }
            SoundManager.getInstance().resume();
        }

        @Override
        public void onPrepared(boolean isBgmSuspendable) {
            // Sound is paused for the movie only when the movie reports that the BGM may be
            // suspended; otherwise BGM keeps playing under it.
            if (isBgmSuspendable) {
                SoundManager.getInstance().pause();
            }
        }
    };

    @Override
    protected void settingVolume() {
        // Index 0 is "on" and 1 is "off", matching the order of items below, so a muted player
        // sees "off" preselected.
        int checkedItem = 0;
        if (SoundManager.getInstance().isMute()) {
            checkedItem = 1;
        }

        CharSequence[] items = {
                getString(GameUtils.getResourcesStringId(this, "sound_settings_volume_on")),
                getString(GameUtils.getResourcesStringId(this, "sound_settings_volume_off")),
        };
        new AlertDialog.Builder(this)
        .setTitle(getString(GameUtils.getResourcesStringId(this, "sub_menu_sound_settings")))
        .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                /* TRACKING */
                TrackingUtil.trackEvent("volume_settings_is_mute", (item == 0) ? "false" : "true");

                // The mute state is written only on a change: choosing item 1 while already muted
                // makes no call, while choosing item 0 while muted unmutes.
                if (item != ((SoundManager.getInstance().isMute()) ? 1 : 0)) {
                    boolean isMute = (item == 0) ? false : true;
                    SoundManager.getInstance().setMuteStatus(MediaGameActivity.this, isMute);
                }

                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void settingOpening() {
        int checkedItem = 0;
        if (!isOpeningMovieSettings()) {
            checkedItem = 1;
        }

        CharSequence[] items = {
                getString(GameUtils.getResourcesStringId(this, "opening_movie_settings_on")),
                getString(GameUtils.getResourcesStringId(this, "opening_movie_settings_off")),
        };
        new AlertDialog.Builder(this)
        .setTitle(getString(GameUtils.getResourcesStringId(this, "opening_movie_settings")))
        .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                /* TRACKING */
                TrackingUtil.trackEvent("opening_movie_settings", (item == 0) ? "true" : "false");

                // Stored as "1" or "0" under the key isOpeningMovieSettings reads; mIsMovieMode is
                // not updated here, so the choice applies the next time initViews runs.
                boolean isOpeningMovieSettings = (item == 0) ? true : false;
                SharedPreferenceUtil.setShareData(getApplicationContext(), "isOpening", (isOpeningMovieSettings) ? "1" : "0");

                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Called either straight from onCreate or from a volume dialog button, so it runs once per
     * launch on either path.
     */
    protected void playGame() {
        GameLog.d("playGame mIsMovieMode:" + mIsMovieMode);
        /* オープニングムービー再生 */
        if (mIsMovieMode) {
            playOpeningMovie();
        } else {
            playStartBGM();
        }
    }

    protected void setJavascriptCommandInterface() {
        GameWebView webView = (GameWebView)getGameWebView();
        webView.setJSCommandInterface(new JSCommandInterface() {
            // A new command is built for each JavaScript call, each sharing the manager's single
            // handler.
            public JacketJSCommand makeJSCommand() {
                return new MediaJSCommand<Object, Void, String>()
                                .setHandler(mWebMovieManager.getHandler());
            }
        });
    }

    /**
     * Returns the cached mode from initViews, so it does not reflect a settings change made in
     * this session.
     */
    protected boolean getOpeningMovie() {
        return mIsMovieMode;
    }

    protected WebMovieManager getWebMovieManager() {
        return mWebMovieManager;
    }

    protected boolean isDrawVolumeDialog() {
        GameLog.d("isDrawVolumeDialog");

        boolean ret = false;
        // The dialog is considered only when the configuration asks for volume confirmation and
        // the launching intent carries a "first" extra.
        if (GameConstants.getInstance().isVolumeConfirm() && getIntent().hasExtra("first")) {
            /* 音量設定ダイアログ表示判定 */
            String isDialog = SharedPreferenceUtil.getShareData(getApplicationContext(), "IS_VOLUME_DIALOG");
             // Only an empty stored value triggers the dialog, and it is overwritten with "false"
             // at once. On the first run "" becomes "false" and this returns true; a later run
             // reads "false" and returns false.
             if( (isDialog != null) && (isDialog.length() == 0) ) {
                SharedPreferenceUtil.setShareData(getApplicationContext(), "IS_VOLUME_DIALOG", "false");
                ret = true;
            }
        }

        return ret;
    }

    protected void drawVolumeDialog() {
        GameLog.d("drawVolumeDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back, outside touches (set below) and the search key cannot close it, so the game starts
        // only through one of the two buttons.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // 検索ボタンを無効にする
                    ret = true;
                }
                return ret;
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button persists mute; the positive button leaves the current mute
                // setting unchanged. Both then call playGame.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    SoundManager.getInstance().setMuteStatus(MediaGameActivity.this, true);
                    /* TRACKING */
                    TrackingUtil.trackEvent("init_volume_is_mute", "true");
                } else {
                    /* TRACKING */
                    TrackingUtil.trackEvent("init_volume_is_mute", "false");
                }

                playGame();
            }
        };

        builder.setMessage(getString(GameUtils.getResourcesStringId(MediaGameActivity.this, "init_sound_settings_message")));
        builder.setPositiveButton(getString(GameUtils.getResourcesStringId(MediaGameActivity.this, "init_sound_settings_volume_on")), listener);
        builder.setNegativeButton(getString(GameUtils.getResourcesStringId(MediaGameActivity.this, "init_sound_settings_volume_off")), listener);

        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);

        /* TRACKING */
        TrackingUtil.trackEvent("init_volume_dialog");

        dlg.show();
    }

    protected boolean isMovieMode() {
        // The movie plays only when the build configuration enables it and the user's stored
        // setting allows it.
        return (!GameConstants.getInstance().isOpeningMovie()) ? false : isOpeningMovieSettings();
    }

    /**
     * オープニングムービー表示設定確認
     * @return true:表示, false:非表示
     */
    private boolean isOpeningMovieSettings() {
        String ret = SharedPreferenceUtil.getShareData(getApplicationContext(), "isOpening");
        boolean isRet = false;
        // An empty value, meaning never set, counts as enabled, so the movie is on by default.
        if(ret.equals("1") || ret.length() == 0) {
            isRet = true;
        }

        return isRet;
    }

    private void playOpeningMovie() {
        try {
            String json = GameConstants.getInstance().getOpeningMovieJson();
            // When the configuration does not allow cancelling on first play, the first play
            // stores "1" under isOpeningFirst and rewrites the movie JSON with cancelable=false.
            // Later plays send the JSON unchanged.
            if (!GameConstants.getInstance().isOpeningMovieFirstCancel()) {
                /* 初回再生時はムービーをキャンセル不可にする */
                String ret = SharedPreferenceUtil.getShareData(getApplicationContext(), "isOpeningFirst");
                if (ret == null || ret.length() == 0) {
                    SharedPreferenceUtil.setShareData(getApplicationContext(), "isOpeningFirst", "1");

                    JSONObject obj = new JSONObject(json);
                    obj.put("cancelable", false);
                    json = obj.toString();
                }
            }
            // HANDLER_MSG_MOVIE_SET with the JSON string is the same request MediaJSCommand sends
            // for "playMovie".
            Message msg = mWebMovieManager.getHandler().obtainMessage(WebMovieConstants.HANDLER_MSG_MOVIE_SET, json);
            mWebMovieManager.getHandler().sendMessage(msg);
        } catch (Exception e) {
            GameLog.e("playOpeningMovie error", e);
        }
    }

    protected void playStartBGM() {
        // BGM is played only for media builds: the configured start URL if it is non-empty,
        // otherwise the default BGM.
        if (GameConstants.getInstance().isMedia()) {
            if (GameConstants.getInstance().getWebFilterBgmStartUrl().length() != 0) {
                WebFilterSound.playBGM(this, GameConstants.getInstance().getWebFilterBgmStartUrl());
            } else {
                WebFilterSound.playDefaultBGM(this);
            }
        }
    }
}
