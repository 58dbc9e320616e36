/*
 * Keeps one login session, a JSON string, encrypted in a private SharedPreferences file and reads
 * it back. saveSession encrypts and then writes under a single key, loadSession reads and
 * decrypts, and clearSession removes the key. encrypt and decrypt must stay symmetric: both build
 * the key from the same fixed passphrase, use the device's Settings.Secure ANDROID_ID as salt with
 * 20 iterations, and agree on UTF-8 and Base64. getEmail and getPassword take the decrypted JSON
 * from loadSession and return an empty string when it is null, empty or unparsable.
 */
package com.zalvitro.androidreader.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    /**
     * The preferences file name and key are shared by saveSession, loadSession and clearSession,
     * so changing either orphans any session already stored.
     */
    private static String preferencesName = "sessionDataPreferences";
    private static String sessionDataKey = "sessionData";
    /**
     * The key is derived from this passphrase on every call, so data saved with one value cannot
     * be read back after it changes.
     */
    private static final char[] passphrase = "PASSPHRASE_PLACEHOLDER".toCharArray();
    Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Saves a json string representing a user's email and password to SharedPreferences
     */
    public void saveSession(String sessionJson) {

        String sessionJsonEncrypted;
        // If encryption fails, nothing is written and any previously saved session stays as it
        // was.
        try {
            sessionJsonEncrypted = encrypt(sessionJson);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(sessionDataKey, sessionJsonEncrypted);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadSession right after sees the new value.
        editor.apply();
    }

    public void clearSession() {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(sessionDataKey);
        editor.apply();
    }

    /**
     * Loads a json string representing a user's email and password from SharedPreferences
     */
    public String loadSession() {
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A null default lets the code tell "nothing saved" apart from a stored value.
        String sessionJson = preferences.getString(sessionDataKey, null);

        if (sessionJson != null) {
            try {
                sessionJson = decrypt(sessionJson);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | UnsupportedEncodingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                // Stored data that cannot be decrypted is treated as no session
                sessionJson = null;
            }
        }

        return sessionJson;
    }

    /**
     * Gets the email from a given json string containing email and password
     */
    public String getEmail(String sessionJson) {
        return extractJsonField(sessionJson, "email");
    }

    /**
     * Gets the password from a given json string containing email and password
     */
    public String getPassword(String sessionJson) {
        return extractJsonField(sessionJson, "password");
    }

    /**
     * optString yields an empty string when the field is absent and converts non-string values to
     * text. For example, {"email":"a@b"} with "password" gives "".
     */
    private String extractJsonField(String sessionJson, String fieldName) {
        String fieldValue = "";
        JSONObject sessionObject;

        try {
            // This check covers both null and "", so a missing session returns "" without
            // attempting a parse.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(sessionJson)) {
                sessionObject = new JSONObject(sessionJson);
                fieldValue = sessionObject.optString(fieldName);
            }
        } catch(JSONException e) {
        }

        return fieldValue;
    }

    private String encrypt(String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] plaintext = plainText.getBytes("utf-8");
        // Using the device ID as salt ties the ciphertext to this device. A value copied
        // elsewhere, or read after the ID changes, fails in decrypt, and loadSession then reports
        // no session.
        String salt = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passphrase));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt.getBytes("utf-8"), 20));
        // NO_WRAP keeps the Base64 text on a single line for storage. decrypt's DEFAULT decoding
        // accepts it.
        return new String(Base64.encode(pbeCipher.doFinal(plaintext), Base64.NO_WRAP), "utf-8");
    }

    private String decrypt(String base64Encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] raw = Base64.decode(base64Encrypted, Base64.DEFAULT);
        String salt = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passphrase));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt.getBytes("utf-8"), 20));
        // The bytes are read as UTF-8 to mirror the getBytes("utf-8") in encrypt.
        return new String(pbeCipher.doFinal(raw), "utf-8");
    }
}
