package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PaymentHelper;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The menu of a game of the service: layout ggee_ticket, a bar with the game's title, Start
 * (startGameAbstract) and Update (updateGameDataAbstract), and the game's page (the game page of
 * its game id) in a JacketView. The page calls vividruntime._command('[callback, commandJson]') as
 * the game page does: the JacketJSCommand commands, and {"command":name,...} with name one of
 * openUrl (url), launchGame (url), launchAvatarPlatform, openPurchaseView (payment_id, app_id,
 * product_id), initGameData, updateGameData, verifyGameData, finish and resume, each run on the UI
 * thread by the hook of that name. A command's optional "arguments" (an array of "k=v" strings)
 * is what getArguments gives while its hook runs.
 */
public abstract class SnsGameMenu {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Activity mMenuActivity;
	private JacketView mPage;
	private String mGameId;
	private String mGameInfo;
	private int mRequestCode;
	private boolean mMenuSkipped;
	private String[] mArguments;

	/**
	 * Keeps the game and shows its menu in activity once the caller's setup is done, unless the
	 * game is in-app or skipMenu is called first. gameInfo is JSON with the game's "title".
	 * contentId, dataContentId, skipRpch and clearImage are the caller's; the menu does not use them.
	 */
	protected void setup(Activity activity, String gameId, String contentId, String gameInfo,
			String dataContentId, boolean skipRpch, int clearImage, boolean isInApp) {
		mMenuActivity = activity;
		mGameId = gameId;
		mGameInfo = gameInfo;
		mMenuSkipped = isInApp;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mMenuSkipped) {
					showMenu();
				}
			}
		});
	}

	/**
	 * @param requestCode the code canLaunch is asked with
	 */
	protected void setRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}

	protected void skipMenu() {
		mMenuSkipped = true;
	}

	/**
	 * Starts as Start does, without the menu.
	 */
	protected void startDirect() {
		startGameAbstract();
	}

	/**
	 * Launches the game (resumeGameAbstract) when canLaunch allows it, else shows
	 * ggee_ticket_avilable_error.
	 */
	public void startGame(Activity activity, String contentId) {
		if (canLaunch(activity, mRequestCode, contentId)) {
			resumeGameAbstract();
		} else {
			DialogUtil.drawFinishDlg(null, activity, activity.getString(
					PackageResource.getInstance().getIdentifier("string", "ggee_ticket_avilable_error")), false, null);
		}
	}

	/**
	 * @return the "k=v" arguments of the page command being run, or null
	 */
	protected String[] getArguments() {
		return mArguments;
	}

	protected void clearArguments() {
		mArguments = null;
	}

	/**
	 * @return true when the content has been bought (PaymentHelper)
	 */
	public boolean canLaunch(Context context, int requestCode, String contentId) {
		return new PaymentHelper(context).loadPurchaseState(contentId) == PaymentHelper.PURCHASED;
	}

	public abstract void startGameAbstract();

	public abstract void finishAbstract();

	public abstract void resumeGameAbstract();

	public abstract void openUrlAbstract(String url);

	public abstract void launchGameAbstract(String url);

	public abstract void launchAvatarPlatformAbstract();

	public abstract void openPurchaseViewAbstract(String paymentId, String appId, String productId);

	public abstract void initGameDataAbstract();

	public abstract void updateGameDataAbstract();

	public abstract void verifyGameDataAbstract();

	private void showMenu() {
		PackageResource res = PackageResource.getInstance();
		mMenuActivity.setContentView(res.getIdentifier("layout", "ggee_ticket"));
		try {
			((TextView) mMenuActivity.findViewById(res.getIdentifier("id", "ggee_ticket_title")))
					.setText(new JSONObject(mGameInfo).optString("title"));
		} catch (Exception e) {
			RuntimeLog.e("game info " + mGameInfo, e);
		}
		mMenuActivity.findViewById(res.getIdentifier("id", "ggee_ticket_start_button")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startGameAbstract();
					}
				});
		mMenuActivity.findViewById(res.getIdentifier("id", "ggee_ticket_update_button")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						updateGameDataAbstract();
					}
				});
		mPage = (JacketView) mMenuActivity.findViewById(res.getIdentifier("id", "ggee_ticket_webview"));
		mPage.setJSCommandInterface(new JSCommandInterface() {
			public JacketJSCommand makeJSCommand() {
				return new MenuJSCommand();
			}
		});
		mPage.setActivity(mMenuActivity);
		mPage.addCommandBridge();
		mPage.loadUrl(RegionManager.getInstance().getSocialGame(1) + mGameId);
	}

	private void runCommand(JSONObject json) throws Exception {
		String command = json.getString("command");
		JSONArray arguments = json.optJSONArray("arguments");
		mArguments = null;
		if (arguments != null) {
			mArguments = new String[arguments.length()];
			for (int i = 0; i < mArguments.length; i++) {
				mArguments[i] = arguments.getString(i);
			}
		}
		if (command.equals("openUrl")) {
			openUrlAbstract(json.getString("url"));
		} else if (command.equals("launchGame")) {
			launchGameAbstract(json.getString("url"));
		} else if (command.equals("launchAvatarPlatform")) {
			launchAvatarPlatformAbstract();
		} else if (command.equals("openPurchaseView")) {
			openPurchaseViewAbstract(json.getString("payment_id"), json.getString("app_id"), json.getString("product_id"));
		} else if (command.equals("initGameData")) {
			initGameDataAbstract();
		} else if (command.equals("updateGameData")) {
			updateGameDataAbstract();
		} else if (command.equals("verifyGameData")) {
			verifyGameDataAbstract();
		} else if (command.equals("finish")) {
			finishAbstract();
		} else if (command.equals("resume")) {
			resumeGameAbstract();
		}
	}

	/**
	 * The JacketJSCommand commands first; a {"command":...} one then runs on the UI thread. The
	 * menu's commands give the page no result.
	 */
	private class MenuJSCommand extends JacketJSCommand<Object, Void, String> {
		@Override
		protected String doInBackground(Object... params) {
			String result = super.doInBackground(params);
			if (result == null && getCommand().length() != 0) {
				mHandler.post(new Runnable() {
					public void run() {
						try {
							runCommand(new JSONObject(getCommand()));
						} catch (Exception e) {
							RuntimeLog.e("menu command " + getCommand(), e);
						}
					}
				});
			}
			return result;
		}
	}
}
