/*
 * Drives the PAX terminal hardware for one card-present step each: waiting until the magnetic
 * reader reports a swipe, or asking the internal PIN pad for a PIN block. Both methods get the
 * hardware layer from DemoApp and check the caller's SessionCheck and the thread's interrupt flag
 * before and during the hardware work. Both turn a missing native driver (LinkageError) into an
 * IllegalStateException. Neither hands card or PIN data back; each returns normally only on
 * success and otherwise throws, resetting, closing or zeroing what it used in finally blocks.
 */
package com.pax.demo.municipal;

import android.os.SystemClock;

import com.pax.dal.IDAL;
import com.pax.dal.IMag;
import com.pax.dal.IPed;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.demo.base.DemoApp;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

public final class PaxBankCardReader {
    /**
     * Callback checked between hardware steps; returning false aborts the current wait with a
     * CancellationException.
     */
    public interface SessionCheck { boolean active(); }
    private PaxBankCardReader() {}

    /**
     * Polls the reader every 100 ms until a swipe is seen or timeoutMs elapses, e.g. 30000 gives
     * about 300 polls, each preceded by a cancellation check. The deadline uses elapsedRealtime,
     * so wall-clock changes neither stretch nor cut it.
     */
    public static void waitForPhysicalSwipe(long timeoutMs, SessionCheck check) throws Exception {
        ensureActive(check);
        IDAL dal = DemoApp.getDal();
        if (dal == null) throw new IllegalStateException("سرویس سخت‌افزاری PAX در دسترس نیست");
        IMag mag = dal.getMag();
        // Records whether open succeeded, so the finally block only resets and closes a reader
        // that was actually opened.
        boolean opened = false;
        try {
            mag.open();
            opened = true;
            // Clears any swipe left from before this call, so only a new swipe counts.
            mag.reset();
            long deadline = SystemClock.elapsedRealtime() + timeoutMs;
            while (SystemClock.elapsedRealtime() < deadline) {
                ensureActive(check);
                if (mag.isSwiped()) {
                    // پاکسازی بافر؛ داده مغناطیسی توسط برنامه پایانه ذخیره یا گزارش نمی‌شود.
                    mag.reset();
                    return;
                }
                Thread.sleep(100);
            }
            // Reaching the deadline without a swipe is reported as an error, not as a quiet
            // return.
            throw new IllegalStateException("در مهلت تعیین‌شده، کشیدن کارت بانکی توسط کارت‌خوان تشخیص داده نشد.");
        } catch (LinkageError e) {
            throw hardwareUnavailable("کارت‌خوان مغناطیسی", e);
        } finally {
            if (opened) {
                // Cleanup failures are swallowed so they never replace the exception or return
                // already under way.
                try { mag.reset(); } catch (Exception | LinkageError ignored) {}
                try { mag.close(); } catch (Exception | LinkageError ignored) {}
            }
        }
    }

    /**
     * Blocks on the internal PIN pad until a PIN block comes back; success means only that entry
     * completed. An interrupt or inactive session is checked before the request and again after it
     * returns.
     */
    public static void collectPinSecurely(long timeoutMs, SessionCheck check) throws Exception {
        ensureActive(check);
        IDAL dal = DemoApp.getDal();
        if (dal == null) throw new IllegalStateException("سرویس سخت‌افزاری PAX در دسترس نیست");
        IPed ped = dal.getPed(EPedType.INTERNAL);
        // Eight fresh random bytes go to getPinBlock as its random input and are zeroed in
        // finally.
        byte[] random = new byte[8];
        byte[] block = null;
        new SecureRandom().nextBytes(random);
        try {
            ensureActive(check);
            int globalKeyIndex = 3;
            // Clamps the timeout to 1 to 300 seconds before narrowing to int: 500 becomes 1000,
            // 600000 becomes 300000, so a huge long cannot overflow the cast.
            int safeTimeout = (int) Math.min(Math.max(timeoutMs, 1_000L), 300_000L);
            block = ped.getPinBlock((byte) globalKeyIndex, "4", random,
                    EPinBlockMode.ISO9564_1, safeTimeout);
            ensureActive(check);
            // A null or empty block is treated as unfinished entry and reported as failure.
            if (block == null || block.length == 0) {
                throw new IllegalStateException("ورود رمز در صفحه‌کلید امن تکمیل نشد.");
            }
        } catch (LinkageError e) {
            throw hardwareUnavailable("صفحه‌کلید امن رمز PAX", e);
        } finally {
            Arrays.fill(random, (byte) 0);
            if (block != null) {
                Arrays.fill(block, (byte) 0);
            }
        }
    }

    /**
     * Throws when the thread is interrupted or the check reports inactive; a null check means only
     * interruption counts. isInterrupted leaves the flag set for callers.
     */
    private static void ensureActive(SessionCheck check) {
        if (Thread.currentThread().isInterrupted() || (check != null && !check.active())) {
            throw new CancellationException("فرایند ورود کارت یا رمز لغو شد.");
        }
    }

    /**
     * Keeps the linkage error as the cause, so the missing native component stays visible in the
     * stack trace.
     */
    private static IllegalStateException hardwareUnavailable(String component, LinkageError e) {
        return new IllegalStateException("درایور بومی PAX برای " + component
                + " در دسترس نیست.", e);
    }
}
