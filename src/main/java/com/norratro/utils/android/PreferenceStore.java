package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.norratro.game.utils.GameCipherUtil;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * String values kept in a preferences file, encrypted (AES) with a key made from the caller's
 * private key.
 */
public final class PreferenceStore {

    public static void save(Context context, String key, String value, String privateKey, String prefName) {
        try {
            byte[] data = GameCipherUtil.encryptECB((value == null ? "" : value).getBytes("UTF-8"), secretKey(privateKey));
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            prefs.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            RuntimeLog.e("PreferenceStore save error", e);
        }
    }

    /**
     * @return the value saved under key, or "" when there is none or it cannot be read
     */
    public static String load(Context context, String key, String privateKey, String prefName) {
        try {
            String stored = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null);
            if (stored != null) {
                return new String(GameCipherUtil.decryptECB(Base64.decode(stored, Base64.NO_WRAP), secretKey(privateKey)), "UTF-8");
            }
        } catch (Exception e) {
            RuntimeLog.e("PreferenceStore load error", e);
        }
        return "";
    }

    private static byte[] secretKey(String privateKey) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(privateKey.getBytes("UTF-8")), 16);
    }
}
