/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, using the given raw
 * bytes as the key. A cipher failure, such as a key of the wrong length, is returned as an empty
 * array rather than thrown, so callers cannot tell a failure from empty output.
 */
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
        // SecretKeySpec is built outside the try, so a null or empty key throws
        // IllegalArgumentException to the caller instead of giving an empty array.
        SecretKeySpec sKey = new SecretKeySpec(secret_key, "AES");
        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sKey);
            return cipher.doFinal(data);
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return new byte[0];
        }
    }

    public static byte [] decryptECB(byte []encData, byte[] secret_key)
    {
        SecretKeySpec sKey = new SecretKeySpec(secret_key, "AES");
        try {
            // Empty input returns an empty array without running the cipher.
            if (encData.length == 0)
            {
                return new byte[0];
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sKey);
            // A wrong key or damaged data usually fails the padding check with
            // BadPaddingException, which also becomes an empty array.
            return cipher.doFinal(encData);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return new byte[0];
        }
    }

}
