/*
 * Connects the parent game menu to a GameController and a GameLauncher. init uses the service id,
 * the skipRpch flag and a "playtype" intent extra to decide whether to skip the menu, then
 * registers listeners with the controller. The controller reports load results through
 * gameDataListener, which launches the game, starts it, or shows an update error that includes the
 * code saved earlier by loadUrlCallback. The parent's abstract hooks map menu actions to the
 * launcher, to the controller or to new activities, and several of them read the pending arguments
 * and then clear them. init must run before any hook, because every hook uses the fields it sets.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.service.ActivityClassNames;
import com.norratro.sns.SnsGameMenu;
import com.norratro.utils.android.DataVerifier;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.NetworkUtil;
import com.norratro.utils.android.PaymentHelper;
import com.norratro.utils.android.RuntimeLog;

public class TicketGameMenu extends SnsGameMenu {
    private GameController controller;
    private GameLauncher launcher;
    private String gameId;

    private Activity activity;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object. The start and error runnables below run on that thread, so the object must be
     * created on a thread that has a looper, such as the UI thread.
     */
    private Handler handler = new Handler();
    private boolean dialogSuppressed = false;
    /**
     * Last code reported through loadUrlCallback.onError. It stays until another error replaces
     * it, and while it is zero no code is added to the update error message.
     */
    private int errorCode = 0;

    private GameData.LoadUrlCallback loadUrlCallback = new GameData.LoadUrlCallback() {
        @Override
        public void onError(int errorCode) {
            TicketGameMenu.this.errorCode = errorCode;
        }

        @Override
        public void onLoaded(String url) {
        }
    };

    private GameData.GameDataListener gameDataListener = new GameData.GameDataListener() {
        @Override
        public void onLoadUrl(int type) {
            try {
                RuntimeLog.d("GameDataListener.OnloadUrlListener type:" + type);
                // Type 0 calls launcher.launch directly on the calling thread, types 1 and 2 are
                // posted to the handler, and any other type is ignored.
                switch (type) {
                case 0:
                    launcher.launch();
                    break;
                case 1:
                    handler.post(new Runnable() {
                        public void run() {
                            // 起動処理
                            startGame(getActivity(), controller.getContentId());
                            // onGameStarted is called only after startGame returns, and both run
                            // inside the same posted runnable.
                            controller.onGameStarted();
                        }
                    });
                    break;
                case 2:
                    handler.post(new Runnable() {
                        public void run() {
                            // ダウンロードアップデートエラー
                            String updateErrorMessage = getContext().getString(
                                    PackageResource.getInstance().getIdentifier("string",
                                            "ggee_ticket_rpk_update_error"));
                            // For example, errorCode 255 appends "\nErrorCode:0xff". toHexString
                            // prints a negative code in its unsigned 32-bit form, so -1 becomes
                            // "ffffffff".
                            if (errorCode != 0) {
                                updateErrorMessage += "\nErrorCode:0x"
                                        + Integer.toHexString(errorCode);
                            }
                            // setDialogSuppressed(true) hides only this update error dialog, and
                            // nothing else here reports the error in that case.
                            if (!dialogSuppressed) {
                                DialogUtil.drawFinishDlg(null, getContext(), updateErrorMessage,
                                        false, null);
                            }
                        }
                    });
                    break;
                }

            } catch (Exception e) {
                // Exceptions thrown while dispatching are logged and swallowed. Exceptions inside
                // the posted runnables happen later on the handler's thread and are not caught
                // here.
                RuntimeLog.e("load error type:" + type + " e:" + e.toString());
            }
        }
    };

    /**
     * Overrides no methods, but init still passes it to the controller through setMenuListener.
     */
    private GameData.MenuListener menuListener = new GameData.MenuListener() {
    };

    public void init(Activity activity, String gameId, String contentId,
            GameController controller, GameLauncher launcher, boolean skipRpch, int requestCode,
            int clearImage) {
        try {
            this.activity = activity;
            this.controller = controller;
            this.launcher = launcher;
            this.gameId = gameId;

            // With service id 6 or 12, either skipRpch or a "playtype" extra switches to in-app
            // mode and clears isDirect. With any other id, isDirect is true when the extra is
            // present or skipRpch is set. Example: service id 3, no extra and skipRpch true give
            // isDirect true and isInApp false.
            boolean isDirect = false;
            boolean isInApp = false;
            isDirect = getActivityIntent().hasExtra("playtype");

            if (ServiceManager.getInstance().getServiceId() == 6
                    || ServiceManager.getInstance().getServiceId() == 12) {
                if (skipRpch || isDirect) {
                    isInApp = true;
                    isDirect = false;
                }
            } else {
                if (skipRpch) {
                    isDirect = true;
                }
            }
            // The parent receives controller.getGameInfo() and controller.getContentId() alongside
            // the contentId argument, so it gets both content ids.
            super.setup(activity, gameId, contentId, controller.getGameInfo(), controller.getContentId(), skipRpch,
                    clearImage, isInApp);
            setRequestCode(requestCode);

            // Direct mode and in-app mode both skip the menu, but only direct mode can go on to
            // startDirect below.
            if (isDirect || isInApp) {
                skipMenu();
            }

            // Listeners are set before startDirect, so any load result reported from this point on
            // reaches gameDataListener and loadUrlCallback.
            controller.setListeners(gameDataListener, loadUrlCallback);
            controller.setMenuListener(menuListener);

            controller.setForceUpdate(false);
            // startDirect runs only when the controller already reports its game data as ready;
            // otherwise init does not start a direct launch.
            if (isDirect && controller.isGameDataReady()) {
                startDirect();
            }
        } catch (Exception e) {
            // Any exception aborts the rest of setup and is only logged, so fields assigned before
            // the failure keep their values.
            RuntimeLog.e("TicketGameMenu init error e:" + e);
        }

    }

    public void start(Activity activity) {
        startGame(activity, controller.getContentId());
    }

    /**
     * Read only by the update error dialog posted for load type 2.
     */
    public void setDialogSuppressed(boolean isSuppressed) {
        this.dialogSuppressed = isSuppressed;
    }

    @Override
    public void startGameAbstract() {
        controller.startGame();
    }

    @Override
    public void finishAbstract() {
        getActivity().finish();
    }

    @Override
    public void resumeGameAbstract() {
        launcher.launch();
    }

    @Override
    public void openUrlAbstract(String url) {
        // The arguments are read before they are cleared, so the launcher gets the current set and
        // later hooks see none.
        String[] paramList = getArguments();
        clearArguments();
        launcher.openUrl(url, paramList);
    }

    @Override
    public void launchGameAbstract(String url) {
        boolean isInApp = false;
        // A url equal to gameId with no pending arguments goes through launch(). Any other url, or
        // the same id with arguments, goes through the argument path below.
        if (gameId.equals(url) && (getArguments() == null)) {
            launcher.launch();
        } else {

            String[] params = getArguments();
            clearArguments();

            // このあとは、インアプリ決済かを調べてる
            if (params != null) {
                try {
                    for (int i = 0; i < params.length; i++) {
                        // Only an element exactly equal to "playtype=inapp" selects the in-app
                        // launch. For example, {"a=1","playtype=inapp"} matches, but
                        // "playtype=inapp&x=1" does not. A null element throws, is logged, and
                        // ends the scan with isInApp as found so far.
                        if (params[i].equals("playtype=inapp")) {
                            isInApp = true;
                        }
                    }
                } catch (Exception e) {
                    RuntimeLog.e("params error", e);
                }
            }
            if (isInApp) {
                launcher.launchInApp(url, params);
            } else {
                launcher.launchGame(url, params);
            }
        }
    }

    @Override
    public void launchAvatarPlatformAbstract() {
        RuntimeLog.d("launchAvatarPlatformAbstract");
        // Explicit component in this app's own package, with the class name supplied by
        // ActivityClassNames.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(getContext().getPackageName(), ActivityClassNames.getAvatarPlatformActivity()));
        try {
            // The "arguments" extra is always a String array. It holds the pending arguments,
            // which are then cleared, or an empty array when there are none or reading them fails.
            if (getArguments() != null) {
                i.putExtra("arguments", getArguments());
                clearArguments();
            } else {
                i.putExtra("arguments", new String[] {});
            }
        } catch (Exception e) {
            i.putExtra("arguments", new String[] {});
        }
        try {
            // The request code evaluates to 65545. A failure to start the activity is swallowed
            // without logging.
            activity.startActivityForResult(i, 16 * 16 * 16 * 16 + 9);
        } catch (Exception e) {
        }
    }

    @Override
    public void openPurchaseViewAbstract(String paymentId, String appId, String productId) {
        RuntimeLog.D("openPurchaseViewAbstract() paymentId:" + paymentId + " appId:" + appId
                + " price:" + productId);
        // productId is sent under the extra key "price", and the result returns to the activity
        // with request code 0.
        Intent intent = new Intent(getContext(), SocialWebPurchaseActivity.class);
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("appId", appId);
        intent.putExtra("price", productId);

        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public void initGameDataAbstract() {
        // initGameData runs only from this click listener. The popup gets null as its other
        // listener, so the other choice does nothing here.
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichBtn) {
                controller.initGameData();
            }
        };
        DialogUtil
                .showUIThreadYesNoPopup(
                        handler,
                        getContext(),
                        PackageResource
                                .getInstance()
                                .getIdentifier("string", "ggee_jacket_webview_game_init_message2"),
                        callback, null);
    }

    @Override
    public void updateGameDataAbstract() {
        controller.updateGameData();
    }

    @Override
    public void verifyGameDataAbstract() {
        RuntimeLog.d("verifyGameDataAbstract start");

        // The verifier gets its target from controller.getVerifyId() through the ValueProvider and
        // reports through onVerified, which shows an OK dialog. Status 0 shows the correct
        // message, and any other status shows the reinstall error.
        new DataVerifier(getContext(), new DataVerifier.VerifyListener() {

            @Override
            public void onVerified(DataVerifier verifier, int resultStatus) {
                int messageId;

                if (resultStatus == 0) {
                    messageId = PackageResource.getInstance().getIdentifier("string",
                            "ggee_loader_verify_correct");
                } else {
                    messageId = PackageResource.getInstance().getIdentifier("string",
                            "ggee_ticket_loader_reinstall_error");
                }
                new android.app.AlertDialog.Builder(getContext()).setMessage(messageId)
                        .setPositiveButton("OK", null).show();
            }
        }, new DataVerifier.ValueProvider() {

            @Override
            public int getTarget() {
                return controller.getVerifyId();
            }
        }).executeEX();
    }

    @Override
    public boolean canLaunch(Context context, int requsetCode, String contentId) {
        boolean shouldLaunch = true;

        // Carrier type 2 with request code 10 bypasses the parent's check: the launcher's purchase
        // state is saved under the controller's content id and true is returned. Every other case
        // defers to super.canLaunch.
        if (NetworkUtil.getCarrierType(context, null) == 2
                && 10 == requsetCode) {
            PaymentHelper helper = new PaymentHelper(context);

            helper.savePurchaseState(controller.getContentId(), launcher.getPurchaseState(context));

        } else {
            shouldLaunch = super.canLaunch(context, requsetCode, contentId);
        }
        return shouldLaunch;
    }

    private Activity getActivity() {
        return this.activity;
    }

    private Intent getActivityIntent() {
        return this.activity.getIntent();
    }

    /**
     * The activity also serves as the context for resources and dialogs, so both getters return
     * null until init has run.
     */
    private Context getContext() {
        return this.activity;
    }
}
