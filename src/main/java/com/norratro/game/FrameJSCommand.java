/*
 * Script command task: the base JacketJSCommand handles each command first, and only when it
 * returns null is an "updateProperties" command handled here, passing its "data" object as a
 * string to FrameActivity.
 */
package com.norratro.game;

import com.norratro.sns.JacketJSCommand;

import org.json.JSONObject;

public class FrameJSCommand<Params, Progress, Result> extends JacketJSCommand<Object, Void, String> {

	@Override
	protected String doInBackground(Object... params) {
		String result = null;

		try {
			// Jacketを優先する
			result = super.doInBackground(params);
			if (result == null && getCommand().length() != 0) {
				// 自分で実装する
				JSONObject json = new JSONObject(getCommand());
				if (json.getString("command").equals("updateProperties")) {
					// params[4] must be the activity, and other types are ignored; any error,
					// including fewer than five params, is printed and null is returned.
					updateProperties(params[4], json.getJSONObject("data").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void updateProperties(Object act, String json) {
		if (act instanceof FrameActivity) {
			FrameActivity activity = (FrameActivity)act;
			activity.updateProperties(json);
		}
	}
}
