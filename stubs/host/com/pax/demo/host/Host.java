/*
 * Joins the stand-ins for a run under Robolectric: marks the device as a PAX terminal (unless it
 * is to run as a phone), registers the key store provider, puts the terminal behind the vendor
 * loader, starts the municipal server and installs the payment app. It also reads the visible
 * screen and acts as the user would.
 */
package com.pax.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pax.demo.municipal.DeploymentProfile;
import com.pax.demo.municipal.SecureSettings;
import com.pax.demo.municipal.TerminalConfig;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

public final class Host {
    public static final long TICKET_FARE = 12_000;

    public final Terminal terminal;
    public final MunicipalServer server;
    public final PspApp psp;

    private Host(Terminal terminal, MunicipalServer server, PspApp psp) {
        this.terminal = terminal; this.server = server; this.psp = psp;
    }

    public static Host start(Context context) throws Exception { return start(context, true); }

    /** A phone keeps the manufacturer Robolectric gives, so the app takes its phone branches. */
    public static Host start(Context context, boolean pax) throws Exception {
        if (pax) ShadowBuild.setManufacturer("PAX");
        // The media stack is not emulated: every clip plays as 400 ms of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        AndroidKeyStoreProvider.install();
        Terminal terminal = new Terminal();
        Terminal.setCurrent(terminal);
        MunicipalServer server = MunicipalServer.start(TICKET_FARE);
        return new Host(terminal, server, PspApp.install(context, server));
    }

    /** The profile an installer enters: this server and key, and the payment app when asked. */
    public DeploymentProfile profile(boolean payment) {
        Map<String, String> m = new LinkedHashMap<>(TerminalConfig.defaults().values());
        m.put("MUNICIPAL_BASE_URL", server.baseUrl());
        m.put("CITIZEN_KEY", server.citizenKey());
        if (payment) {
            m.put("PSP_PACKAGE", PspApp.PACKAGE);
            m.put("PSP_ACTIVITY", PspApp.ACTIVITY);
            m.put("PSP_CERT_SHA256", psp.certSha256());
            m.put("PAYMENT_VERIFY_PATH", MunicipalServer.PAYMENT_VERIFY_PATH);
            m.put("TICKET_FARE_PATH", MunicipalServer.TICKET_FARE_PATH);
            m.put("TICKET_ISSUE_PATH", MunicipalServer.TICKET_ISSUE_PATH);
        }
        return new DeploymentProfile(m);
    }

    /** Enrols the admin password with the profile through the app's encrypted settings. */
    public void enroll(Context context, String adminPassword, boolean payment) throws Exception {
        new SecureSettings(context).enroll(adminPassword.toCharArray(), profile(payment));
    }

    public void stop() { server.stop(); Terminal.setCurrent(null); }

    /** Every window's root view, dialogs included, topmost last. */
    @SuppressWarnings("unchecked")
    public static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown views of one window, in screen order. */
    private static List<View> visible(View root) {
        List<View> out = new ArrayList<>();
        flatten(root, out);
        return out;
    }

    private static void flatten(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) flatten(((ViewGroup) v).getChildAt(i), out);
    }

    /** The text of a label or button, or null for fields and other views. */
    private static String label(View v) {
        return v instanceof TextView && !(v instanceof EditText) ? ((TextView) v).getText().toString() : null;
    }

    /** The visible texts of all windows, in screen order. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) {
            for (View v : visible(root)) {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    public static boolean shows(String text) {
        for (String t : texts()) if (t.contains(text)) return true;
        return false;
    }

    /** Runs the main looper, its clock kept with real time, until the text shows or the wait is over. */
    public static boolean waitFor(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (shows(text)) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Taps the topmost visible view showing exactly, or else containing, the text; false when none shows. */
    public static boolean tap(String text) {
        View hit = find(text, true);
        if (hit == null) hit = find(text, false);
        while (hit != null && !hit.isClickable()) hit = hit.getParent() instanceof View ? (View) hit.getParent() : null;
        if (hit == null) return false;
        // The app drops a second tap within 550 ms; a user's taps are that far apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The first matching label of the topmost window that has one. */
    private static View find(String text, boolean exact) {
        View hit = null;
        for (View root : roots()) {
            for (View v : visible(root)) {
                String shown = label(v) == null ? null : label(v).trim();
                if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) { hit = v; break; }
            }
        }
        return hit;
    }

    /** Focuses and empties the text field that follows the caption showing the given text. */
    public static boolean field(String caption) {
        boolean after = false;
        for (View root : roots()) {
            for (View v : visible(root)) {
                if (after && v instanceof EditText) { v.requestFocus(); ((EditText) v).setText(""); return true; }
                if (label(v) != null && label(v).contains(caption)) after = true;
            }
        }
        return false;
    }

    /** Types into the focused (or else the first visible) text field. */
    public static boolean type(String text) {
        EditText field = null;
        for (View root : roots()) {
            View focus = root.findFocus();
            if (focus instanceof EditText) { field = (EditText) focus; continue; }
            if (field != null) continue;
            for (View v : visible(root)) if (v instanceof EditText) { field = (EditText) v; break; }
        }
        if (field == null) return false;
        field.append(text);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
