/*
 * Stand-in for the PSP payment app on the terminal: a package installed into Robolectric's
 * package manager, signed with a certificate made at start and exposing an exported payment
 * activity. When the user answers it, it reports the payment to the municipal server stand-in
 * (as the payment processor would) and returns a result to the calling activity.
 */
package com.pax.demo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;
import java.security.SecureRandom;

public final class PspApp {
    public static final String PACKAGE = "ir.shaparak.psp.standin";
    public static final String ACTIVITY = PACKAGE + ".PaymentActivity";

    private final MunicipalServer server;
    private final String certSha256;

    private PspApp(MunicipalServer server, String certSha256) {
        this.server = server;
        this.certSha256 = certSha256;
    }

    public static PspApp install(Context context, MunicipalServer server) throws Exception {
        byte[] cert = MunicipalServer.selfSigned("PSP stand-in", "dns:psp.localhost").getCertificate("key").getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) hex.append(String.format("%02x", b));
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = ACTIVITY;
        activity.exported = true;
        activity.enabled = true;
        activity.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        info.activities = new ActivityInfo[] {activity};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        return new PspApp(server, hex.toString());
    }

    public String certSha256() { return certSha256; }

    /** The payment request the app is showing, or null when none was started. */
    public Intent request(Activity caller) {
        ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
        return next != null && new ComponentName(PACKAGE, ACTIVITY).equals(next.intent.getComponent()) ? next.intent : null;
    }

    /** The user approves or declines the shown request; false when no request is shown. */
    public boolean answer(Activity caller, boolean approve) {
        Intent request = request(caller);
        if (request == null) return false;
        shadowOf(caller).getNextStartedActivityForResult();
        String reference = request.getStringExtra("reference");
        long amount = request.getLongExtra("amount", 0);
        StringBuilder tracking = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 12; i++) tracking.append(random.nextInt(10));
        server.recordPayment(reference, amount, approve, tracking.toString());
        Intent data = new Intent().putExtra("reference", reference).putExtra("amount", amount)
                .putExtra("status", approve ? "approved" : "declined").putExtra("trackingCode", tracking.toString());
        shadowOf(caller).receiveResult(request, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return true;
    }
}
