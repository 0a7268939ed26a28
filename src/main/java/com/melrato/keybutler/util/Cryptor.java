/*
 * Provides SHA-256 hashing and two AES helpers that exchange text as Base64 with no line breaks.
 * Both AES methods first pass the key through selfKey, which brings it to 16, 24 or 32 characters,
 * and then build the key from its bytes. A round trip therefore needs the same key string for
 * encryptByAES and decryptByAES.
 */
package com.melrato.keybutler.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import nfc.api.general_fun.LogException;

public class Cryptor {

    public static byte[] hashBySHA256(byte[] data) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            new LogException(e);
            // If SHA-256 is unavailable, the error is logged and then thrown as an unchecked
            // exception, so this method never returns null.
            throw new RuntimeException();
        }

        md.update(data);
        return md.digest();
    }

    public static String encryptByAES(String key, String inputData) {
        // selfKey runs outside the try, so a null key throws instead of returning null.
        key = selfKey(key);
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        String result = null;
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            result = Base64.encodeToString(cipher.doFinal(inputData.getBytes()),Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher or encoding failure is logged, and the method then returns null.
            new LogException(e);
        }

        return result;
    }

    public static String decryptByAES(String key, String inputData) {
        key = selfKey(key);
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        String result = null;
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            result = new String(cipher.doFinal(Base64.decode(inputData,Base64.NO_WRAP)));
        } catch (Exception e) {
            new LogException(e);
        }

        return result;
    }

    /**
     * Pads the key up to the next size of 16, 24 or 32 with the digit of each missing index modulo
     * 10, or keeps the first 32 characters; "abc" becomes "abc3456789012345".
     */
    private static String selfKey(String key) {
        int length = key.length();

        if(length < 16) {
            for(int i = length; i < 16; i++) {
                key += i % 10;
            }
        } else if(length < 24) {
            for(int i = length; i < 24; i++) {
                key += i % 10;
            }
        } else if(length < 32) {
            for(int i = length; i < 32; i++) {
                key += i % 10;
            }
        } else {
            key = key.substring(0, 32);
        }

        return key;
    }
}
