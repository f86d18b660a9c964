/*
 * Wraps one private SharedPreferences file so that each string value is stored as Base64 of a
 * random 16-byte IV followed by AES/CBC ciphertext, keyed by the SHA-256 of the secret. put
 * encrypts and writes with apply, and get reads the value back and decrypts it. Both go through
 * storedKey, so reading needs the same secret and encryptKeys flag that writing used. Cipher and
 * digest failures surface as IllegalStateException.
 */
package com.WelroDor.SLetterWallpaper.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are AES-encrypted with a key derived from the given secret.
 * When encryptKeys is true the key names are stored as salted SHA-256 hashes, so the file shows
 * neither names nor values in plain text.
 */
public class EncryptedPrefs {

    private final SharedPreferences prefs;
    private final String secret;
    private final boolean encryptKeys;

    public EncryptedPrefs(Context context, String name, String secret, boolean encryptKeys) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.secret = secret;
        this.encryptKeys = encryptKeys;
    }

    public void put(String key, String value) {
        try {
            // A fresh IV for each put makes equal values store as different strings.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Bytes 0 to 15 hold the IV and the rest holds the ciphertext; get splits the stored
            // bytes at 16.
            byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            prefs.edit().putString(storedKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when nothing is stored under key. */
    public String get(String key) {
        String stored = prefs.getString(storedKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            // Decrypts from offset 16 for the length minus 16; a wrong secret typically fails the
            // padding check and becomes IllegalStateException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, 16)).doFinal(bytes, 16, bytes.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String storedKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            // Hashing "secret:key" gives 32 bytes, so each hashed name is 44 Base64 characters;
            // for example, key data under secret S is stored as Base64 of SHA-256 of "S:data".
            return Base64.encodeToString(sha256(secret + ":" + key), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // SHA-256 of the secret yields 32 bytes, which makes an AES-256 key.
        cipher.init(mode, new SecretKeySpec(sha256(secret), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] sha256(String s) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }
}
