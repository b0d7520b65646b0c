/*
 * Stand-in for the PAX terminal hardware behind the NeptuneLite IDAL: an in-memory MIFARE Classic
 * card in the contactless field, a printer that keeps what it printed (or, out of paper, refuses),
 * a magnetic stripe reader and a PIN pad. The IDAL it hands out answers only the devices the app
 * uses.
 */
package com.pax.demo.host;

import android.graphics.Bitmap;

import com.pax.dal.IDAL;
import com.pax.dal.IMag;
import com.pax.dal.IPed;
import com.pax.dal.IPicc;
import com.pax.dal.IPrinter;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EPiccRemoveMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.entity.TrackData;
import com.pax.dal.entity.TrackDataByte;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PiccDevException;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The host changes the terminal's state through present, removeCard, swipe, paper and typePin,
 * while the app sees that state through the IDAL proxy and its inner devices, and card and printer
 * state is guarded by the Terminal's lock. A block can be read or written only after m1Auth
 * succeeds for its sector, and a new card, a removal or a failed auth clears that.
 */
public final class Terminal {
    private static volatile Terminal current;

    /** A MIFARE Classic 1K card: 16 sectors of 4 blocks, key A per sector. */
    public static final class Card {
        final byte[] serial;
        final byte[][] blocks = new byte[64][16];
        final byte[][] keyA = new byte[16][];

        public Card(byte[] serial, byte[] key, long balance) {
            this.serial = serial.clone();
            for (int s = 0; s < 16; s++) keyA[s] = key.clone();
            ByteBuffer.wrap(blocks[1]).putLong(balance);
        }

        public long balance(int block) { return ByteBuffer.wrap(blocks[block]).getLong(); }
        public String serialHex() { StringBuilder sb = new StringBuilder(); for (byte b : serial) sb.append(String.format("%02X", b)); return sb.toString(); }
    }

    private volatile Card inField;
    private int authenticatedSector = -1;
    private final List<Object> pending = new ArrayList<>();
    private final List<Object> printed = new ArrayList<>();
    private volatile boolean swiped;
    private volatile boolean paperOut;
    private final LinkedBlockingQueue<String> pins = new LinkedBlockingQueue<>();
    private final SecretKey pinKey;
    private final IDAL dal;

    public Terminal() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("DESede");
        pinKey = g.generateKey();
        IPicc picc = new Picc();
        IPrinter printer = new Printer();
        IMag mag = new Mag();
        IPed ped = new Ped();
        dal = (IDAL) Proxy.newProxyInstance(IDAL.class.getClassLoader(), new Class<?>[] {IDAL.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPicc": return picc;
                        case "getPrinter": return printer;
                        case "getMag": return mag;
                        case "getPed": return ped;
                        case "toString": return "Terminal stand-in";
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: return null;
                    }
                });
    }

    public static Terminal current() { return current; }
    public static void setCurrent(Terminal terminal) { current = terminal; }
    public IDAL dal() { return dal; }

    public synchronized void present(Card card) { inField = card; authenticatedSector = -1; }
    public synchronized void removeCard() { inField = null; authenticatedSector = -1; }
    public void swipe() { swiped = true; }
    public void paper(boolean in) { paperOut = !in; }
    public void typePin(String pin) { pins.add(pin); }
    public synchronized List<Object> printed() { return new ArrayList<>(printed); }

    private final class Picc implements IPicc {
        @Override public void open() {}
        @Override public void close() {}
        @Override public PiccCardInfo detect(EDetectMode mode) {
            Card card = inField;
            return card == null ? null : new PiccCardInfo(card.serial);
        }
        @Override public void m1Auth(EM1KeyType type, byte block, byte[] key, byte[] serial) throws PiccDevException {
            synchronized (Terminal.this) {
                Card card = card();
                authenticatedSector = -1;
                // Only key A is accepted, so authenticating with key B fails here, whereas a real
                // MIFARE Classic card also accepts key B.
                if (type != EM1KeyType.TYPE_A || !Arrays.equals(card.serial, serial)
                        || !Arrays.equals(card.keyA[(block & 0xff) / 4], key)) throw new PiccDevException("authentication failed");
                authenticatedSector = (block & 0xff) / 4;
            }
        }
        @Override public byte[] m1Read(byte block) throws PiccDevException {
            synchronized (Terminal.this) { return card().blocks[authenticated(block)].clone(); }
        }
        @Override public void m1Write(byte block, byte[] data) throws PiccDevException {
            synchronized (Terminal.this) {
                if (data == null || data.length != 16) throw new PiccDevException("block must be 16 bytes");
                card().blocks[authenticated(block)] = data.clone();
            }
        }
        @Override public void remove(EPiccRemoveMode mode, byte cid) { synchronized (Terminal.this) { authenticatedSector = -1; } }

        private Card card() throws PiccDevException {
            if (inField == null) throw new PiccDevException("no card in field");
            return inField;
        }
        private int authenticated(byte block) throws PiccDevException {
            int b = block & 0xff;
            if (b >= 64 || b / 4 != authenticatedSector) throw new PiccDevException("block not authenticated");
            return b;
        }
    }

    private final class Printer implements IPrinter {
        @Override public void init() { synchronized (Terminal.this) { pending.clear(); } }
        @Override public void printBitmap(Bitmap bitmap) { synchronized (Terminal.this) { pending.add(bitmap); } }
        @Override public void printStr(String text, String charset) { synchronized (Terminal.this) { pending.add(text); } }
        /** 0 once printed; 2, as a PAX printer reports out of paper, with nothing kept. */
        @Override public int start() {
            synchronized (Terminal.this) {
                boolean out = paperOut;
                if (!out) printed.addAll(pending);
                pending.clear();
                return out ? 2 : 0;
            }
        }
    }

    private final class Mag implements IMag {
        @Override public void open() {}
        @Override public void close() {}
        @Override public void reset() { swiped = false; }
        @Override public boolean isSwiped() { return swiped; }
        /**
         * These reads return empty track data even after a swipe, whereas the PAX reader returns
         * the swiped card's tracks.
         */
        @Override public TrackData read() { return new TrackData(); }
        @Override public void setup(byte flag) {}
        @Override public TrackDataByte readByte() { return new TrackDataByte(); }
        @Override public TrackDataByte readByteExt() { return new TrackDataByte(); }
        @Override public TrackData readExt() throws MagDevException { return new TrackData(); }
    }

    /** Waits for a typed PIN and returns it as an ISO 9564 format 1 block under the pad's own key. */
    private final class Ped implements IPed {
        /**
         * keyIndex, expectedPinLengths, dataIn and mode are ignored, so the result is always a
         * format 1 block under the pad's random key, whereas the PAX PED picks the key stored at
         * keyIndex and the block format from mode.
         */
        @Override public byte[] getPinBlock(byte keyIndex, String expectedPinLengths, byte[] dataIn,
                EPinBlockMode mode, int timeoutMs) throws Exception {
            String pin = pins.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (pin == null) throw new IllegalStateException("PIN entry timed out");
            if (!pin.matches("[0-9]{4,12}")) throw new IllegalArgumentException("PIN must be 4 to 12 digits");
            byte[] fill = new byte[16];
            new SecureRandom().nextBytes(fill);
            StringBuilder nibbles = new StringBuilder("1").append(Integer.toHexString(pin.length())).append(pin);
            for (int i = 0; nibbles.length() < 16; i++) nibbles.append(Integer.toHexString(fill[i] & 0x0f));
            byte[] clear = new byte[8];
            for (int i = 0; i < 8; i++) clear[i] = (byte) Integer.parseInt(nibbles.substring(i * 2, i * 2 + 2), 16);
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, pinKey);
            return des.doFinal(clear);
        }
    }
}
