/*
 * Hashes a byte array with SHA-1 and returns the digest as Base64 text, passing on
 * NoSuchAlgorithmException when no provider offers SHA-1.
 */
package com.zalbetra.tools;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
    public static String toBase64SHA1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data);
        return Base64.encodeToString(md.digest(), Base64.DEFAULT);
    }
}
