/*
 * The terminal admin password: a length check for a new password, a random salt, a salted
 * PBKDF2-HMAC-SHA256 hash and a constant-time comparison. The password itself is never stored.
 */
package com.pax.demo.municipal;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class AdminPassword {
    private static final int ITERATIONS = 120_000;

    private AdminPassword() {}

    /** At least 10 characters, as the enrolment and change forms ask. */
    public static void validate(char[] password) {
        if (password == null || password.length < 10) {
            throw new IllegalArgumentException("رمز مدیریت باید حداقل ۱۰ نویسه باشد");
        }
    }

    public static byte[] salt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    public static byte[] derive(char[] password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    public static boolean verify(char[] password, byte[] salt, byte[] hash) throws Exception {
        byte[] derived = derive(password, salt);
        try {
            return MessageDigest.isEqual(derived, hash);
        } finally {
            Arrays.fill(derived, (byte) 0);
        }
    }
}
