/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using a fixed
 * initialization vector and a key made from the given string, with Base64 text lacking padding and
 * line breaks. getSecureHash packs email, password and the current time into JSON and encrypts it,
 * so decodeValue with the same key turns its result back into that JSON.
 */
package cz.quatano.android.dtest.tools;

import android.util.Base64;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class SecureUtils {
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    public static String getSecureHash(String email, String pass) throws Exception {
        JSONObject object = new JSONObject();
        object.put("email", email);
        object.put("password", pass);
        // The millisecond timestamp makes each call give different output for the same
        // credentials.
        object.put("timestamp", new Date().getTime());
        return SecureUtils.encode("YOUR_DES_KEY", object.toString());
    }

    public static String encode(final String secretKey, final String data) throws Exception {
        return encode(secretKey, data.getBytes());
    }

    public static String encode(final String secretKey, final byte[] data) throws Exception {
        try {
            // DESKeySpec takes the first 8 bytes of the key string and throws for fewer; any such
            // failure is rethrown wrapped in a plain Exception.
            final DESKeySpec dks = new DESKeySpec(secretKey.getBytes());
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            final SecretKey secret = skf.generateSecret(dks);
            final Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec("12345678".getBytes()));
            // PKCS5 pads to whole 8-byte blocks and NO_PADDING drops the trailing '=': 10 input
            // bytes become 16 bytes of ciphertext and 22 Base64 characters instead of 24.
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    public static byte[] decode(final String aKey, final byte[] data) throws Exception {
        try {
            final DESKeySpec dks = new DESKeySpec(aKey.getBytes());
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            final SecretKey secret = skf.generateSecret(dks);
            final Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec("12345678".getBytes()));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    public static String decodeValue(String key, String data) {
        String result = "";
        try {
            // Any failure, from bad Base64 to a wrong key, leaves the empty string, so callers
            // cannot tell it apart from an empty plaintext.
            byte[] decode = SecureUtils.decode(key, Base64.decode(data, Base64.NO_PADDING | Base64.NO_WRAP));
            result = new String(decode);
        } catch (Exception ignored) {
        }
        return result;
    }
}
