/*
 * Keeps the terminal's admin password hash and deployment profile in one encrypted file in
 * app-private storage. The plaintext is a JSON object with salt, hash and profile; save encrypts
 * it with AES-GCM and writes a JSON envelope of version, mode, iv, cipher and, on old releases, an
 * RSA-wrapped key through AtomicFile, while load reverses this and caches the result. On API 23
 * and up the AES key lives in Android Keystore; below that each save's AES key is wrapped with a
 * Keystore RSA key. Public methods are synchronized, so one caller at a time touches the cache,
 * file and attempt counters; enroll must succeed once before others return data.
 */
package com.pax.demo.municipal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

public final class SecureSettings {
    /**
     * Bound as GCM associated data on both encrypt and decrypt, so a ciphertext only opens under
     * this exact label.
     */
    private static final byte[] AAD = "municipal-profile-v1".getBytes(StandardCharsets.UTF_8);
    private static final String AES_ALIAS = "municipal.profile.aes.v1";
    private static final String RSA_ALIAS = "municipal.profile.rsa.v1";
    private final Context context;
    private final AtomicFile file;
    /**
     * Decrypted plaintext cached after the first load or save; null until then.
     */
    private JSONObject data;

    public SecureSettings(Context c) {
        context = c.getApplicationContext();
        file = new AtomicFile(new File(context.getFilesDir(), "municipal-profile-v1.enc"));
    }

    public synchronized boolean enrolled() {
        // Also checks the AtomicFile backup name, so a device left with only the backup from an
        // interrupted write still counts as enrolled.
        return file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
    }

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    private static byte[] bytes(String s) { return Base64.decode(s, Base64.NO_WRAP); }

    private KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initialises the Android Keystore provider; no file or password is
        // involved.
        ks.load(null);
        return ks;
    }

    /**
     * Returns the Keystore AES key, generating a 256-bit GCM key without padding when create is
     * true and the alias is absent. load passes false, so a lost key fails instead of a new one
     * silently replacing it.
     */
    private SecretKey aes(boolean create) throws Exception {
        KeyStore ks = store();
        if (!ks.containsAlias(AES_ALIAS)) {
            if (!create) throw new IllegalStateException("کلید حفاظت تنظیمات در دسترس نیست؛ با مسئول استقرار تماس بگیرید");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) throw new IllegalStateException("AES Keystore is not available");
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(AES_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            g.generateKey();
        }
        // Reads from a fresh store instance so a key generated just above is found.
        return (SecretKey) store().getKey(AES_ALIAS, null);
    }

    /**
     * Creates a 2048-bit RSA pair with a self-signed certificate valid for 25 years, used only
     * below API 23; an existing alias is kept as is.
     */
    private void ensureLegacyKey() throws Exception {
        KeyStore ks = store();
        if (ks.containsAlias(RSA_ALIAS)) return;
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 25);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        @SuppressWarnings("deprecation")
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(RSA_ALIAS)
                .setKeySize(2048)
                .setSubject(new X500Principal("CN=Municipal Local Profile"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        g.initialize(spec);
        g.generateKeyPair();
    }

    /**
     * Returns the cache, or null when no file exists; otherwise rejects files over 32768 bytes or
     * a version other than 1, picks the AES key by mode and decrypts. A wrong key, altered
     * ciphertext or different AAD makes doFinal throw AEADBadTagException.
     */
    private JSONObject load() throws Exception {
        if (data != null) return data;
        byte[] raw;
        try { raw = file.readFully(); } catch (FileNotFoundException none) { return null; }
        if (raw.length > 32768) throw new IllegalStateException("حجم تنظیمات معتبر نیست");
        JSONObject env = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (env.getInt("version") != 1) throw new IllegalStateException("نسخه تنظیمات ناشناخته است");
        SecretKey key;
        if ("aes-keystore".equals(env.getString("mode"))) {
            key = aes(false);
        } else if ("rsa-wrapped".equals(env.getString("mode"))) {
            KeyStore ks = store();
            if (!ks.containsAlias(RSA_ALIAS)) throw new IllegalStateException("کلید تنظیمات پیدا نشد");
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey(RSA_ALIAS, null));
            byte[] unwrapped = rsa.doFinal(bytes(env.getString("wrapped")));
            // SecretKeySpec copies the bytes, so zeroing the unwrapped array leaves the key
            // usable.
            key = new SecretKeySpec(unwrapped, "AES");
            Arrays.fill(unwrapped, (byte) 0);
        } else {
            throw new IllegalStateException("روش حفاظت تنظیمات ناشناخته است");
        }
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used in save.
        gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes(env.getString("iv"))));
        gcm.updateAAD(AAD);
        byte[] plain = gcm.doFinal(bytes(env.getString("cipher")));
        try {
            data = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            return data;
        } finally {
            // Plaintext bytes are zeroed after parsing, including when parsing throws.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Encrypts d into a new envelope and atomically replaces the file; the cache is set only after
     * finishWrite succeeds, so a failed write leaves data unchanged.
     */
    private void save(JSONObject d) throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("version", 1);
        SecretKey key;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            key = aes(true);
            envelope.put("mode", "aes-keystore");
        } else {
            ensureLegacyKey();
            // Each save below API 23 uses a new random 32-byte AES key, stored only in RSA-wrapped
            // form inside the envelope.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            key = new SecretKeySpec(raw, "AES");
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE,
                    store().getCertificate(RSA_ALIAS).getPublicKey());
            envelope.put("wrapped", b64(rsa.doFinal(raw)));
            envelope.put("mode", "rsa-wrapped");
            Arrays.fill(raw, (byte) 0);
        }
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a Keystore key the cipher generates the IV itself; getIV below captures it for
            // the envelope.
            gcm.init(Cipher.ENCRYPT_MODE, key);
        } else {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            // Software keys get a random 12-byte IV, the usual GCM nonce size.
            gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        }
        gcm.updateAAD(AAD);
        byte[] plainBytes = d.toString().getBytes(StandardCharsets.UTF_8);
        try {
            envelope.put("cipher", b64(gcm.doFinal(plainBytes)));
        } finally {
            Arrays.fill(plainBytes, (byte) 0);
        }
        // getIV returns the IV in use since init, whichever branch chose it.
        envelope.put("iv", b64(gcm.getIV()));
        FileOutputStream out = file.startWrite();
        try {
            out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            data = d;
        } catch (Exception e) {
            // failWrite discards the partial new file and keeps the previous one.
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Returns null before enrollment; otherwise copies only the DeploymentProfile keys, absent
     * ones as empty strings, and validates before returning.
     */
    public synchronized DeploymentProfile profile() throws Exception {
        JSONObject d = load();
        if (d == null) return null;
        JSONObject p = d.getJSONObject("profile");
        Map<String, String> values = new LinkedHashMap<>();
        for (String k : DeploymentProfile.KEYS) values.put(k, p.optString(k, ""));
        DeploymentProfile profile = new DeploymentProfile(values);
        profile.validate();
        return profile;
    }

    /**
     * Refuses a second enrollment, validates password and profile, then saves a fresh salt, the
     * derived hash and the profile.
     */
    public synchronized void enroll(char[] password, DeploymentProfile profile) throws Exception {
        if (enrolled()) throw new IllegalStateException("این دستگاه قبلاً راه‌اندازی شده است");
        AdminPassword.validate(password);
        profile.validate();
        byte[] salt = AdminPassword.salt();
        JSONObject d = new JSONObject();
        d.put("salt", b64(salt));
        d.put("hash", b64(AdminPassword.derive(password, salt)));
        d.put("profile", json(profile));
        save(d);
    }

    /**
     * Refuses while a lockout is active, then verifies against the stored salt and hash. Success
     * resets failures to 0; each failure adds one, and from the fifth consecutive failure on, each
     * failure sets a 60-second lockout, e.g. going from 4 to 5 sets until to now plus 60000. The
     * counter is committed synchronously; an unenrolled device returns false without touching it.
     */
    public synchronized boolean authenticate(char[] password) throws Exception {
        SharedPreferences attempts = context.getSharedPreferences(
                "municipal_admin_attempts", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long until = attempts.getLong("until", 0);
        if (until > now) throw new IllegalStateException("ورود موقتاً محدود شده است؛ کمی بعد دوباره تلاش کنید");
        JSONObject d = load();
        if (d == null) return false;
        boolean ok = AdminPassword.verify(password, bytes(d.getString("salt")),
                bytes(d.getString("hash")));
        int next = ok ? 0 : attempts.getInt("failures", 0) + 1;
        if (!attempts.edit().putInt("failures", next)
                .putLong("until", next >= 5 ? now + 60_000 : 0).commit()) {
            throw new IllegalStateException("ثبت وضعیت ورود ناموفق بود");
        }
        return ok;
    }

    public synchronized void update(DeploymentProfile profile) throws Exception {
        profile.validate();
        JSONObject previous = load();
        if (previous == null) throw new IllegalStateException("ابتدا رمز مدیریت را تعریف کنید");
        // Edits a deep copy made by a string round trip, so the cache stays untouched if save
        // fails; salt and hash carry over.
        JSONObject copy = new JSONObject(previous.toString());
        copy.put("profile", json(profile));
        save(copy);
    }

    public synchronized void changePassword(char[] password) throws Exception {
        AdminPassword.validate(password);
        JSONObject previous = load();
        if (previous == null) throw new IllegalStateException("راه‌اندازی انجام نشده است");
        // The copy keeps the profile while salt and hash are replaced; the cache changes only if
        // save succeeds.
        JSONObject copy = new JSONObject(previous.toString());
        byte[] salt = AdminPassword.salt();
        copy.put("salt", b64(salt));
        copy.put("hash", b64(AdminPassword.derive(password, salt)));
        save(copy);
    }

    /**
     * Writes every DeploymentProfile key in KEYS order with the profile's value for it.
     */
    private JSONObject json(DeploymentProfile p) throws Exception {
        JSONObject object = new JSONObject();
        for (String k : DeploymentProfile.KEYS) object.put(k, p.get(k));
        return object;
    }
}
