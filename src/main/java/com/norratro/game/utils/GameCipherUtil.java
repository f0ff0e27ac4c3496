package com.norratro.game.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class GameCipherUtil {

    public static byte [] encryptECB(byte []data, byte[] secret_key)
    {
        SecretKeySpec sKey = new SecretKeySpec(secret_key, "AES");
        byte []encData = null;
        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            encData = cipher.doFinal(data);
            return encData;
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            encData = new byte[0];
            return encData;
        }
    }

    public static byte [] decryptECB(byte []encData, byte[] secret_key)
    {
        SecretKeySpec sKey = new SecretKeySpec(secret_key, "AES");
        byte[] decdata = null;
        try {
            if (encData.length == 0)
            {
                decdata = new byte[0];
                return decdata;
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sKey);
            decdata = cipher.doFinal(encData);
            return decdata;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            decdata = new byte[0];
            return decdata;
        }
    }

}
