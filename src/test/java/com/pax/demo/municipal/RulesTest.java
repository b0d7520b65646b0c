/*
 * Checks, without the Android host, the rules the jobs rely on: the card balance block, profile
 * validation, QR encoding, the admin password hash, digit and mobile normalisation, and the
 * operation record's stages. Each test pairs accepted input with input that must be refused.
 */
package com.pax.demo.municipal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the jobs rest on, without the Android host. */
public class RulesTest {
    /**
     * The input block has zeros in bytes 0 to 7 and the values 8 to 15 after them.
     */
    @Test public void balanceBlockKeepsTheTrailerAndCatchesACorruptWrite() {
        byte[] block = new byte[16];
        for (int i = 8; i < 16; i++) block[i] = (byte) i;
        byte[] updated = BalanceBlockCodec.withBalance(block, 256);
        assertEquals(256, BalanceBlockCodec.balance(updated));
        assertArrayEquals(new byte[8], Arrays.copyOfRange(block, 0, 8));
        assertTrue(BalanceBlockCodec.verified(block, updated, 256));
        byte[] corrupt = updated.clone();
        // Flipping one bit of byte 12 of the written copy, or expecting 255 instead of 256, makes
        // verified fail.
        corrupt[12] ^= 1;
        assertFalse(BalanceBlockCodec.verified(block, corrupt, 256));
        assertFalse(BalanceBlockCodec.verified(block, updated, 255));
        // A 15-byte block and a negative balance are both refused.
        assertThrows(IllegalArgumentException.class, () -> BalanceBlockCodec.balance(new byte[15]));
        assertThrows(IllegalArgumentException.class, () -> BalanceBlockCodec.withBalance(block, -1));
    }

    /**
     * Starts from a copy of the defaults with a non-empty CITIZEN_KEY, then sets the one key under
     * test, so each case differs only there.
     */
    private static DeploymentProfile profile(String key, String value) {
        Map<String, String> m = new LinkedHashMap<>(TerminalConfig.defaults().values());
        m.put("CITIZEN_KEY", "citizen-key");
        m.put(key, value);
        return new DeploymentProfile(m);
    }

    /**
     * validate throws IllegalArgumentException for malformed values: plain http, credentials in
     * the URL, a .. segment, a path starting with //, an 11-hex-digit card key, a short
     * certificate hash and block 3. The require methods throw IllegalStateException when a feature
     * is not set up: an empty citizen key, a payment package alone, or card writing off.
     */
    @Test public void profileRefusesPlainHttpBadPathsKeysAndBlocks() {
        profile("MUNICIPAL_BASE_URL", "https://localhost:8443").requireApi();
        assertThrows(IllegalArgumentException.class, () -> profile("MUNICIPAL_BASE_URL", "http://localhost").validate());
        assertThrows(IllegalArgumentException.class, () -> profile("MUNICIPAL_BASE_URL", "https://u:p@localhost").validate());
        assertThrows(IllegalArgumentException.class, () -> profile("TICKET_FARE_PATH", "/api/../fare").validate());
        assertThrows(IllegalArgumentException.class, () -> profile("PAYMENT_VERIFY_PATH", "//evil/verify").validate());
        assertThrows(IllegalArgumentException.class, () -> profile("CARD_KEY_A", "FFFFFFFFFFF").validate());
        assertThrows(IllegalArgumentException.class, () -> profile("PSP_CERT_SHA256", "abc").validate());
        assertThrows(IllegalArgumentException.class, () -> profile("CARD_BALANCE_BLOCK", "3").validate());
        assertThrows(IllegalStateException.class, () -> profile("CITIZEN_KEY", "").requireApi());
        assertThrows(IllegalStateException.class, () -> profile("PSP_PACKAGE", "ir.psp.app").requirePayment());
        assertThrows(IllegalStateException.class, () -> profile("CARD_WRITE_ENABLED", "false").requireCardWrite());
    }

    /**
     * The matrix is painted black on white as QrUtil does and read back with ZXing's decoder, so
     * the payload must survive the round trip.
     */
    @Test public void qrMatrixDecodesToThePayloadAndRefusesBadInput() throws Exception {
        BitMatrix m = QrCodec.encode("CITY-TICKET:T-42:12000", 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) pixels[y * 300 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)))).getText();
        assertEquals("CITY-TICKET:T-42:12000", read);
        // A blank payload, size 100, and a 2000-character payload at size 128 are refused.
        assertThrows(IllegalArgumentException.class, () -> QrCodec.encode(" ", 300));
        assertThrows(IllegalArgumentException.class, () -> QrCodec.encode("x", 100));
        assertThrows(IllegalArgumentException.class, () -> QrCodec.encode(new String(new char[2000]).replace('\0', 'x'), 128));
    }

    @Test public void adminPasswordIsSaltedCheckedAndVerified() throws Exception {
        // Nine characters fail and ten pass, the boundary of validate.
        assertThrows(IllegalArgumentException.class, () -> AdminPassword.validate("123456789".toCharArray()));
        AdminPassword.validate("1234567890".toCharArray());
        byte[] salt = AdminPassword.salt();
        byte[] hash = AdminPassword.derive("correct horse".toCharArray(), salt);
        assertTrue(AdminPassword.verify("correct horse".toCharArray(), salt, hash));
        // One changed character fails verification.
        assertFalse(AdminPassword.verify("correct horsf".toCharArray(), salt, hash));
        // The same password under a fresh salt gives a different hash.
        assertNotEquals(Arrays.toString(hash),
                Arrays.toString(AdminPassword.derive("correct horse".toCharArray(), AdminPassword.salt())));
    }

    @Test public void digitsAndMobilesAreNormalised() {
        assertEquals("۱,۲۵۰,۰۰۰", UiFormat.money(1_250_000));
        assertEquals("09121234567", UiFormat.ascii("۰۹۱۲۱۲۳۴۵۶۷"));
        assertTrue(UiFormat.validMobile("۰۹۱۲۱۲۳۴۵۶۷"));
        // Ten digits, and a number starting 08, are not mobiles.
        assertFalse(UiFormat.validMobile("0912123456"));
        assertFalse(UiFormat.validMobile("08121234567"));
        assertEquals("", UiFormat.fa(null));
    }

    /**
     * verified must match both the record's id and its amount: 49,999 against 50,000 fails, as
     * does another reference.
     */
    @Test public void recordMovesOnlyOnAMatchingVerification() {
        OperationRecord r = new OperationRecord(OperationRecord.Kind.RECHARGE, "4A1B2C3D", "", 50_000);
        assertThrows(IllegalStateException.class, () -> r.verified(r.id, 49_999, "778899001122"));
        assertThrows(IllegalStateException.class, () -> r.verified("another-reference-0001", 50_000, "778899001122"));
        r.verified(r.id, 50_000, "778899001122");
        assertEquals(OperationRecord.Stage.PAYMENT_VERIFIED, r.stage);
        // Setting CARD_PENDING by hand on this recharge record makes validate refuse it.
        r.stage = OperationRecord.Stage.CARD_PENDING;
        assertThrows(IllegalStateException.class, r::validate);
        // A card id of zz, and a ticket with mobile 0912, are refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new OperationRecord(OperationRecord.Kind.RECHARGE, "zz", "", 1));
        assertThrows(IllegalArgumentException.class, () -> new OperationRecord(OperationRecord.Kind.TICKET, null, "0912", 1));
    }
}
