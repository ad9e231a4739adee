package com.cybetra.homesdk.accountManager.auth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The X-DEVICE-AUTH header of a device's client-token request (Polaris). */
public class AuthTokenGeneration {

    /** Seconds since the epoch, as sent in REQUEST-TIMESTAMP. */
    public static String getCurrentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** "apikey:signature", the signature an HMAC-SHA256 of apikey + timestamp under the secret. */
    public static String getAuthData(String timestamp, String apikey, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((apikey + timestamp).getBytes(StandardCharsets.UTF_8));
            return apikey + ":" + Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
