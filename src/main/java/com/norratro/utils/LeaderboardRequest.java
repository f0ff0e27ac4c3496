package com.norratro.utils;

import com.norratro.GgeeSdk;
import com.norratro.LeaderboardId;
import com.norratro.LeaderboardScore;
import com.norratro.utils.android.RuntimeLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Makes the session key of a leaderboard request: the request's parameters and their signature,
 * <pre>user=&lt;uid&gt;&amp;gadget=&lt;key&gt;&amp;category=&lt;id&gt;[&amp;score=&lt;n&gt;]&amp;sig=&lt;hex&gt;</pre>
 * (values URL-encoded), sig being RequestSigner.sign(authKey, "&lt;URL path&gt;?&lt;the parameters before sig&gt;").
 * HttpConnection sends it in the header X-Session-Key. No network here.
 */
public class LeaderboardRequest {

    private String mSessionKey;

    /**
     * @param baseUrl unused: the URL's whole path is signed
     * @return 0 when the request is ready, -1 when an argument is missing or bad
     */
    public int prepareStoreScore(String url, String baseUrl, LeaderboardId cid, LeaderboardScore score,
            String authKey, String gadgetKey) {
        if (score == null) {
            return -1;
        }
        return prepare(url, cid, authKey, gadgetKey, "&score=" + score.getScore());
    }

    /**
     * @param baseUrl unused: the URL's whole path is signed
     * @return 0 when the request is ready, -1 when an argument is missing or bad
     */
    public int prepareGetRanking(String url, String baseUrl, LeaderboardId cid, String authKey, String gadgetKey) {
        return prepare(url, cid, authKey, gadgetKey, "");
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    private int prepare(String url, LeaderboardId cid, String authKey, String gadgetKey, String score) {
        if (cid == null || cid.getId() == null || authKey == null || gadgetKey == null) {
            return -1;
        }
        try {
            String params = "user=" + URLEncoder.encode(GgeeSdk.getInstance().getUid(), "UTF-8")
                    + "&gadget=" + URLEncoder.encode(gadgetKey, "UTF-8")
                    + "&category=" + URLEncoder.encode(cid.getId(), "UTF-8") + score;
            mSessionKey = params + "&sig=" + RequestSigner.sign(authKey, new URL(url).getPath() + "?" + params);
            return 0;
        } catch (MalformedURLException e) {
            RuntimeLog.e("LeaderboardRequest :: " + e);
        } catch (UnsupportedEncodingException e) {
            RuntimeLog.e("LeaderboardRequest :: " + e);
        }
        return -1;
    }
}
