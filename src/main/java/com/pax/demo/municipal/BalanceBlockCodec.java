/*
 * Stores a non-negative big-endian long balance in bytes 0–7 of a 16-byte block and leaves bytes
 * 8–15 as they were; each public method first rejects null or wrong-length blocks.
 */
package com.pax.demo.municipal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Reads and writes a big-endian balance in the first 8 bytes of a 16-byte card block. */
public final class BalanceBlockCodec {
    private BalanceBlockCodec() {}

    private static void check(byte[] block) {
        if (block == null || block.length != 16) throw new IllegalArgumentException("Balance block must be exactly 16 bytes");
    }

    public static byte[] withBalance(byte[] original, long balance) {
        check(original);
        if (balance < 0) throw new IllegalArgumentException("Negative balance");
        // Writes into a clone so the caller's array is unchanged; a balance of 256 gives bytes 0–7
        // of 00 00 00 00 00 00 01 00.
        byte[] updated = original.clone();
        ByteBuffer.wrap(updated, 0, 8).order(ByteOrder.BIG_ENDIAN).putLong(balance);
        return updated;
    }

    public static long balance(byte[] block) {
        check(block);
        return ByteBuffer.wrap(block, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    public static boolean verified(byte[] before, byte[] after, long expected) {
        check(before);
        check(after);
        // Fails if the trailing eight bytes differ, so a write that disturbed bytes 8–15 is caught
        // even when the balance matches.
        return expected >= 0 && balance(after) == expected
                && Arrays.equals(Arrays.copyOfRange(before, 8, 16), Arrays.copyOfRange(after, 8, 16));
    }
}
