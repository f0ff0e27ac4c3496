/*
 * Receives commands from WebView JavaScript and forwards them to the UnityPlayerManager singleton.
 * Each call carries a JSON array whose second element is a JSON string with a "command" name and a
 * "data" object.
 */
package com.norratro.game.unity;

import android.webkit.JavascriptInterface;

import com.norratro.game.utils.GameLog;
import com.norratro.utils.noProguardInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityScriptJavascriptInterface implements noProguardInterface{
    @JavascriptInterface
    public void _command(String msg) {
        try {
            JSONArray array = new JSONArray(msg);
            String message = array.getString(1);
            // An empty message is ignored, but a missing second element throws and is reported
            // through errorJs.
            if((message==null)||(message.length()==0)) return;
            JSONObject object = new JSONObject(message);
            String api = object.getString("command");
            GameLog.d("api:"+api);
            // Required for every command, including quit, so a message without "data" ends in
            // errorJs.
            JSONObject dataObject = object.getJSONObject("data");
            if(api.equals("defineUnity")) {
                UnityPlayerManager.getInstance().define(
                        dataObject.getString("key"),
                        dataObject.getString("property"),
                        dataObject.getString("anim_url"));
            } else if(api.equals("fetchUnity")) {
                UnityPlayerManager.getInstance().fetch(
                        dataObject.getString("key"));
            } else if(api.equals("playUnity")) {
                UnityPlayerManager.getInstance().play(
                        dataObject.getString("key"));
            } else if(api.equals("loadGameViewUrl")) {
                // Without a url this behaves exactly like loadGameViewTop.
                if(dataObject.has("url")) {
                    UnityPlayerManager.getInstance().loadGameViewUrl(
                            dataObject.getString("url"));
                } else {
                    UnityPlayerManager.getInstance().loadGameViewTop();
                }
                
            } else if(api.equals("loadGameViewTop")) {
                UnityPlayerManager.getInstance().loadGameViewTop();
            } else if(api.equals("quit")) {
                // Stops without asking for the result handoff.
                UnityPlayerManager.getInstance().stopUnity(false);
            }
        } catch (Exception e) {
            GameLog.e("exec error",e);
            // Any malformed message or missing field is reported to the script as the "jsonError"
            // key.
            UnityPlayerManager.getInstance().errorJs();
        }
    }
}
