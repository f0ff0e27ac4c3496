/*
 * Posts to the logged-in user's Facebook timeline through facebookFeedMe, the only entry point
 * here that makes Facebook calls. It opens a session, optionally asks for confirmation, builds the
 * post from JSON and shows a feed dialog. Login and the feed dialog each make the calling thread
 * wait on a UtilArgument held in mArg until a callback signals it, and the outcome comes back in
 * mListenerError rather than in the signal value. stop can end either wait early with -9, and the
 * other social methods only log and return -31.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.norratro.facebook.FacebookApiInterface;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.service.TrackingUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/***
 * FacebookAPI
 */
public class FacebookImpl implements FacebookApiInterface {

    /**
     * Bit of is_dialog that turns on the confirmation dialog. For example, 1 or 3 shows it, and 0
     * or 2 skips it.
     */
    private static final int FLG_ACTIVITY_CONF = 0x01;

    private static final String MY_FEED = "me/feed";
    private static final String MY_PHOTOS = "me/photos";
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Set by facebookFeedMe and used by getAppId, onActivityResult and the feed dialog, so those
     * need an earlier facebookFeedMe call.
     */
    private Activity mActivity = null;
    /**
     * Wait handle for the operation in progress. It is non-null from just before waitResult until
     * waitResult returns, and every callback checks it for null before signalling.
     */
    private UtilArgument mArg = null;
    private UIThreadDialogUtil mUIDialog = null;
    private Dialog mDialog = null;
    /**
     * Result code shared between the callbacks and the waiting thread: 0 for success, -9 for
     * cancel, -6 for network, -1 for system, or -5 from the bundle builder.
     */
    private int mListenerError = 0;

    public FacebookImpl() {
        RuntimeLog.v("FacebookImpl create");
    }

    @Override
    public void focusChange(boolean isFocus) {
    }

    @Override
    public void stop() {
        // This dismisses the dialogs and wakes any thread blocked in waitResult with false, so a
        // pending login or post returns -9 (cancel).
        RuntimeLog.v("FacebookApiTicket stop");
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mUIDialog != null) {
            mUIDialog.dismiss();
        }
        if(mArg != null) {
            // The code is set before signalling, so the woken thread reads -9 rather than an older
            // value.
            mListenerError = -9;
            mArg.signal(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RuntimeLog.v("FacebookApiTicket onActivityResult requestCode: " + requestCode);
        try {
             // The active session needs this forward to finish the login started by openForRead;
             // any failure is only logged.
             Session session = Session.getActiveSession();
             if (session != null) {
                 session.onActivityResult(mActivity, requestCode, resultCode, data);
             }
        } catch (Exception e) {
            RuntimeLog.e("onActivityResult error", e);
        }
    }

    @Override
    public String getAppId() {
        RuntimeLog.v("FacebookApiTicket getAppId");
        String AppId = null;
        try {
            int facebook_idres = mActivity.getResources().
                    getIdentifier("ggee_facebook_id", "string", mActivity.getPackageName());
            // A missing resource leaves AppId null, and null is returned.
            if (facebook_idres != 0) {
                AppId = mActivity.getString(facebook_idres);
            }
            // A value shorter than three characters makes substring throw, and the catch then
            // returns the unstripped string. A failure before that point, such as mActivity still
            // being null, returns null.
            if (null != AppId ) {
                // 先頭の3文字をはずす
                AppId = AppId.substring(3);
            }
        } catch (Exception e) {
        }
        return AppId;
    }

    @Override
    public int socialFacebookActivity(Activity act, String json, int is_dialog) {
        RuntimeLog.v("FacebookApiTicket socialFacebookActivity json: " + json + " flg: " + is_dialog);
        // Returns -31 after logging, without making any Facebook call.
        return -31;
    }

    @Override
    public int socialFacebookInvite(Activity act, String json, int is_dialog) {
        RuntimeLog.v("FacebookApiTicket socialFacebookInvite json: " + json + " flg: " + is_dialog);
        return -31;
    }

    @Override
    public int facebookFeedMe(Activity act, String json, int is_dialog) {
        RuntimeLog.v("FacebookApiTicket facebookFeedMe json: " + json + " isDialog: " + is_dialog);
        int ret =0;
        mActivity = act;
        try {
            // Devices at API level 7 or lower get -2 before any login is tried.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                ret = -2;
            }else {
                // ログイン
                ret = loginFacebook(act);
                // Each step runs only when the previous one returned 0, and the first non-zero
                // code is returned; a thrown exception gives -1.
                if (ret != 0) {
                    TrackingUtil.trackPageView("facebook/loginfail");
                }else {
                    // 確認Dialog表示
                    ret = setConfDialog(act, is_dialog);
                    if (ret == 0) {
                        // ログインユーザーのタイムラインへ書き込み
                        ret = feedMe(act, json);
                        if (ret == 0) {
                            TrackingUtil.trackPageView("facebook/share");
                        }
                    }
                }
            }
        }catch (Exception e) {
            RuntimeLog.e("socialFacebookActivity error", e);
            ret = -1;
        }
        return ret;
    }

    @Override
    public int facebookFeedFriend(Activity act, String json, String to) {
        RuntimeLog.v("FacebookApiTicket facebookFeedFriend json: " + json + " to: " + to);
        return -31;
    }

    @Override
    public int facebookApplicationRequest(Activity act, String message, String to, int is_dialog) {
        RuntimeLog.v("FacebookApiTicket facebookFeedFriend message: " + message + " to: " + to);
        return -31;
    }

    /***
     * Facebookログイン
     * @param act アクティビティ
     */
    private int loginFacebook(final Activity act) throws Exception {
        // Reset first, so an already open session returns 0 without waiting.
        mListenerError = 0;
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            RuntimeLog.d("session builder");
            // The new session uses the app id from getAppId, which needs mActivity to have been
            // set by facebookFeedMe.
            Session.setActiveSession(new Session.Builder(act).setApplicationId(getAppId()).build());
            RuntimeLog.d("opne check status:" + Session.getActiveSession().getState());
            RuntimeLog.d("Session.getActiveSession().isOpened:" + Session.getActiveSession().isOpened());
            if (!Session.getActiveSession().isOpened()) {
                Session.OpenRequest open_request = new Session.OpenRequest(act).setCallback(mCallback);
                Session.getActiveSession().openForRead(open_request);
                TrackingUtil.trackPageView("facebook/login");
                // mArg is created only after openForRead returns, which is why mCallback waits 500
                // ms when it finds mArg still null.
                mArg = new UtilArgument();
                mArg.waitResult();
                mArg = null;
            }
        }
        RuntimeLog.d("loginFacebook return:" + mListenerError);
        return mListenerError;
    }

    private Session.StatusCallback mCallback  = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            RuntimeLog.d("Session Status call:" + state + " exception:" + exception);
            boolean ret = false;
            // The exception type sets the result code: cancellation gives -9, an authorization
            // failure gives -6, any other exception gives -1, and no exception gives 0.
            if (exception instanceof FacebookOperationCanceledException) {
                // キャンセル
                mListenerError = -9;
                RuntimeLog.d("GGEE_ERROR_CANCEL");
            } else if (exception instanceof FacebookAuthorizationException) {
                // ネットワークエラー
                mListenerError = -6;
                RuntimeLog.d("GGEE_ERROR_NETWORK");
            } else if (exception != null) {
                // システムエラー
                mListenerError = -1;
                RuntimeLog.d("GGEE_ERROR_SYSTEM");
            }else {
                // no error
                mListenerError = 0;
                ret = true;
            }

            // An error always signals. A call without an error signals only once the session is
            // open, so intermediate state changes leave the thread waiting. The signal value is
            // true only when there was no error.
            if (ret == false || session.isOpened()) {
                // If the callback runs before loginFacebook has created mArg, it sleeps 500 ms
                // once; if mArg is still null after that, no signal is sent.
                if (mArg == null) {
                    // まだ waitResultに入ってなかった場合
                    try {
                        Thread.sleep(500L);
                    }catch(Exception ex) {
                        ;
                    }
                }
                if (mArg != null) {
                    mArg.signal(ret);
                }


            }
        }
    };

    private int setConfDialog(Activity act, int flg) {
        RuntimeLog.d("setConfDialog flg:" + flg);
        // Shows the confirmation only when the FLG_ACTIVITY_CONF bit is set in flg. result() is
        // read right after showWait and is true only if the Yes button was pressed, so Cancel
        // gives -9.
        if ((flg & FLG_ACTIVITY_CONF) > 0) {
            UIThreadDialogConf d = new UIThreadDialogConf(act);
            mUIDialog = new UIThreadDialogUtil(act, d);
            mUIDialog.showWait();
            if (!d.result()) {
                return -9;
            }
        }
        return 0;
    }

    private int feedMe(final Activity act, final String json) {
        RuntimeLog.d("feedMe json:" + json);
        mListenerError = 0;
        final Bundle params = new Bundle();

        // Uses the report variant, so the message is dropped and the picture must be an http or
        // https URL. Any error code is returned before a dialog is shown.
        mListenerError = FacebookUtils.createParameterBundleReport(params, json);

        // 自分のタイムラインへ記事を投稿
         if (mListenerError != 0){
             return mListenerError;
          }
         try {
             // The dialog is built on the UI thread while this thread waits on mArg. If feedMe
             // were called on the UI thread, runOnUiThread would run the block immediately and
             // waitResult would then hold the UI thread, so callers must use another thread.
             RuntimeLog.d("Request start");

                // post on user's wall.
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        WebDialog feedDialog = new WebDialog.FeedDialogBuilder(mActivity,
                                Session.getActiveSession(), params)
                          .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                              @Override
                              public void onComplete(Bundle values, FacebookException error) {
                                  try {
                                  // A FacebookException, or a result bundle with no keys, counts
                                  // as cancel (-9), and a non-empty bundle leaves 0. A null bundle
                                  // without an error throws inside the try and also leaves 0.
                                  if (error != null) {
                                      // キャンセル。
                                      mListenerError = -9;
                                  } else {
                                      Set<String> keys = values.keySet();
                                      if (keys.size() == 0) {
                                          mListenerError = -9;
                                      }
                                  }
                                  }catch (Exception ex) {
                                      ;
                                  }
                                  // The waiter, unless stop has already woken it, is woken here. The
                                  // outcome is passed through mListenerError, not the signal value.
                                  if (mArg != null) {
                                      mArg.signal(false);
                                  }
                              }
                          }).build();
                        feedDialog.show();
                    }
                });
                mArg = new UtilArgument();
                mArg.waitResult();
                mArg = null;
          }catch(Exception ex) {
              RuntimeLog.e("FacebookApiTicket activityToMine", ex);
              mListenerError = -1;
          }
          RuntimeLog.d("activityToMyFeed ret:" + mListenerError);
          return mListenerError;
    }

}
