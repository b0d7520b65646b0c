/*
 * Hands a payment to an external payment app, but only after confirming that the configured
 * package is installed, signed by the pinned certificate and exposes an enabled, exported
 * activity. launch repeats that check, then builds an explicit intent carrying the operation's id
 * and amount and starts it for a result under REQUEST_CODE, which the host must match in
 * onActivityResult. Package, activity and fingerprint values all come from TerminalConfig once
 * requirePayment passes.
 */
package com.pax.demo.municipal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public final class PaymentGateway {
    public static final int REQUEST_CODE = 601;
    private PaymentGateway() {}

    /**
     * Throws if payment is not configured, the package is missing (PackageManager's
     * NameNotFoundException), no signer's SHA-256 fingerprint equals PSP_CERT_SHA256, or the
     * target activity cannot be called.
     */
    public static void validateInstalled(Activity host) throws Exception {
        TerminalConfig.requirePayment();
        PackageManager pm = host.getPackageManager();
        // API 28 and up fills signingInfo and older releases fill signatures, so the flag
        // requested matches the field read below.
        PackageInfo info = pm.getPackageInfo(TerminalConfig.value("PSP_PACKAGE"),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
        Signature[] signers = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signers = info.signingInfo.getApkContentsSigners();
        } else if (info.signatures != null) {
            signers = info.signatures;
        }
        boolean match = false;
        if (signers != null) {
            // Every signer is hashed and compared; one match among several signers is enough.
            for (Signature signer : signers) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray());
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, e.g. 0x0A gives 0a, so a 32-byte
                // digest yields 64 characters; the comparison ignores case.
                for (byte value : digest) hex.append(String.format(Locale.US, "%02x", value & 0xff));
                match |= hex.toString().equalsIgnoreCase(TerminalConfig.value("PSP_CERT_SHA256"));
            }
        }
        if (!match) throw new SecurityException("گواهی برنامه پرداخت با گواهی تأییدشده مطابقت ندارد");
        String activityName = TerminalConfig.value("PSP_ACTIVITY");
        // A leading dot marks a name relative to the package: .Pay with package p.q becomes
        // p.q.Pay.
        if (activityName.startsWith(".")) {
            activityName = TerminalConfig.value("PSP_PACKAGE") + activityName;
        }
        ActivityInfo activity = pm.getActivityInfo(
                new ComponentName(TerminalConfig.value("PSP_PACKAGE"), activityName), 0);
        // An unexported activity cannot be started from this app, and a disabled activity or
        // application would fail at launch.
        if (!activity.exported || !activity.enabled || !activity.applicationInfo.enabled) {
            throw new IllegalStateException("درگاه پرداخت دستگاه فعال یا قابل فراخوانی نیست");
        }
    }

    public static void launch(Activity host, OperationRecord op) throws Exception {
        validateInstalled(host);
        String activityName = TerminalConfig.value("PSP_ACTIVITY");
        if (activityName.startsWith(".")) {
            activityName = TerminalConfig.value("PSP_PACKAGE") + activityName;
        }
        // setComponent makes the intent explicit, so only the verified package's activity receives
        // it; the action string travels with it.
        Intent intent = new Intent("com.pax.demo.PAYMENT");
        intent.setComponent(new ComponentName(TerminalConfig.value("PSP_PACKAGE"), activityName));
        intent.putExtra("reference", op.id);
        intent.putExtra("amount", op.amount);
        intent.putExtra("currency", "IRR");
        host.startActivityForResult(intent, REQUEST_CODE);
    }
}
