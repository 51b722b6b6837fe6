/*
 * Encrypts and decrypts text with AES-GCM for storing and passing cookies. encrypt draws a fresh
 * 12-byte IV on each call, so encrypting the same text twice gives different output. decrypt reads
 * that IV back from the first 12 bytes.
 */
package app.cookiesync;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed by the SHA-256 of the device id: the random IV goes in front of the cipher text,
 * the whole in Base64. Text made with another key fails its tag check and throws.
 */
public class CookieCipher {
    private static final int IV_LENGTH = 12;

    public static String encrypt(String key, String text) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
        // The output is the IV followed by the cipher text with its 16-byte tag. A 10-byte text
        // gives 10 + 16 = 26 bytes, 38 with the IV, and 52 Base64 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException, UnsupportedEncodingException {
        // Any key string is hashed to 32 bytes, so the AES key is 256 bits whatever the length of
        // the device id.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
