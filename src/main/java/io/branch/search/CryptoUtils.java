package io.branch.search;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for helping with generation of secure tokens and data.
 */
public class CryptoUtils {

    /**
     * Generate a secure random string of specified length.
     *
     * @param length Length of string.
     * @return Random alphanumeric string.
     */
    public static String generateRandomString(int length) {
        // 62 symbols. SecureRandom.nextInt(62) picks each one uniformly.
        String allLetters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(allLetters.charAt(random.nextInt(allLetters.length())));
        }
        return builder.toString();
    }

    /**
     * Create the cipher for encrypting or decrypting AES data.
     */
    public static Cipher createCipher(int mode, String ivHex, String keyHex) throws GeneralSecurityException, UnsupportedEncodingException {

        // The UTF-8 bytes of the strings are used directly. AES needs a 16-byte IV and a 16, 24 or
        // 32-byte key, or init throws.
        IvParameterSpec iv = new IvParameterSpec(ivHex.getBytes("utf-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(keyHex.getBytes("utf-8"), "AES");

        // PKCS5 padding rounds ciphertext up to the next 16-byte multiple. For example, 20 bytes
        // becomes 32, and 16 bytes becomes 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, skeySpec, iv);
        return cipher;
    }


    /**
     * Decrypt data symmetrically with a specific key and initialization vector.
     * @param data       Data to decrypt.
     * @param ivHex      Initialization vector.
     * @param keyHex     Symmetric key string.
     * @return Decrypted data.
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public static byte[] decrypt(byte[] data, String ivHex, String keyHex) throws GeneralSecurityException, UnsupportedEncodingException {

        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, ivHex, keyHex);
        // A wrong key, IV or corrupted input usually fails here with a padding exception.
        byte[] out = cipher.doFinal(data);
        return out;
    }

    /**
     * Encrypt data symmetrically with a specific key and initialization vector.
     * @param data       Data to encrypt.
     * @param ivHex      Initialization vector.
     * @param keyHex     Symmetric key string.
     * @return Encrypted data.
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public static byte[] encrypt(byte[] data, String ivHex, String keyHex) throws GeneralSecurityException, UnsupportedEncodingException {

        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, ivHex, keyHex);
        byte[] out = cipher.doFinal(data);
        return out;
    }

    /**
     * Being an IOException, this passes through I/O paths. getMessage returns only the stored
     * text.
     */
    public static class CryptoException extends IOException {
        public final String message;

        public CryptoException(String e) {
            this.message = e;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
    }
}
