/*
 * Encrypts and decrypts raw byte arrays with AES in ECB mode with PKCS5 padding. The caller's key
 * bytes are used directly as the AES key, and decrypt reverses encrypt when given the same key.
 * Both methods catch every checked crypto failure and return null instead of throwing.
 */
package com.netease.gamebox.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The key must be 16, 24 or 32 bytes, because other lengths fail in init and yield null. PKCS5
     * always adds padding up to the next multiple of 16, so a 20-byte message becomes 32 bytes and
     * a 16-byte one also becomes 32.
     */
    public static byte[] encrypt(byte[] message, byte[] key) {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        byte[] result = null;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            result = cipher.doFinal(message);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            result = null;
        }
        return result;
    }

    public static byte[] decrypt(byte[] message, byte[] key) {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        byte[] result = null;
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // A wrong key or truncated ciphertext usually fails the padding or block-size check
            // here, so the caller gets null rather than an exception.
            result = cipher.doFinal(message);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            result = null;
        }
        return result;
    }

}
