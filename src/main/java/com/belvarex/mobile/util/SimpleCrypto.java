package com.belvarex.mobile.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts under a key derived from a seed string: the key is the first 16
 * bytes of the SHA-256 of the seed (UTF-8), the cipher AES/ECB/PKCS5Padding. The same seed and
 * text always give the same bytes.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(String seed, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(seed));
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String decrypt(String seed, byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(seed));
        return new String(cipher.doFinal(encrypted), "UTF-8");
    }

    private static SecretKeySpec getKey(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
