/*
 * Runs a city-card recharge as a chain of screens, each step calling the next. The chain goes:
 * read the card over NFC, look it up on the server, optionally take a mobile number, pick an
 * amount, run the bank payment, submit the charge with an idempotency key, re-query the balance,
 * write that balance back to the card, then print a receipt. Blocking work runs on the io
 * executor, and results come back through host.postIfActive. Every post is gated by the generation
 * number taken from host.beginFlow in start(), so callbacks from an abandoned or restarted run are
 * dropped. Fields shared between worker and UI threads are volatile or atomic, and start() must
 * run before any other step.
 */
package com.pax.demo.municipal;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pax.demo.BuildConfig;
import com.pax.demo.R;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * شارژ کارت شهری؛ مراحل: اسکن NFC واقعی ← استعلام سرور / ثبت شماره همراه ← انتخاب مبلغ ← پرداخت بانکی ←
 * ثبت شارژ با UID واقعی و idempotency key ← دریافت موجودی نهایی سرور ← همگام‌سازی موجودی روی کارت ← تأیید/چاپ رسید.
 */
public final class RechargeFlow {
    /**
     * Supplies the flow-generation check, delayed and gated posting, keyboard control and
     * mobile-number validation used by every step.
     */
    private final MunicipalMainActivity host;
    private final MunicipalUi ui;
    private final MunicipalApi api;
    private final ExecutorService io;
    /**
     * Attached to every screen and to the "back to services" actions as the way out of the flow.
     */
    private final Runnable home;

    private String cardSerial = "";
    private String mobile = "";
    private long amount;
    /**
     * Created once per RechargeFlow object and never reset by start(), so restarts and charge
     * retries from this instance all send the same key.
     */
    private final String idempotencyKey = UUID.randomUUID().toString();
    /**
     * Generation number from host.beginFlow; workers compare it with host.isFlowActive before
     * touching the UI.
     */
    private volatile long flowGeneration;
    /**
     * Holds the most recent registration returned by the server lookup in checkRegistration.
     */
    private volatile MunicipalApi.Registration cardRegistration;
    /**
     * Blocks a second submitCharge or reprintReceipt while one is already running; the worker
     * clears it when done.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set as soon as the charge call returns; after that submitCharge refuses to send again, until
     * start() clears it.
     */
    private volatile boolean serverAccepted;
    private volatile boolean cardWriteVerified;
    /**
     * Lets only the first showChargeSuccess call start the receipt print.
     */
    private final AtomicBoolean receiptStarted = new AtomicBoolean(false);
    private volatile String receiptError = "";
    private volatile boolean receiptComplete;
    /**
     * -1 means no confirmed balance, and renderChargeSuccess shows a warning instead of an amount.
     */
    private volatile long finalBalance = -1;
    private volatile String finalVerificationError = "";

    public RechargeFlow(MunicipalMainActivity host, MunicipalUi ui, MunicipalApi api, ExecutorService io, Runnable home) {
        this.host = host;
        this.ui = ui;
        this.api = api;
        this.io = io;
        this.home = home;
    }

    /**
     * Gets a new generation first, so callbacks still queued from the previous run fail
     * isFlowActive. It then clears all per-run state except idempotencyKey.
     */
    public void start() {
        flowGeneration = host.beginFlow();
        cardSerial = "";
        mobile = "";
        amount = 0;
        serverAccepted = false;
        cardRegistration = null;
        receiptStarted.set(false);
        receiptError = "";
        receiptComplete = false;
        cardWriteVerified = false;
        finalBalance = -1;
        finalVerificationError = "";
        scanCard();
    }

    /**
     * The 30-second countdown and the NFC read race on the shared done flag, and only the side
     * whose compareAndSet wins continues. For example, if a card is read at 12 s, done becomes
     * true, and the timeout at 30 s finds it set and does nothing.
     */
    private void scanCard() {
        AtomicBoolean done = new AtomicBoolean(false);
        ui.screen("شارژ کارت شهری", "مرحله ۱ از ۷", R.drawable.ic_nfc,
                "لطفاً کارت شهری را نزدیک نمایید", "UID واقعی کارت خوانده می‌شود. سپس ثبت کارت و شماره همراه از سرور بررسی می‌شود؛ پس از شارژ موفق، موجودی نهایی کارت همگام و تأیید خواهد شد.", 1, 7, home);
        ui.loadingLine("شناسه UID واقعی به عنوان cardId سرور استفاده می‌شود؛ کارت را نزدیک کنید.");
        startCountdown(done, 30, () -> showFlowError("کارت شناسایی نشد", "در مهلت ۳۰ ثانیه کارت NFC شناسایی نشد."));
        io.execute(() -> {
            try {
                // Blocks for up to 30000 ms; the supplier lets the read stop early once this flow
                // is no longer active.
                CardRecord record = MunicipalCardStore.waitAndRead(30000, () -> host.isFlowActive(flowGeneration));
                if (!host.isFlowActive(flowGeneration) || !done.compareAndSet(false, true)) return;
                cardSerial = record.serial;
                host.postIfActive(flowGeneration, this::checkRegistration);
            } catch (Exception e) {
                // The error path also claims done, so a read failure and the countdown timeout
                // cannot both show an error screen.
                if (host.isFlowActive(flowGeneration) && done.compareAndSet(false, true)) {
                    host.postIfActive(flowGeneration, () -> showFlowError("کارت شناسایی نشد", e.getMessage()));
                }
            }
        });
    }

    private void checkRegistration() {
        // Captured once so both the success and failure posts are tied to the generation in which
        // the lookup started.
        long token = flowGeneration;
        ui.screen("شارژ کارت شهری", "مرحله ۲ از ۷", R.drawable.ic_phone,
                "در حال بررسی ثبت کارت در سرور", "در حال ارسال GET /internal/cards/{cardId}. اگر کارت ثبت نباشد یا شماره همراهی برای آن ثبت نشده باشد، صفحه ورود شماره اختیاری نمایش داده می‌شود.", 2, 7, home);
        ui.loadingLine("UID کارت: " + cardSerial);
        AlertDialog progress = ui.showServerProgress("استعلام کارت شهری", "در حال بررسی ثبت بودن کارت و شماره همراه در سرور…");
        io.execute(() -> {
            try {
                MunicipalApi.Registration registration = api.getCard(cardSerial);
                // A blocked status stops the flow only for a registered card; the exception is
                // routed to the error screen below.
                if (registration.registered && "blocked".equalsIgnoreCase(registration.status)) {
                    throw new IllegalStateException("این کارت در سرور مسدود است و امکان شارژ ندارد.");
                }
                cardRegistration = registration;
                // True when the card is unknown, has no mobile, or has a whitespace-only mobile
                // such as "  ", which trims to empty.
                boolean needsMobile = !registration.registered || registration.mobile == null || registration.mobile.trim().isEmpty();
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    if (needsMobile) registerMobile();
                    else chooseAmount();
                });
            } catch (Exception e) {
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    showFlowError("استعلام کارت از سرور ناموفق بود", e.getMessage() == null ? "بدون دریافت پاسخ سرور، شارژ آغاز نشد." : e.getMessage());
                });
            }
        });
    }

    private void registerMobile() {
        AtomicBoolean done = new AtomicBoolean(false);
        ui.screen("شارژ کارت شهری", "مرحله ۲ از ۷", R.drawable.ic_phone,
                "شماره همراه را وارد کنید (اختیاری)", "این کارت در سرور ثبت نیست یا شماره همراهی برای آن ذخیره نشده است. ورود شماره اختیاری است؛ اگر رد کنید، هر بار شارژ کردن دوباره این مرحله نمایش داده می‌شود. با ثبت شماره، سرور آن را هنگام شارژ دریافت می‌کند.", 2, 7, home);
        EditText input = ui.input("09xxxxxxxxx", InputType.TYPE_CLASS_NUMBER);
        // Caps input at 11 characters, the length of the 09xxxxxxxxx hint.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        ui.content().addView(input, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(64)));
        // Skipping claims done first, so a later timeout or auto-submit from the text watcher
        // cannot also advance the flow.
        ui.action("ادامه بدون ثبت شماره همراه", () -> {
            if (!done.compareAndSet(false, true)) return;
            host.hideKeyboard(input);
            mobile = "";
            chooseAmount();
        });
        ui.loadingLine("شناسه کارت: " + cardSerial);
        // If nothing is entered within 30 s, the flow moves to amount selection with mobile still
        // empty from start().
        startCountdown(done, 30, () -> { host.hideKeyboard(input); chooseAmount(); });
        input.addTextChangedListener(new TextWatcher() {
            private boolean submitted;
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // There is no confirm button: as soon as the digit-normalized text passes
            // isValidMobile, the number is taken. The submitted flag and done keep further edits
            // from advancing a second time.
            public void afterTextChanged(Editable val) {
                String normalized = host.normalizeDigits(val.toString());
                if (!submitted && host.isValidMobile(normalized) && done.compareAndSet(false, true)) {
                    submitted = true;
                    mobile = normalized;
                    host.hideKeyboard(input);
                    // Deferred through postIfActive, so the screen change runs after this text
                    // callback returns and only if the flow is still current.
                    host.postIfActive(flowGeneration, () -> chooseAmount());
                }
            }
        });
        input.requestFocus();
        host.showKeyboard(input);
    }

    private void chooseAmount() {
        ui.screen("شارژ کارت شهری", "مرحله ۳ از ۷", R.drawable.ic_service_recharge,
                "لطفاً مبلغ شارژ را انتخاب نمایید", "مبالغ به ریال هستند. پس از انتخاب مبلغ، کارت بانکی را بکشید و رمز را با صفحه‌کلید امن پایانه وارد کنید.", 3, 7, home);
        ui.loadingLine("شماره کارت: " + cardSerial);
        LinearLayout column = ui.vertical();
        // Fixed choices in rials; each card's click stores its own value from this loop and opens
        // the payment step.
        long[] amounts = {20_000L, 50_000L, 100_000L, 200_000L};
        for (long value : amounts) {
            TextView option = ui.amountCard(value, v -> { amount = value; confirmCharge(); });
            LinearLayout.LayoutParams params = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(65));
            params.bottomMargin = ui.dp(7);
            column.addView(option, params);
        }
        ui.content().addView(column, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.loadingLine("پس از تکمیل ورود کارت و رمز، درخواست POST /internal/cards/{cardId}/charge با UID واقعی به سرور ارسال می‌شود.");
    }

    private void confirmCharge() {
        if (TerminalConfig.paymentConfigured()) {
            host.purchase(new OperationRecord(OperationRecord.Kind.RECHARGE, cardSerial, mobile, amount));
            return;
        }
        ui.loadingLine("مبلغ انتخاب‌شده: " + UiFormat.money(amount) + " ریال");
        ui.loadingLine("شناسه کارت شهری: " + cardSerial);
        ui.loadingLine("شناسه یکتای درخواست: " + idempotencyKey);
        // The completion callback checks the flow is still active. Debug builds then re-verify the
        // physical card, while other builds go straight to submission.
        new DemoBankPayment(host, ui, io, flowGeneration, home).start("شارژ کارت شهری", amount, 4, 5, 7, () -> {
            if (!host.isFlowActive(flowGeneration)) return;
            if (BuildConfig.DEBUG) confirmDemoRechargeWithCityCard();
            else showAuthorizedRechargeSubmission();
        });
    }

    /**
     * Reached from the non-debug payment path or after the debug card re-check; it only shows the
     * summary, and submitCharge applies its own guards.
     */
    private void showAuthorizedRechargeSubmission() {
        if (!host.isFlowActive(flowGeneration)) return;
        ui.screen("ثبت شارژ در سرور", "مرحله ۶ از ۷", R.drawable.ic_service_recharge,
                "در حال ثبت شارژ", "در حال ارسال درخواست شارژ به سامانه و دریافت موجودی نهایی.", 6, 7, home);
        ui.loadingLine("UID / cardId: " + cardSerial);
        ui.loadingLine("مبلغ: " + UiFormat.money(amount) + " ریال");
        ui.loadingLine("شماره همراه: " + (mobile.isEmpty() ? "ارسال نمی‌شود" : mobile));
        submitCharge();
    }

    /**
     * Debug path: the card is read again and must have the same serial, compared ignoring case.
     * Submission follows only when TerminalConfig.demoWalletTestEnabled() is on; otherwise an
     * explanatory error is shown and nothing is posted to the server.
     */
    private void confirmDemoRechargeWithCityCard() {
        long token = flowGeneration;
        ui.screen("شارژ کارت شهری", "مرحله ۶ از ۷", R.drawable.ic_nfc,
                "همان کارت شهری را نزدیک کنید", "کارت شهری را دوباره روی NFC قرار دهید تا شناسه آن بررسی شود.", 6, 7, home);
        ui.loadingLine("UID مورد انتظار: " + cardSerial);
        io.execute(() -> {
            try {
                CardRecord current = MunicipalCardStore.waitAndRead(30_000, () -> host.isFlowActive(token));
                // A different card throws, and the catch below turns that into an error screen for
                // this generation.
                if (!cardSerial.equalsIgnoreCase(current.serial)) {
                    throw new IllegalStateException("کارت NFC متفاوت است؛ کارت اولیه را نزدیک کنید.");
                }
                if (!host.isFlowActive(token)) return;
                if (TerminalConfig.demoWalletTestEnabled()) {
                    host.postIfActive(token, this::showAuthorizedRechargeSubmission);
                } else {
                    host.postIfActive(token, () -> showFlowError(
                            "ثبت شارژ در سرور مجاز نیست",
                            "کارت NFC تأیید شد، اما سرور آزمایشیِ مجاز برای شارژ بدون تراکنش بانکی تنظیم نشده است. هیچ POST شارژ ارسال نشده و موجودی کارت یا سرور تغییر نکرده است. برای ثبت و تبادل واقعی اطلاعات شارژ در حالت دمو، باید نشانی سرور آزمایشی و DEMO_WALLET_TEST_ENABLED=true در بیلد Debug تنظیم شوند."));
                }
            } catch (Exception e) {
                host.postIfActive(token, () -> showFlowError("آزمون NFC/سرور ناموفق بود", e.getMessage() == null ? "کارت شهری تأیید نشد." : e.getMessage()));
            }
        });
    }

    /**
     * Guard order matters. The config flag is checked first, then serverAccepted, so a retry after
     * a successful charge is refused. Only then is busy claimed, so concurrent taps cannot start
     * two requests.
     */
    private void submitCharge() {
        if (!TerminalConfig.demoWalletTestEnabled()) {
            showFlowError(
                    "شارژ متوقف شد",
                    "ثبت شارژ بدون تأیید پرداخت فقط در محیط آزمایشی غیرتولیدی با گزینه DEMO_WALLET_TEST_ENABLED مجاز است. موجودی کارت و سرور تغییر نکرد.");
            return;
        }
        if (serverAccepted) {
            showFlowError("شارژ قبلاً ارسال شده است", "درخواست شارژ قبلاً پاسخ موفق داشته است؛ برای جلوگیری از افزایش دوبارهٔ موجودی، دوباره ارسال نمی‌شود.");
            return;
        }
        if (!busy.compareAndSet(false, true)) return;
        long token = flowGeneration;
        AlertDialog progress = ui.showServerProgress("ثبت شارژ", "در حال ارسال POST /internal/cards/{cardId}/charge. سپس موجودی قطعی سرور بررسی می‌شود.");
        io.execute(() -> {
            try {
                // If this call throws, serverAccepted stays false and showChargeError offers a
                // retry with the same idempotencyKey.
                MunicipalApi.ChargeResult charged = api.chargeTestCard(cardSerial, mobile, amount, idempotencyKey);
                // Set immediately after the charge succeeds, before verification, so a failure in
                // the follow-up steps can never allow a resend.
                serverAccepted = true;
                MunicipalApi.Registration current = null;
                String verificationError = "";
                // A failed follow-up lookup is only recorded as text; the charge still counts as
                // accepted and the flow continues.
                try {
                    current = api.getCard(cardSerial);
                    if (!current.registered) {
                        throw new IllegalStateException("سرور شارژ را پذیرفت، اما کارت در استعلام بعدی پیدا نشد.");
                    }
                } catch (Exception e) {
                    current = null;
                    verificationError = e.getMessage() == null ? "استعلام تکمیلی ناموفق بود." : e.getMessage();
                }
                String verifyError = verificationError;
                // The re-queried server balance is preferred, and the charge response is the
                // fallback. For example, a charge response of 150000 with a failed lookup gives
                // 150000 plus error text, while a successful lookup returning 150000 uses the
                // lookup's value.
                long serverBalance = current != null ? current.balance : charged.balance;
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    // A negative balance skips the card write and goes straight to the success
                    // screen with a do-not-resend note.
                    if (serverBalance >= 0) writeBalanceToCard(serverBalance, verifyError);
                    else showChargeSuccess(serverBalance, (verifyError.isEmpty() ? "" : verifyError + "\n") + "شارژ سرور پاسخ داده شد، اما موجودی نهایی برای نوشتن روی کارت قابل تأیید نیست؛ شارژ را دوباره ارسال نکنید.");
                });
            } catch (Exception e) {
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    showChargeError(e);
                });
            } finally {
                // Released whether the charge succeeded or failed, so showChargeError's retry can
                // claim it again.
                busy.set(false);
            }
        });
    }

    /**
     * Also used by the retry button on the write-failure screen; it only rewrites the card and
     * never calls the charge API.
     */
    private void writeBalanceToCard(long balance, String verificationError) {
        if (balance < 0) {
            showChargeSuccess(balance, verificationError + "\nموجودی برای نوشتن روی کارت معتبر نیست.");
            return;
        }
        ui.screen("همگام‌سازی موجودی کارت", "مرحله ۶ از ۷", R.drawable.ic_nfc,
                "همان کارت NFC را دوباره نزدیک کنید", "شارژ سمت سرور پذیرفته شد. برای همگام‌سازی موجودی تأییدشده، همان کارت با UID نمایش‌داده‌شده را دوباره روی NFC نگه دارید.", 6, 7, home);
        ui.loadingLine("UID کارت: " + cardSerial);
        ui.loadingLine("موجودی نهایی سرور: " + UiFormat.money(balance) + " ریال");
        ui.loadingLine("موجودی نهایی سامانه در کارت ذخیره و سپس کنترل می‌شود.");
        ui.loadingLine("کلید A تنظیم‌شده در پروفایل تست استفاده می‌شود.");
        AlertDialog progress = ui.showServerProgress("نوشتن موجودی کارت", "همان کارت را حداکثر تا ۳۰ ثانیه روی NFC نگه دارید…");
        long token = flowGeneration;
        io.execute(() -> {
            try {
                // Writes to the card whose serial matches cardSerial within 30 s. On success, the
                // balance shown is the one in the returned card record.
                CardRecord written = MunicipalCardStore.writeBalance(30_000, balance, cardSerial, () -> host.isFlowActive(token));
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    // The only place this flag is set; renderChargeSuccess uses it to choose
                    // between the synced and the unverified message.
                    cardWriteVerified = true;
                    showChargeSuccess(written.balance, verificationError);
                });
            } catch (Exception e) {
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    showCardWriteFailure(balance, verificationError, e);
                });
            }
        });
    }

    private void showCardWriteFailure(long balance, String verificationError, Exception error) {
        ui.screen("شارژ سرور ثبت شد؛ نوشتن کارت ناموفق بود", "مرحله ۶ از ۷", R.drawable.ic_error,
                "شارژ را دوباره ارسال نکنید", "سرور شارژ را قبلاً پذیرفته است. همگام‌سازی کارت انجام نشد؛ برای جلوگیری از شارژ دوباره، دکمه تلاش مجدد فقط همگام‌سازی کارت را تکرار می‌کند.", 4, 4, home);
        ui.loadingLine("UID کارت: " + cardSerial);
        ui.loadingLine("موجودی مورد انتظار: " + UiFormat.money(balance) + " ریال");
        ui.loadingLine("خطای نوشتن/تأیید کارت: " + (error.getMessage() == null ? "خطای سخت‌افزاری ناشناخته" : error.getMessage()));
        if (verificationError != null && !verificationError.isEmpty()) {
            ui.loadingLine("استعلام تکمیلی سرور: " + verificationError);
        }
        // Retrying repeats only the card write with the same balance and verification text.
        ui.action("تلاش دوباره برای همگام‌سازی کارت (بدون شارژ دوباره)", () -> writeBalanceToCard(balance, verificationError));
        // Finishing here leaves cardWriteVerified false, so the summary shows the unsynced-card
        // warning.
        ui.action("پایان بدون نوشتن مجدد", () -> showChargeSuccess(balance, "موجودی سرور ثبت شده است؛ مقدار کارت تأیید نشده. " + (error.getMessage() == null ? "" : error.getMessage())));
        ui.action("بازگشت به خدمات", home);
    }

    /**
     * The final values are stored in fields before anything else. The first call starts printing,
     * and its callback renders whatever these fields hold when printing ends. A later call
     * re-renders at once only if printing has already finished; otherwise the pending print
     * callback shows the newer values.
     */
    private void showChargeSuccess(long balance, String verificationError) {
        finalBalance = balance;
        finalVerificationError = verificationError == null ? "" : verificationError;
        if (receiptStarted.compareAndSet(false, true)) {
            long token = flowGeneration;
            ui.screen("چاپ رسید شارژ", "مرحله ۷ از ۷", R.drawable.ic_service_recharge,
                    "در حال چاپ رسید شارژ", "درخواست شارژ سرور پاسخ موفق داشته است. رسید عملیات شارژ چاپ می‌شود.", 7, 7, home);
            ui.loadingLine("مبلغ: " + UiFormat.money(amount) + " ریال");
            ui.loadingLine("شناسه کارت: " + cardSerial);
            AlertDialog progress = ui.showServerProgress("چاپ رسید", "در حال ارسال فرمان چاپگر PAX…");
            io.execute(() -> {
                String errorText = "";
                try {
                    MunicipalPrinter.printReceipt("رسید شارژ کارت شهری", amount, "", cardSerial);
                } catch (Exception e) {
                    errorText = e.getMessage() == null ? "چاپ رسید ناموفق بود." : e.getMessage();
                }
                // The error text is stored before receiptComplete is set, so a caller that sees
                // completion also sees this print's error.
                receiptError = errorText;
                receiptComplete = true;
                String printError = errorText;
                host.postIfActive(token, () -> {
                    dismiss(progress);
                    renderChargeSuccess(finalBalance, finalVerificationError, printError);
                });
            });
            return;
        }
        if (receiptComplete) renderChargeSuccess(finalBalance, finalVerificationError, receiptError);
    }

    private void renderChargeSuccess(long balance, String verificationError, String printError) {
        // Printing counts as successful when there is no error text, whether it is null or empty.
        boolean printed = printError == null || printError.isEmpty();
        ui.screen("شارژ کارت شهری", "مرحله ۷ از ۷", printed ? R.drawable.ic_success : R.drawable.ic_error,
                printed ? "شارژ ثبت و رسید چاپ شد" : "شارژ ثبت شد؛ چاپ رسید ناموفق بود",
                "ورود کارت و رمز تکمیل شد؛ درخواست شارژ به سرور ارسال و موجودی نهایی از پاسخ/استعلام سامانه دریافت شد.",
                7, 7, home);
        ui.addSummary(amount);
        // finalBalance -1, or any negative value, means the server balance could not be confirmed.
        if (balance >= 0) ui.loadingLine("موجودی نهایی سرور: " + UiFormat.money(balance) + " ریال");
        else ui.loadingLine("سرور درخواست را پذیرفت؛ موجودی قطعی قابل استعلام نیست. شارژ را دوباره ارسال نکنید.");
        if (cardWriteVerified) ui.loadingLine("موجودی کارت همگام‌سازی و تأیید شده است.");
        else ui.loadingLine("هشدار: همگام‌سازی موجودی روی تراشه کارت تأیید نشده است.");
        if (!verificationError.isEmpty()) {
            ui.loadingLine("جزئیات استعلام تکمیلی: " + verificationError);
            ui.loadingLine("برای جلوگیری از شارژ تکراری، درخواست شارژ را دوباره ارسال نکنید.");
        }
        if (printed) ui.loadingLine("رسید شارژ چاپ شد.");
        else ui.loadingLine("خطای چاپ: " + (printError == null ? "نامشخص" : printError));
        ui.loadingLine("شناسه کارت: " + cardSerial);
        ui.loadingLine("شناسه یکتای درخواست: " + idempotencyKey);
        // The reprint action appears only after a failed print and never repeats the charge.
        if (!printed) ui.action("تلاش دوباره برای چاپ رسید (بدون شارژ مجدد)", this::reprintReceipt);
        ui.action("مشاهده موجودی از سرور", () -> new BalanceFlow(host, ui, io, home).start());
        ui.action("آزمون‌های دستگاه", host::showDiagnostics);
        ui.action("بازگشت به خدمات", home);
    }

    /**
     * Uses the same busy guard as submitCharge to ignore repeated taps. It updates receiptError
     * and receiptComplete, so later success renders show the reprint result.
     */
    private void reprintReceipt() {
        long token = flowGeneration;
        if (!busy.compareAndSet(false, true)) return;
        AlertDialog progress = ui.showServerProgress("چاپ مجدد رسید", "فقط رسید چاپ می‌شود؛ هیچ شارژ یا درخواست سروری تکرار نمی‌شود.");
        io.execute(() -> {
            String errorText = "";
            try {
                MunicipalPrinter.printReceipt("رسید شارژ کارت شهری • چاپ مجدد", amount, "", cardSerial);
            } catch (Exception e) {
                errorText = e.getMessage() == null ? "چاپ مجدد ناموفق بود." : e.getMessage();
            }
            receiptError = errorText;
            receiptComplete = true;
            String finalError = errorText;
            host.postIfActive(token, () -> {
                dismiss(progress);
                renderChargeSuccess(finalBalance, finalVerificationError, finalError);
            });
            // Released after the result is posted, which allows another reprint.
            busy.set(false);
        });
    }

    /**
     * The retry calls submitCharge with the unchanged idempotencyKey, and all of submitCharge's
     * guards apply again.
     */
    private void showChargeError(Exception e) {
        ui.screen("ثبت شارژ انجام نشد", "مرحله ۶ از ۷", R.drawable.ic_error,
                "سرور پاسخ موفق نداد", e.getMessage() == null ? "خطای ارتباط یا پاسخ نامعتبر رخ داد." : e.getMessage(), 4, 4, home);
        ui.loadingLine("اگر ارتباط هنگام دریافت پاسخ قطع شده باشد، ممکن است سرور درخواست را دریافت کرده باشد.");
        ui.loadingLine("تلاش مجدد از همان شناسهٔ یکتا استفاده می‌کند تا از شارژ تکراری جلوگیری شود، مشروط به پشتیبانی سرور از idempotencyKey.");
        ui.loadingLine("شناسه یکتا: " + idempotencyKey);
        ui.action("تلاش مجدد با همان شناسه", this::submitCharge);
        ui.action("بازگشت بدون ارسال مجدد", home);
        ui.action("تنظیمات اتصال و آزمون‌ها", host::showDiagnostics);
    }

    /**
     * The restart action calls start(), which gets a new generation but keeps this instance's
     * idempotencyKey.
     */
    private void showFlowError(String title, String message) {
        ui.screen(title, "فرایند شارژ کارت شهری", R.drawable.ic_error, title, message == null ? "عملیات انجام نشد." : message, 1, 7, home);
        ui.action("تلاش دوباره از ابتدا", this::start);
        ui.action("بازگشت به خدمات", home);
    }

    /**
     * The timeout fires after seconds × 1000 ms, for example 30000 ms for 30, and runs only if the
     * flow is still active and nothing else has claimed done.
     */
    private void startCountdown(AtomicBoolean done, int seconds, Runnable timeout) {
        for (int i = 1; i <= seconds; i++) {
            host.postDelayed(() -> {
                if (!done.get() && host.isFlowActive(flowGeneration)) {
                }
            }, (long) i * 1000);
        }
        host.postDelayed(() -> {
            if (host.isFlowActive(flowGeneration) && done.compareAndSet(false, true)) timeout.run();
        }, (long) seconds * 1000);
    }

    /**
     * Ignores a null dialog or one that is no longer showing, so error and success posts can call
     * it unconditionally.
     */
    private void dismiss(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
