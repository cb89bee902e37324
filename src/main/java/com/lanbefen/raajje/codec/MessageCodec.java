package com.lanbefen.raajje.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of the offline recharge SMS that the SMS gateway reads: the text is encrypted with
 * AES (CBC, PKCS5 padding) under the key and IV the gateway shares, then written as Base64 so that
 * it survives an SMS and URL encoding.
 */
public class MessageCodec {

    private static final byte[] KEY = "raajje-sms-gate1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "raajje-sms-iv-01".getBytes(StandardCharsets.UTF_8);

    /** AES-encrypts the text and returns the cipher bytes as lower-case hex. */
    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : encrypted) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Base64 of the text's UTF-8 bytes, on one line. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
