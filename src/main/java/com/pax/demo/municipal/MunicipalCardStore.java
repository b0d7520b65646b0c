/*
 * Reads and writes a stored-value balance on MIFARE cards through the terminal's built-in
 * contactless reader. Every public method follows the same sequence: it checks the session, opens
 * the reader, polls for a card, does its work, and closes the reader in a finally block. The
 * public methods share a class-level lock, so only one of them uses the reader at a time. Balance
 * writes authenticate with key A for the configured block, keep the other bytes of the block, then
 * authenticate and read the block again to verify the new balance before returning it.
 */
package com.pax.demo.municipal;

import android.os.SystemClock;

import com.pax.dal.IPicc;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EPiccRemoveMode;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.demo.base.DemoApp;

import java.util.concurrent.CancellationException;

public final class MunicipalCardStore {
    /**
     * Session check that never reports an ended session; the shorter overloads pass it in.
     */
    private static final SessionCheck ALWAYS = () -> true;

    /**
     * The card-write permission is checked before the configured key is parsed. Each pair of hex
     * characters becomes one byte, so "0A1B2C3D4E5F" gives 0x0A, 0x1B and so on, six bytes in all.
     */
    private static byte[] keyA() {
        TerminalConfig.requireCardWrite();
        byte[] key = new byte[6];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(TerminalConfig.value("CARD_KEY_A").substring(i*2, i*2+2), 16);
        return key;
    }
    /**
     * The block number comes from the terminal profile and is narrowed to a byte for the reader
     * calls.
     */
    private static byte balanceBlock() { return (byte) TerminalConfig.profile().block(); }

    /**
     * Called between hardware steps so that an interrupted thread or an ended session stops the
     * work early. A null check counts as active, so only the thread interrupt applies.
     */
    private static void ensureActive(SessionCheck check) {
        if (Thread.currentThread().isInterrupted() || (check != null && !check.active())) throw new CancellationException("Session ended");
    }

    private MunicipalCardStore() { }

    public static CardRecord waitAndRead(long timeoutMs) throws Exception { return waitAndRead(timeoutMs, ALWAYS); }

    /**
     * Only detects the card and reports its serial as an uppercase hex string.
     */
    public static synchronized CardRecord waitAndRead(long timeoutMs, SessionCheck check) throws Exception {
        ensureActive(check);
        IPicc picc = openPicc();
        try {
            PiccCardInfo info = detect(picc, timeoutMs, check);
            String serial = hex(info.getSerialInfo());
            // Only the serial is read here; the balance block is not touched.
            return new CardRecord(serial, 0, "", true);
        } catch (LinkageError e) {
            // A native-library load failure is rethrown as an IllegalStateException that keeps the
            // original error as its cause.
            throw hardwareUnavailable(e);
        } finally { close(picc); }
    }


    /** Result of a read-only card inspection: serial plus the chip balance, if readable. */
    public static final class CardInspection {
        public final String serial;
        /** Non-negative when a balance block was authenticated and read. */
        public final long chipBalance;
        /** Human-readable read/auth failure for an otherwise detected card. */
        public final String readError;
        /**
         * A null error is stored as "" so callers can test readError.isEmpty().
         */
        CardInspection(String serial, long chipBalance, String readError) {
            this.serial = serial; this.chipBalance = chipBalance; this.readError = readError == null ? "" : readError;
        }
    }

    /** Detect and read, but never write. A detected UID is valid even if this
     * deployment's MIFARE key/block cannot read its balance; only the balance is
     * reported unknown. */
    public static synchronized CardInspection inspectCard(long timeoutMs, SessionCheck check) throws Exception {
        // Unlike keyA(), this path parses and checks the key itself and never calls
        // requireCardWrite, so it works on terminals that are not allowed to write.
        ensureActive(check); IPicc picc = openPicc();
        try {
            PiccCardInfo info = detect(picc, timeoutMs, check); ensureActive(check);
            // An empty serial is fatal for the whole call, while a balance failure only blanks the
            // balance.
            String serial = hex(info.getSerialInfo()); if (serial.isEmpty()) throw new IllegalStateException("شناسه کارت NFC خالی است");
            try {
                TerminalConfig.profile().validate(); String key = TerminalConfig.value("CARD_KEY_A");
                if (!key.matches("[A-Fa-f0-9]{12}")) throw new IllegalStateException("کلید خواندن MIFARE در تنظیمات معتبر نیست");
                byte[] keyA = new byte[6]; for (int i = 0; i < 6; i++) keyA[i] = (byte) Integer.parseInt(key.substring(i*2, i*2+2), 16);
                byte block = balanceBlock(); picc.m1Auth(EM1KeyType.TYPE_A, block, keyA, info.getSerialInfo());
                ensureActive(check); byte[] data = picc.m1Read(block); long b = BalanceBlockCodec.balance(data);
                if (b < 0) throw new IllegalStateException("موجودی تراشه نامعتبر است");
                return new CardInspection(serial, b, "");
            } catch (CancellationException e) {
                throw e;
            } catch (Exception | LinkageError e) {
                String msg = e.getMessage() == null ? "کلید/قالب بلوک کارت پشتیبانی نمی‌شود" : e.getMessage().replaceAll("[\\r\\n\\t]", " ");
                if (msg.length() > 180) msg = msg.substring(0, 180);
                return new CardInspection(serial, -1, msg);
            }
        } catch (LinkageError e) { throw hardwareUnavailable(e); } finally { close(picc); }
    }
    public static CardRecord writeBalance(long timeoutMs, long newBalance) throws Exception { return writeBalance(timeoutMs, newBalance, null, ALWAYS); }

    /**
     * The session, write permission and balance sign are all checked before the reader is opened,
     * so a rejected call never touches the card.
     */
    public static synchronized CardRecord writeBalance(long timeoutMs, long newBalance, String expectedSerial, SessionCheck check) throws Exception {
        ensureActive(check); TerminalConfig.requireCardWrite(); if (newBalance < 0) throw new IllegalArgumentException("موجودی نامعتبر است");
        IPicc picc = openPicc();
        try {
            PiccCardInfo info = detect(picc, timeoutMs, check); ensureActive(check);

            // A card other than the expected one is rejected before writing.
            if (expectedSerial != null && !expectedSerial.equalsIgnoreCase(hex(info.getSerialInfo()))) throw new IllegalStateException("کارت ارائه‌شده با کارت اولیه مطابقت ندارد؛ چیزی نوشته نشد");
            // The block must be authenticated before it can be read or written. keyA() parses the
            // configured key again on each call.
            picc.m1Auth(EM1KeyType.TYPE_A, balanceBlock(), keyA(), info.getSerialInfo());
            byte[] original = picc.m1Read(balanceBlock());
            // Only the balance is replaced; the rest of the block is kept.
            byte[] data = BalanceBlockCodec.withBalance(original, newBalance);
            picc.m1Write(balanceBlock(), data);

            // Safety verification: authenticate and read the chip again, then
            // compare against the original block and the new balance.
            picc.m1Auth(EM1KeyType.TYPE_A, balanceBlock(), keyA(), info.getSerialInfo());
            byte[] verification = picc.m1Read(balanceBlock());
            if (!BalanceBlockCodec.verified(original, verification, newBalance)) throw new IllegalStateException("اعتبارسنجی موجودی یا حفظ داده‌های دیگر بلوک کارت شکست خورد؛ پیگیری لازم است");
            // The balance returned is the one read back from the chip, not the requested value.
            long stored = BalanceBlockCodec.balance(verification);
            return new CardRecord(hex(info.getSerialInfo()), stored, "", true);
        } catch (LinkageError e) {
            throw hardwareUnavailable(e);
        } finally {
            close(picc);
        }
    }

    /**
     * Opens the internal reader; the caller owns the handle and must pass it to close().
     */
    private static IPicc openPicc() throws Exception {
        try {
            if (DemoApp.getDal() == null) throw new IllegalStateException("سرویس NFC دستگاه PAX در دسترس نیست");
            IPicc picc = DemoApp.getDal().getPicc(EPiccType.INTERNAL); picc.open(); return picc;
        } catch (LinkageError e) { throw hardwareUnavailable(e); }
    }

    private static IllegalStateException hardwareUnavailable(LinkageError e) {
        return new IllegalStateException("درایور بومی PAX بارگذاری نشد (از جمله libDeviceConfig.so). خواندن NFC فقط روی ترمینال سازگار با SDK و کتابخانه‌های native متناظر قابل استفاده است.", e);
    }

    /**
     * Polls for MIFARE cards only, waiting 80 ms between attempts, until the card is found or the
     * deadline passes. A PiccDevException counts as no card yet. A timeout of zero or less throws
     * at once without polling. An interrupted sleep ends the call with InterruptedException.
     */
    private static PiccCardInfo detect(IPicc picc, long timeoutMs, SessionCheck check) throws Exception {
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < end) {
            ensureActive(check);
            try {
                PiccCardInfo info = picc.detect(EDetectMode.ONLY_M);
                if (info != null) return info;
                Thread.sleep(80);
            } catch (PiccDevException ignored) { Thread.sleep(80); }
            catch (LinkageError e) { throw hardwareUnavailable(e); }
        }
        throw new IllegalStateException("کارت NFC شناسایی نشد");
    }

    /**
     * Removal and close errors are swallowed so they cannot hide an exception that is already
     * leaving the finally block.
     */
    private static void close(IPicc picc) {
        try { picc.remove(EPiccRemoveMode.REMOVE, (byte) 0); } catch (Exception | LinkageError ignored) {}
        try { picc.close(); } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Writes two uppercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF"; null input
     * gives "".
     */
    private static String hex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    public interface SessionCheck { boolean active(); }
}
