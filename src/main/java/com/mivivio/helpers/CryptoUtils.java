package com.mivivio.helpers;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the stored security tokens and of the ticket barcode.
 */
public class CryptoUtils {
    private static final String TAG = CryptoUtils.class.getSimpleName();
    private static final String AES = "AES";
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";
    private static final int BLOCK_SIZE = 16;

    /**
     * @param key - key material (e.g. the day of year), hashed to an AES-128 key
     * @param data - bytes to encrypt
     * @return base64 of a random IV followed by the encrypted data, null on failure
     */
    public static String encryptBytesToBase64(Context context, byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[BLOCK_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, hashKey(key), iv).doFinal(data);
            byte[] result = Arrays.copyOf(iv, BLOCK_SIZE + encrypted.length);
            System.arraycopy(encrypted, 0, result, BLOCK_SIZE, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            MyLog.e(TAG, "encryptBytesToBase64: " + e);
            return null;
        }
    }

    /**
     * @param key - the key material given to {@link #encryptBytesToBase64}
     * @param base64 - its result
     * @return the decrypted bytes, empty when they can't be decrypted
     */
    public static byte[] decryptBase64(Context context, byte[] key, String base64) {
        try {
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            return getCipher(Cipher.DECRYPT_MODE, hashKey(key), Arrays.copyOf(data, BLOCK_SIZE))
                    .doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
        } catch (GeneralSecurityException e) {
            MyLog.e(TAG, "decryptBase64: " + e);
            return new byte[0];
        }
    }

    /**
     * @param key - AES-128 key
     * @param iv - initialization vector
     * @param data - bytes to encrypt
     * @return base64 of the AES/CBC/PKCS5Padding encrypted data, null on failure
     */
    public static String encryptAES128BytesToBase64(Context context, byte[] key, byte[] iv, byte[] data) {
        try {
            return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            MyLog.e(TAG, "encryptAES128BytesToBase64: " + e);
            return null;
        }
    }

    private static byte[] hashKey(byte[] key) throws GeneralSecurityException {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), BLOCK_SIZE);
    }

    private static Cipher getCipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(mode, new SecretKeySpec(key, AES), new IvParameterSpec(iv));
        return cipher;
    }
}
