/*
 * Computes a keyed signature over request parameters. The same secret and the same parameter list,
 * in the same order, always give the same 64-character hex string.
 */
package com.opera.ognsdk.util;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class AuthUtil {

    /**
     * HMAC-SHA256 keyed by the app secret over the parameters form-encoded in UTF-8, as lower-case
     * hex.
     */
    public static String createAuthString(String secret, List<NameValuePair> params) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // URLEncodedUtils.format joins the pairs as name=value with & in list order, so
            // reordering the parameters changes the signature.
            byte[] digest = mac.doFinal(URLEncodedUtils.format(params, "utf-8").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x gives two digits per byte and prints negative bytes unsigned, so 10 gives
                // 0a and -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a null secret, is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
