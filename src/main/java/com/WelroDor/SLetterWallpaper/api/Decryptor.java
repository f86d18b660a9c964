package com.WelroDor.SLetterWallpaper.api;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the config server's payload: lowercase hex of AES/CBC/PKCS5Padding blocks under the
 * key and IV held here. Bad input throws.
 */
public class Decryptor {

    private static final byte[] KEY = "k3y-Spl4sh-C0nf1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "iv-Spl4sh-C0nf1g".getBytes(StandardCharsets.US_ASCII);

    public byte[] decrypt(String hex) throws Exception {
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(encrypted);
    }
}
