/*
 * sha256Base64 returns the SHA-256 digest of a string as unpadded URL-safe Base64, which is 43
 * characters for the 32 digest bytes, or null if the digest is unavailable. sha256OrSanitize
 * instead falls back to the input with each non-alphanumeric character replaced by an underscore,
 * e.g. a-b.c becomes a_b_c.
 */
package com.elvovia.ad.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashes {
    private static final String TAG = "com.elvovia.ad.a.r";

    public static String sha256Base64(String message) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch(NoSuchAlgorithmException nse) {
            return null;
        } catch (IllegalArgumentException iae) {
            return null;
        }
        digest.update(message.getBytes());
        // url-safe, without line wraps and padding ('=')
        return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String sha256OrSanitize(String text) {
        String hashed = sha256Base64(text);
        if (hashed == null) {
            // sanitize the string when hashing is unavailable.
            hashed = text.replaceAll("[^a-zA-Z0-9]", "_");
        }
        return hashed;
    }
}
