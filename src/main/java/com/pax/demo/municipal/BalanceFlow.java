/*
 * Runs the balance check as two background steps with UI updates posted back through the host. The
 * first step reads the card with a 30-second countdown, and the second looks the card up on the
 * server and shows both balances. A generation number taken from the host when the flow starts
 * lets every callback detect that the user has left. Any late result is then dropped.
 */
package com.pax.demo.municipal;

import android.app.AlertDialog;
import android.widget.TextView;

import com.pax.demo.R;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/** Handles the card scan, server lookup and balance result. */
public final class BalanceFlow {
    private final MunicipalMainActivity host; private final MunicipalUi ui; private final ExecutorService io; private final Runnable home; private final MunicipalApi api;
    /**
     * Holds the value returned by host.beginFlow in start; each background step checks it with
     * isFlowActive and posts through postIfActive so stale work never touches the screen.
     */
    private final NumberFormat money = NumberFormat.getIntegerInstance(new Locale("fa", "IR")); private long flowGeneration;

    public BalanceFlow(MunicipalMainActivity host, MunicipalUi ui, ExecutorService io, Runnable home) { this.host = host; this.ui = ui; this.io = io; this.home = home; api = new MunicipalApi(host); }

    public void start() {
        flowGeneration = host.beginFlow();
        ui.screen("مشاهده موجودی", "کارت را نزدیک کنید", R.drawable.ic_service_balance, "لطفاً کارت شهری را نزدیک نمایید", "کارت را نزدیک کنید؛ شناسه و بلوک اطلاعات NFC خوانده می\u200cشود، سپس موجودی قطعی از سرور دریافت خواهد شد.", 1, 1, home);
        ui.loadingLine("برای نزدیک نمودن کارت، ۳۰ ثانیه فرصت دارید.");
        TextView countdown = ui.countdownLine("زمان باقی\u200cمانده: ۳۰ ثانیه");
        // Shared by the countdown ticks, the timeout and the card reader; whichever calls
        // compareAndSet(false, true) first owns the outcome, and the others do nothing.
        AtomicBoolean done = new AtomicBoolean(false);
        // Schedules one tick per second, so the tick posted at 5000 ms shows 25; once done is set
        // the remaining ticks stop updating the text.
        for (int i = 1; i <= 30; i++) { final int remaining = 30 - i; host.postDelayed(() -> { if (!done.get()) countdown.setText("زمان باقی\u200cمانده: " + remaining + " ثانیه"); }, i * 1000L); }
        host.postDelayed(() -> { if (done.compareAndSet(false, true)) home.run(); }, 30000L);
        io.execute(() -> {
            try {
                // The reader gives up after 30000 ms or as soon as the flow is no longer active.
                MunicipalCardStore.CardInspection record = MunicipalCardStore.inspectCard(30000L, () -> host.isFlowActive(flowGeneration));
                // A card read after the timeout has already fired finds done set and is ignored,
                // so home is not followed by a server lookup.
                if (!host.isFlowActive(flowGeneration) || !done.compareAndSet(false, true)) return;
                host.postIfActive(flowGeneration, () -> loadBalanceFromServer(record));
            } catch (Exception e) { if (host.isFlowActive(flowGeneration) && done.compareAndSet(false, true)) host.postIfActive(flowGeneration, () -> host.fail("موجودی خوانده نشد", e)); }
        });
    }

    private void loadBalanceFromServer(MunicipalCardStore.CardInspection record) {
        // The lambdas dismiss the same dialog on either the success path or the failure path.
        AlertDialog progress = ui.showServerProgress("در حال دریافت موجودی کارت", "در حال دریافت موجودی کارت از سامانه…");
        io.execute(() -> {
            try {
                MunicipalApi.Registration registration = api.getCard(record.serial);
                if (!host.isFlowActive(flowGeneration)) return;
                // An unregistered card fails the flow instead of showing a balance of zero.
                if (!registration.registered) throw new IllegalStateException("کارت در سامانه ثبت نشده است؛ موجودی صفر فرض نشد");
                String maskedMobile = maskMobile(registration.mobile);
                host.postIfActive(flowGeneration, () -> {
                    if (progress != null) progress.dismiss();
                    // A negative chipBalance means the NFC block could not be read; otherwise the
                    // chip balance is shown and compared with the server balance.
                    String chipInfo = record.chipBalance >= 0 ? "موجودی NFC: " + UiFormat.money(record.chipBalance) + " ریال — " + (record.chipBalance == registration.balance ? "مطابق سرور" : "مغایر سرور") : "خواندن بلوک NFC ممکن نشد؛ موجودی نمایش\u200cداده\u200cشده از سرور است.";
                    showBalanceDialog(registration.balance, maskedMobile, record.serial, chipInfo);
                });
            } catch (Exception e) {
                if (!host.isFlowActive(flowGeneration)) return;
                host.postIfActive(flowGeneration, () -> { if (progress != null) progress.dismiss(); host.fail("دریافت اطلاعات کارت", e); });
            }
        });
    }

    private void showBalanceDialog(long balance, String mobile, String serial, String chipInfo) { ui.balanceDialog(balance, mobile, serial, chipInfo, home); }

    private String maskMobile(String mobile) {
        if (mobile == null) return "";
        String value = host.normalizeDigits(mobile).replaceAll("\\s+", "");
        if (!host.isValidMobile(value)) return "";
        // Keeps the first four characters and everything from index 7, with indices 4–6 replaced
        // by asterisks; an 11-character number shows 4 + 3 + 4 characters. Null or invalid input
        // yields an empty string.
        return value.substring(0, 4) + "***" + value.substring(7);
    }
}
