/*
 * Encrypts and decrypts strings with AES in CBC mode, using the SHA-256 hash of any passphrase
 * string as the key. The encrypted form is a random 16-byte IV followed by the ciphertext,
 * Base64-encoded, and decryption splits that same layout apart. Both methods log failures through
 * LogManager and return null instead of throwing.
 */
package com.velmeren.isskit.Helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptographyManager {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private CryptographyManager() { }

    private static SecretKeySpec keyFromString(String key) throws Exception {
        // SHA-256 always yields 32 bytes, which selects AES-256 whatever the passphrase length.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String aes256EncryptToBase64(String plainText, String key) {
        try {
            // A fresh IV for each call makes two encryptions of the same text differ; it is
            // prepended so decryption can recover it.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFromString(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // A 5-byte text pads to one 16-byte block, so this array holds 32 bytes before Base64.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            LogManager.log(e, "AES encryption failed");
            return null;
        }
    }

    public static String aes256DecryptFromBase64(String base64Text, String key) {
        if (base64Text == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(base64Text, Base64.DEFAULT);
            // Input no longer than the IV holds no ciphertext block and returns null; a wrong key
            // typically fails in doFinal and also ends as null.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyFromString(key), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogManager.log(e, "AES decryption failed");
            return null;
        }
    }
}
