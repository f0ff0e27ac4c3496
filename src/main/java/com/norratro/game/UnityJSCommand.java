/*
 * Handles JavaScript bridge commands for the Unity feature in the background. The parent command
 * class gets the first chance at each command. Only commands it leaves unanswered are parsed as
 * JSON and dispatched by their "command" name, either to start a Unity script or to send a
 * tracking event.
 */
package com.norratro.game;

import android.app.Activity;

import com.norratro.game.unity.UnityPlayerManager;
import com.norratro.game.utils.GameLog;
import com.norratro.utils.service.TrackingUtil;

import org.json.JSONObject;

public final class UnityJSCommand extends MediaJSCommand<Object, Void, String> {

	/**
	 * 回して連動用
	 * {"command":"playUnityScript","json":{"property":"{"download_file_name":"2_energy","guid":"51","api_domain":"127.0.0.1","power":1}","unity_script_url":
	 * "http://cdn.example/unity/Page_Group3_4game2.unity3d","includes":"..."}}
	 * 回して連動から帰った時用
	 * {"command":"eventTrack","data":{"token":"EVENT_TOKEN","event_name":"event_name1"}}
	 */
	@Override
	protected String doInBackground(Object... params) {
		GameLog.d("doInBackground");
		String ret = null;
		try {
			ret = super.doInBackground(params);
			// A non-null result from the parent means the command was already handled and is
			// returned as is; an empty command string yields null.
			if (ret == null) {
				if (getCommand().length() == 0) {
					return null;
				}
				
				GameLog.d(getCommand());
				JSONObject object = new JSONObject(getCommand());
				String api = object.getString("command");
				GameLog.d("api = " + api);
				
				if (api.equals("playUnityScript")) {
					JSONObject json = object.getJSONObject("json");
					// "property" is read as a string holding JSON, not as an object, and passed on
					// unparsed; a missing key throws, and the catch below returns null. Both
					// commands here leave the result null.
					String jsonProperty = json.getString("property");
					String unityScriptUrl = json.getString("unity_script_url");
					String includesUrl = json.getString("includes");
					playUnityScript(jsonProperty, unityScriptUrl, includesUrl);
				}
				
				if(api.equals("eventTrack")) {
					JSONObject data = object.getJSONObject("data");
					String token = data.getString("token");
					String event_name = data.getString("event_name");
					trackEventScript(token, event_name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * 回して連動用のjsブリッジ
	 * @param jsonProperty playObjectする時のproperty
	 * @param unityScriptUrl
	 * @param includesUrl
	 * @throws Exception
	 */
	private void playUnityScript(String jsonProperty, String unityScriptUrl, String includesUrl) throws Exception {
		// The callback message is built from an OK result before the script starts, and is handed
		// to the manager with the property, the script URL and the includes URL.
		UnityPlayerManager.getInstance().startUnityScript(getCallbackMsg(getResult(Activity.RESULT_OK)), jsonProperty, unityScriptUrl, includesUrl);
		GameLog.d("playUnityScript");
	}

	private void trackEventScript(String token, String other){
		// Only the token is sent, under the "adjust" key; the event name is just logged.
		TrackingUtil.trackUserEventWithValue("adjust", token);
		GameLog.d("trackEventScript token = " + token + ",other" + other);
	}
}
