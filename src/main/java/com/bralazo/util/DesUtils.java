/*
 * Encrypts a string with DES, using a key taken from a string and a fixed IV, and returns the
 * ciphertext as Base64 text. Each call builds its own Cipher, so calls share only the IV array.
 */
package com.bralazo.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES方式加密
 */

public class DesUtils {

    /**
     * Eight-byte IV, the DES block size, reused by every call, so the same text and key always
     * give the same output.
     */
    private static byte[] iv = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

    /**
     * Des加密, 结果为Base64编码
     *
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static String encryptDes(String plainText, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ips = new IvParameterSpec(iv);
        // Key bytes, like the plain-text bytes below, come from the platform default charset.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ips);
        byte[] encryptedData = cipher.doFinal(plainText.getBytes());
        // NO_PADDING drops the trailing '=' characters, so 16 cipher bytes give 22 characters
        // instead of 24. Because NO_WRAP is not set, long output also contains line breaks.
        return Base64.encodeToString(encryptedData, Base64.NO_PADDING);
    }
}
