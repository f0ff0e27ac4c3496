package com.norratro.utils;

import android.content.Context;

import com.norratro.GgeeSdk;
import com.norratro.game.utils.GameUtils;
import com.norratro.utils.android.RuntimeLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the requests to the service's API. Each user signs with a key derived from the app key,
 * which the server, knowing the app key, derives the same way.
 */
public final class RequestSigner {

    /**
     * @param context unused: the user is the SDK's
     * @param appKey the app key
     * @return the user's signing key: HMAC-SHA256 of the user's id under the app key, in hex; null
     *         when it can't be made (no app key)
     */
    public static String createAuthKey(Context context, String appKey) {
        return sign(appKey, GgeeSdk.getInstance().getUid());
    }

    /**
     * @return HMAC-SHA256 of data under key, in hex; null when it can't be made
     */
    public static String sign(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return GameUtils.toHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            RuntimeLog.e("RequestSigner :: " + e);
            return null;
        }
    }
}
