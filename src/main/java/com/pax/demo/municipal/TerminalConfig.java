/*
 * Holds the active deployment profile in a static field, loaded from the encrypted SecureSettings
 * store by initialize and refreshed by reload. Every accessor goes through profile(), which throws
 * while the last load has failed, so API, payment, ticket and card-write checks all fail until a
 * later reload succeeds. initialize must run before reload, because reload reads the settings
 * field that initialize sets.
 */
package com.pax.demo.municipal;

import android.content.Context;

import com.pax.demo.BuildConfig;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cache of the deployment profile read from the encrypted settings store.
 */
public final class TerminalConfig {
    /**
     * Starts as the defaults, so reads before initialize return a usable profile rather than null.
     */
    private static volatile DeploymentProfile current = defaults();
    private static SecureSettings settings;
    /**
     * Non-null means the last reload failed; only a successful reload clears it.
     */
    private static volatile String loadError;

    private TerminalConfig() { }

    public static synchronized void initialize(Context context) {
        settings = new SecureSettings(context);
        reload();
    }

    public static synchronized void reload() {
        try {
            DeploymentProfile loaded = settings.profile();
            // A store that holds no profile falls back to the defaults instead of leaving the
            // previous one.
            current = loaded == null ? defaults() : loaded;
            loadError = null;
        } catch (Exception e) {
            // current is left as it was, but profile() now refuses to hand it out, so the stale
            // profile is never used.
            loadError = "تنظیمات رمزنگاری‌شده قابل خواندن نیست؛ سرویس‌های مالی متوقف شده‌اند. با مسئول استقرار تماس بگیرید.";
        }
    }

    static SecureSettings settings() { return settings; }

    static DeploymentProfile profile() {
        // The user-facing load error becomes the exception message, which callers such as
        // TicketFlow show as the failure reason.
        if (loadError != null) throw new IllegalStateException(loadError);
        return current;
    }

    /** Defaults hold the base URL and card settings; payment and ticket routes are left empty. */
    public static DeploymentProfile defaults() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("MUNICIPAL_BASE_URL", "https://api.bus.municipal.example");
        m.put("CITIZEN_KEY", "");
        m.put("PSP_PACKAGE", "");
        m.put("PSP_ACTIVITY", "");
        m.put("PSP_CERT_SHA256", "");
        m.put("PAYMENT_VERIFY_PATH", "");
        m.put("TICKET_FARE_PATH", "");
        m.put("TICKET_ISSUE_PATH", "");
        m.put("CARD_KEY_A", "FFFFFFFFFFFF");
        m.put("CARD_BALANCE_BLOCK", "1");
        m.put("CARD_WRITE_ENABLED", "true");
        return new DeploymentProfile(m);
    }

    public static String value(String key) { return profile().get(key); }
    public static String baseUrl() { return value("MUNICIPAL_BASE_URL"); }
    public static String citizenKey() { return value("CITIZEN_KEY"); }
    public static boolean writeEnabled() {
        // A failed load counts as writing disabled instead of throwing.
        try { return profile().writeEnabled(); } catch (Exception ignored) { return false; }
    }
    public static void requireApi() { profile().requireApi(); }
    public static void requirePayment() { profile().requirePayment(); }
    public static void requireTicket() { profile().requireTicket(); }
    public static void requireCardWrite() { profile().requireCardWrite(); }
    public static boolean paymentConfigured() {
        // Any RuntimeException, including the load-error IllegalStateException, reports the
        // payment route as not configured.
        try { requirePayment(); return true; } catch (RuntimeException ignored) { return false; }
    }
    public static boolean apiConfigured() {
        try { requireApi(); return true; } catch (RuntimeException ignored) { return false; }
    }

    /** Simulated wallet tests are restricted to debug builds that do not point at the default server. */
    public static boolean demoWalletTestEnabled() {
        if (!(BuildConfig.DEBUG && Boolean.parseBoolean(BuildConfig.DEMO_WALLET_TEST_ENABLED))) return false;
        try {
            String url = baseUrl();
            return url != null && !url.toLowerCase(Locale.ROOT).contains("api.bus.municipal.example");
        } catch (RuntimeException ignored) { return false; }
    }
}
