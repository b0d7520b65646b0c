/*
 * Runs the municipal terminal's single activity. It builds the shared UI, admin-setup, API and
 * journal helpers, shows the home menu, hands recharge, ticket and balance work to separate flow
 * objects, and hosts a set of read-only diagnostic tests. Network, NFC, printer and card-reader
 * work runs on one single-thread executor, and results from tasks started here come back to the
 * main thread only through postIfActive, postDiagnosticResult or postDelayed. Most screen changes
 * call beginFlow, which bumps a generation counter and clears pending handler callbacks, so work
 * started for an earlier screen finds its token stale and drops its result. The operation journal
 * gates money movement: a non-terminal record sends recharge and ticket taps to recovery and
 * blocks profile edits through requireEditableProfile.
 */
package com.pax.demo.municipal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pax.demo.BuildConfig;
import com.pax.demo.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Municipal payment-terminal demo: navigation, lifecycle, transaction
 * routing and flow-generation control.
 */
public class MunicipalMainActivity extends Activity {
    /**
     * One worker thread is shared with AdminSetup and every flow object, so background jobs run
     * one at a time in submission order; a job blocked waiting for a card delays any job queued
     * after it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used for timeouts and delayed keyboard display; beginFlow wipes all of
     * its pending callbacks, so only work scheduled for the current screen survives.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MunicipalUi ui;
    private AdminSetup admin;
    private MunicipalApi api;
    private OperationJournal journal;
    /**
     * Holds the payment flow that may be waiting on an external result, so onActivityResult can
     * route back to it; showHome clears it.
     */
    private TransactionFlow transaction;
    /**
     * Screen generation counter; async callbacks capture a value and run only while it still
     * matches. It is written under the activity lock in beginFlow and is volatile so the
     * unsynchronized reads in postDelayed, showKeyboard and activeGeneration see the latest value.
     */
    private volatile long generation;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Municipal POS screens contain balances and token QR codes; keep them
        // out of screenshots and the Recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Configuration is initialized before the helpers are built and before showHome, which
        // already calls TerminalConfig.apiConfigured.
        TerminalConfig.initialize(this);
        ui = new MunicipalUi(this);
        admin = new AdminSetup(this, ui, io);
        api = new MunicipalApi(this); journal = new OperationJournal(this);
        // Starting at home also runs the journal check, so an unfinished operation is surfaced as
        // soon as the activity opens.
        showHome();
    }

    public void showHome() {
        // Invalidates any running flow first, so a late result from the previous screen cannot
        // overwrite the home screen.
        beginFlow();
        if (admin != null) admin.close();
        transaction = null; ui.resetForHome();

        OperationRecord record;
        try {
            record = journal.load();
            // Records in a terminal state need no recovery and are cleared here; only a
            // non-terminal record survives as pending.
            if (record != null && record.terminal()) {
                journal.clearCompleted();
                record = null;
            }
        } catch (Exception error) {
            // An unreadable journal stops all financial services and leaves the file in place. The
            // error action leads to diagnostics rather than home, since showHome would reload the
            // same journal, and the early return means no menu is built.
            ui.showError("پرونده تراکنش قابل خواندن نیست", "برای جلوگیری از عملیات تکراری، خدمات مالی متوقف شد. پرونده موجود حذف نشده است؛ با پشتیبانی تماس بگیرید.", this::showDiagnostics);
            return;
        }
        // Effectively-final copy so the click lambdas below can capture the load result.
        final OperationRecord pending = record;

        // A pending operation must be recovered before any new financial flow starts.
        View.OnClickListener recharge = v -> {
            // With a pending record, recharge and ticket taps resume that operation instead of
            // starting new work; without server configuration they open admin setup.
            if (pending != null) recover();
            else if (!TerminalConfig.apiConfigured()) { admin.open(); }
            else new RechargeFlow(MunicipalMainActivity.this, ui, api, io, MunicipalMainActivity.this::showHome).start();
        };
        View.OnClickListener ticket = v -> {
            // Same gating as the recharge listener: pending record first, then configuration.
            if (pending != null) recover();
            else if (!TerminalConfig.apiConfigured()) { admin.open(); }
            else new TicketFlow(MunicipalMainActivity.this, ui, api, io, MunicipalMainActivity.this::showHome).start();
        };
        // The balance action checks only configuration, not the pending record, so a balance check
        // stays available while an operation is unfinished.
        ui.showHome(recharge, v -> {
            if (!TerminalConfig.apiConfigured()) admin.open();
            else new BalanceFlow(MunicipalMainActivity.this, ui, io, MunicipalMainActivity.this::showHome).start();
        }, ticket);

        if (pending != null) ui.addHomeNotice("تراکنش ناتمام • پیگیری بدون پرداخت دوباره", this::recover);
        // The setup notice requires that nothing is pending, so at most one of the two notices is
        // ever added.
        if (pending == null && !TerminalConfig.apiConfigured()) ui.addHomeNotice("راه‌اندازی پایانه • ورود مسئول استقرار", admin::open);
        ui.setDiagnosticsAction(this::showDiagnostics);
    }

    public void purchase(OperationRecord record) {
        // Stored in the field before startPayment so that a result delivered to onActivityResult
        // finds this flow. No beginFlow call is made here, so the caller's generation stays
        // current.
        transaction = new TransactionFlow(this, ui, api, io, journal, record);
        transaction.startPayment();
    }

    public void recover() {
        try {
            // Reloads from the journal rather than trusting any in-memory flow, so recovery also
            // works after transaction was cleared.
            OperationRecord record = journal.load();
            // An empty journal means there is nothing to recover, so home is rebuilt instead.
            if (record == null) { showHome(); return; }
            // beginFlow runs only once a record is known; with an empty journal, showHome begins
            // its own flow instead.
            beginFlow(); transaction = new TransactionFlow(this, ui, api, io, journal, record); transaction.resume();
        } catch (Exception error) {
            // Journal read errors go to the generic error screen, whose action returns home.
            fail("پیگیری تراکنش", error);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the payment request code is handled here; results for any other request code are
        // ignored.
        if (requestCode != PaymentGateway.REQUEST_CODE) return;
        // A live flow verifies its own payment; when none is held, the journal record is resumed
        // through recover.
        if (transaction != null) transaction.verifyPayment();
        else recover();
    }

    public void showDiagnostics() {
        // Starts a new generation and closes admin setup before building the menu, so results of a
        // previous test are dropped.
        beginFlow();
        if (admin != null) admin.close(); ui.showDiagnostics(this::showHome);
        ui.action("تنظیمات اتصال سرور و کلید کارت", admin::open);
        ui.action("تست موجودی کارت", this::testBalanceService);
        ui.action("تست شارژ کارت", this::testRechargeService);
        ui.action("تست بلیت یک‌بارمصرف", this::testTicketService);
        ui.action("آزمون ارتباط با سرور", this::testServerConnection);
        ui.action("بررسی Swagger سرور", this::testOpenApiPaths);
        ui.action("آزمون کارت نمونه سرور", this::testAuthenticatedCardRoute);
        ui.action("آزمون NFC", this::testNfcOnly);
        ui.action("آزمون چاپگر", this::testPrinter);
        ui.action("آزمون کارت‌خوان بانکی", this::testBankInput);
        ui.action("بازگشت به صفحه اصلی", this::showHome);
    }

    private boolean isPaxTerminal() {
        // Null-safe and case-insensitive: both build fields are upper-cased with Locale.US, which
        // avoids locale-specific casing rules such as the Turkish dotless i.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase(Locale.US);
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
        // A match on the manufacturer or on either model substring counts as terminal hardware;
        // anything else is treated as a phone.
        return manufacturer.contains("PAX")
            || model.contains("A8900")
            || model.contains("A89");
    }

    /** Selects the real PAX NFC test only on PAX hardware. */
    private void testBalanceService() {
        // Each service test first requires server configuration and opens admin setup otherwise.
        if (!TerminalConfig.apiConfigured()) { admin.open(); return; }
        if (isPaxTerminal()) testCardAndServer();
        else testPhoneServerCardLookup();
    }

    /** Starts the recharge flow on PAX hardware, otherwise a read-only phone test. */
    private void testRechargeService() {
        if (!TerminalConfig.apiConfigured()) { admin.open(); return; }
        if (isPaxTerminal()) {
            if (recoveringPending()) return;
            // On terminal hardware the real recharge flow runs with showDiagnostics as its
            // completion callback, so finishing returns to the test menu rather than home.
            new RechargeFlow(MunicipalMainActivity.this, ui, api, io,
                MunicipalMainActivity.this::showDiagnostics).start();
        } else {
            testPhoneRechargeReadOnly();
        }
    }

    /** Starts the ticket flow on PAX hardware, otherwise a read-only route probe. */
    private void testTicketService() {
        if (!TerminalConfig.apiConfigured()) { admin.open(); return; }
        if (isPaxTerminal()) {
            if (recoveringPending()) return;
            // Same pattern as the recharge test: the real ticket flow, returning to diagnostics
            // when done.
            new TicketFlow(MunicipalMainActivity.this, ui, api, io,
                MunicipalMainActivity.this::showDiagnostics).start();
        } else {
            testPhoneTicketReadOnly();
        }
    }

    /**
     * The home gate for the terminal's money-moving tests: an unfinished journal record is
     * recovered instead, and a journal that cannot be read stops the test.
     */
    private boolean recoveringPending() {
        try {
            OperationRecord record = journal.load();
            if (record == null || record.terminal()) return false;
            recover();
        } catch (Exception error) {
            fail("پیگیری تراکنش", error);
        }
        return true;
    }

    /** Phone-mode recharge test: reads the sample card from the server; no recharge is sent. */
    private void testPhoneRechargeReadOnly() {
        // Token for this screen; the background result is shown only if no other screen has
        // started in the meantime.
        long token = beginFlow();
        ui.screen("تست شارژ با گوشی", "فقط خواندن داده واقعی سرور",
            R.drawable.ic_service_recharge, "بررسی کارت نمونه قبل از شارژ",
            "گوشی نمی‌تواند بلوک کارت PAX را بنویسد و بانک نمایشی، پرداخت معتبر نیست. برای این تست، وضعیت واقعی CARD-100 از سرور استعلام می‌شود؛ هیچ شارژی ثبت نمی‌شود.", 1, 1, this::showDiagnostics);
        ui.loadingLine("GET /internal/cards/CARD-100");
        ui.loadingLine("برای تست نوشتن NFC، خود دستگاه PAX و شارژ موفق در محیط آزمایشی مجاز لازم است.");
        io.execute(() -> {
            try {
                // Only the card read runs; the recharge step is never called in phone mode.
                MunicipalApi.Registration card = api.probeKnownCardAccess();
                postDiagnosticResult(token, "تست شارژ با گوشی", true,
                    "سرور کارت را خواند؛ بخش شارژ و نوشتن NFC روی گوشی اجرا نشده است.",
                    cardDetails("CARD-100", card), null);
            } catch (Exception e) {
                // A null exception message falls back to fixed text, and the detail line states
                // that no recharge was sent.
                postDiagnosticResult(token, "تست شارژ با گوشی", false,
                    e.getMessage() == null ? "خواندن داده سرور ناموفق بود." : e.getMessage(),
                    new String[]{"شارژ ارسال نشد؛ موجودی تغییر نکرد."}, null);
            }
        });
    }

    /**
     * Phone-mode ticket test: checks server health and probes the ticket route.
     * In Debug builds it also offers a separate, explicitly confirmed demo ticket.
     */
    private void testPhoneTicketReadOnly() {
        long token = beginFlow();
        ui.screen("تست بلیت یک‌بارمصرف", "اتصال واقعی سرور، فقط خواندنی",
            R.drawable.ic_service_ticket, "در حال بررسی مسیر صدور بلیت",
            "آزمون مستقیم مسیر /internal/tickets با یک درخواست GET احراز هویت‌شده انجام می‌شود. پاسخ HTTP 405 برای مسیر POST-only طبیعی است؛ هیچ بلیت صادر و هیچ پرداختی ثبت نمی‌شود.", 1, 1, this::showDiagnostics);
        ui.loadingLine("GET /internal/health و GET /internal/tickets");
        ui.loadingLine("طبق پاسخ Swagger شما، POST /internal/tickets بلیت را با ticket.code بازمی‌گرداند.");
        io.execute(() -> {
            try {
                JSONObject health = api.healthCheck();
                // A health response that lacks ok or has ok=false aborts before the ticket route
                // is probed; the thrown exception lands in the catch below and reports failure.
                if (!health.optBoolean("ok", false)) {
                    throw new IllegalStateException("سلامت سرور ok=true نبود؛ درخواست صدور بلیت اجرا نشد.");
                }
                String routeStatus = api.probeTicketPostRoute();
                // Uses postIfActive rather than postDiagnosticResult because the debug actions must
                // be appended after the result screen is built, inside the same guarded main-thread
                // callback.
                postIfActive(token, () -> {
                    showDiagnosticResult("تست مسیر بلیت یک‌بارمصرف", true,
                        "سلامت سرور و مسیر صدور بلیت بررسی شدند؛ هنوز بلیتی صادر نشده است.",
                        new String[]{"سلامت سرور: GET /internal/health پاسخ ok=true داد.",
                            routeStatus,
                            "پاسخ صدور POST طبق Swagger: ticket.code",
                            "پرداخت بانکی: انجام نشده؛ POST صدور هنوز اجرا نشده است."}, null);
                    // The button that can create a real server ticket exists only in debug builds;
                    // offerExplicitDemoTicket and issueExplicitDemoTicket check DEBUG again.
                    if (BuildConfig.DEBUG) {
                        ui.action("صدور واقعی یک بلیت تستی ۵٬۰۰۰ ریالی", this::offerExplicitDemoTicket);
                        ui.loadingLine("این دکمه فقط با تأیید جداگانه، بلیت واقعی سمت سرور ایجاد می‌کند.");
                    }
                });
            } catch (Exception e) {
                postDiagnosticResult(token, "تست مسیر بلیت یک‌بارمصرف", false,
                    e.getMessage() == null ? "ارتباط با مسیر بلیت ناموفق بود." : e.getMessage(),
                    new String[]{"مسیر مورد بررسی: GET /internal/tickets",
                        "این آزمون به /openapi.json یا صفحه Swagger وابسته نیست.",
                        "هیچ درخواست صدور بلیت ارسال نشد."}, null);
            }
        });
    }

    /** Keeps double taps from sending more than one demo ticket request at a time. */
    private final AtomicBoolean demoTicketSubmission = new AtomicBoolean(false);

    /**
     * Debug builds only: asks for explicit confirmation before issuing a real
     * 5,000-rial test ticket on the server without any bank payment.
     */
    public void offerExplicitDemoTicket() {
        // get() only screens out a request already in flight; the atomic claim happens in
        // issueExplicitDemoTicket, because two dialogs could still both be confirmed.
        if (!BuildConfig.DEBUG || demoTicketSubmission.get()) return;
        if (!TerminalConfig.apiConfigured()) {
            ui.showError("کلید سرور تنظیم نیست", "برای ارسال درخواست معتبر X-Citizen-Key باید در تنظیمات اتصال وارد شود.", this::showDiagnostics);
            return;
        }
        // Nothing is sent until the positive button runs; cancelling leaves demoTicketSubmission
        // untouched.
        new AlertDialog.Builder(this)
            .setTitle("صدور بلیت واقعی آزمایشی از سرور؟")
            .setMessage("این عملیات یک POST واقعی به /internal/tickets ارسال می‌کند و ممکن است یک بلیت قابل‌استفاده با مبلغ ۵٬۰۰۰ ریال ایجاد کند. پرداخت بانکی انجام نشده و هیچ کد رهگیری بانکی جعل نمی‌شود. فقط اگر برای آزمون این سرور مجوز دارید ادامه دهید. از ارسال تکراری بعد از خطای شبکه پرهیز کنید.")
            .setNegativeButton("انصراف", (dialog, which) -> { /* No POST has occurred. */ })
            .setPositiveButton("تأیید صدور بلیت تستی", (dialog, which) -> issueExplicitDemoTicket())
            .show();
    }

    private void issueExplicitDemoTicket() {
        // compareAndSet claims the single submission slot, so a second confirmation while the
        // first request is running returns here without sending. The slot is released in the
        // finally block of the background task.
        if (!BuildConfig.DEBUG || !demoTicketSubmission.compareAndSet(false, true)) return;

        // Unique key for this single request; it is also shown to the operator.
        String idempotencyKey = UUID.randomUUID().toString();
        // A fresh generation makes callbacks from earlier screens stale; this token guards both
        // result screens below.
        long token = beginFlow();
        ui.screen("بلیت یک‌بارمصرف", "صدور تستی از سرور • بدون PSP", R.drawable.ic_service_ticket,
            "در حال دریافت بلیت واقعی", "درخواست با مبلغ ۵٬۰۰۰ ریال و شناسه یکتای مشخص به سرور می‌رود. کد رهگیری بانکی ارسال نمی‌شود و فقط پاسخ واقعی سرور معتبر است.", 4, 4);
        ui.loadingLine("POST /internal/tickets");
        ui.loadingLine("شناسه یکتای درخواست: " + idempotencyKey);
        AlertDialog wait = ui.showServerProgress("صدور بلیت تستی", "در حال دریافت کد بلیت از سرور؛ درخواست را تکرار نکنید…");
        io.execute(() -> {
            try {
                // The 5000 amount and the key generated above travel with the single POST; the key
                // is also what the operator can quote if the outcome is uncertain.
                MunicipalApi.TicketResult ticket = api.issueExplicitDemoTicket(5000L, idempotencyKey);
                String printError = "";
                Bitmap qr = null;
                // Printing is attempted only on terminal hardware; on a phone the ticket code is
                // only shown on screen.
                if (isPaxTerminal()) {
                    try {
                        // qr is assigned before printing, so a print failure still leaves a QR for
                        // the reprint action; if QR creation itself throws, qr stays null and no
                        // reprint is offered.
                        qr = QrUtil.create(ticket.payload, 300);
                        MunicipalPrinter.printTicket("بلیت آزمایشی • بدون PSP", ticket.amount, "", qr, ticket.id);
                    } catch (Exception | LinkageError error) {
                        // Server issuance succeeded. Preserve that fact and give the
                        // operator a deliberate retry path without creating another ticket.
                        printError = error.getMessage() == null
                            ? "چاپ یا تولید QR روی دستگاه ناموفق بود"
                            : error.getMessage();
                    }
                }
                // Effectively-final copies for the UI lambda, since printError and qr are
                // reassigned above and cannot be captured directly.
                String issuePrintError = printError;
                Bitmap issuedQr = qr;
                postIfActive(token, () -> {
                    if (wait.isShowing()) wait.dismiss();
                    // The icon reflects the print outcome only; the server issuance itself
                    // succeeded on this path either way.
                    ui.screen("بلیت تستی از سرور صادر شد", "پاسخ معتبر HTTP • بدون پرداخت بانکی",
                        issuePrintError.isEmpty() ? R.drawable.ic_success : R.drawable.ic_error,
                        "بلیت واقعی سمت سرور ثبت شد", "این بلیت صرفاً برای آزمون مجاز است؛ بانک هیچ پرداختی انجام نداده و شناسه بلیت فقط از پاسخ سرور دریافت شده است.", 4, 4, MunicipalMainActivity.this::showDiagnostics);
                    ui.loadingLine("کد صادرشده سرور: " + ticket.id);
                    ui.loadingLine("مبلغ بلیت: " + UiFormat.money(ticket.amount) + " ریال");
                    ui.loadingLine("شناسه یکتای درخواست: " + idempotencyKey);
                    // Three outcomes are reported: a phone with no printer, a terminal that
                    // printed, and a terminal whose print failed.
                    if (!isPaxTerminal()) {
                        ui.loadingLine("گوشی فاقد چاپگر PAX است؛ کد بلیت واقعی روی صفحه نمایش داده شد.");
                    } else if (issuePrintError.isEmpty()) {
                        ui.loadingLine("چاپ کد و QR دریافتی از سرور با موفقیت به چاپگر ارسال شد.");
                    } else {
                        ui.loadingLine("بلیت سرور ثبت شد، ولی چاپ ناموفق بود: " + safeSummary(issuePrintError));
                        // Reprint is offered only when a QR exists; it reuses the returned ticket
                        // and never calls the issue API again.
                        if (issuedQr != null) {
                            ui.action("چاپ مجدد همین بلیت (بدون POST جدید)", () -> reprintExplicitDemoTicket(ticket, issuedQr));
                        }
                    }
                    ui.action("بازگشت به سه تست", MunicipalMainActivity.this::showDiagnostics);
                });
            } catch (Exception e) {
                // Any exception from the POST is reported as an unknown outcome rather than a
                // plain failure, because the server may have stored the ticket before the error;
                // the key is shown again for follow-up.
                postIfActive(token, () -> {
                    if (wait.isShowing()) wait.dismiss();
                    ui.screen("نتیجه صدور بلیت نامشخص", "از ارسال تکراری پرهیز کنید",
                        R.drawable.ic_error, "تأیید صدور بلیت دریافت نشد", e.getMessage() == null
                        ? "ارتباط یا پاسخ سرور نامعتبر بود." : e.getMessage(), 4, 4, MunicipalMainActivity.this::showDiagnostics);
                    ui.loadingLine("شناسه یکتای درخواست: " + idempotencyKey);
                    ui.loadingLine("ممکن است سرور بلیت را ثبت کرده باشد؛ پیش از آزمون مجدد وضعیت را بررسی کنید.");
                    ui.action("بازگشت به سه تست", MunicipalMainActivity.this::showDiagnostics);
                });
            } finally {
                // Released whether or not a result screen was shown, so a stale token cannot leave
                // the slot locked and block later issuances.
                demoTicketSubmission.set(false);
            }
        });
    }

    /** Reprints the ticket returned by the server without allowing another issuance. */
    private void reprintExplicitDemoTicket(final MunicipalApi.TicketResult ticket, final Bitmap qr) {
        // A new generation, so the print result replaces this screen only if the user stays on it.
        long token = beginFlow();
        ui.screen("چاپ مجدد بلیت", "بدون صدور دوباره", R.drawable.ic_service_ticket,
            "در حال چاپ همان بلیت", "هیچ درخواست صدور بلیت یا پرداخت جدید به سرور ارسال نمی‌شود.", 4, 4, MunicipalMainActivity.this::showDiagnostics);
        io.execute(() -> {
            try {
                // Prints the same amount, QR and id received at issuance; no API call is made on
                // this path.
                MunicipalPrinter.printTicket("بلیت آزمایشی • بدون PSP • چاپ مجدد", ticket.amount, "", qr, ticket.id);
                postDiagnosticResult(token, "چاپ مجدد بلیت", true,
                    "همان کد بلیت دوباره چاپ شد؛ POST جدید انجام نشد.",
                    new String[]{"کد بلیت: " + ticket.id}, null);
            } catch (Exception | LinkageError error) {
                postDiagnosticResult(token, "چاپ مجدد بلیت", false,
                    error.getMessage() == null ? "خطای چاپگر PAX" : error.getMessage(),
                    new String[]{"کد بلیت موجود: " + ticket.id, "هیچ صدور دوباره‌ای انجام نشده است."}, null);
            }
        });
    }

    /** Checks the public health route and reports server status only. */
    private void testServerConnection() {
        long token = beginFlow();
        ui.screen("آزمون ارتباط با سرور", "سلامت عمومی API", R.drawable.ic_service_balance,
            "در حال بررسی سلامت سامانه", "درخواست GET /internal/health طبق Swagger سرور ارسال می‌شود و به کلید شهروندی نیاز ندارد.", 1, 1, this::showDiagnostics);
        ui.loadingLine("نشانی: " + TerminalConfig.baseUrl());
        io.execute(() -> {
            try {
                JSONObject health = api.healthCheck();
                // has and optBoolean together make a missing ok field count as unhealthy, while
                // the detail line still tells a missing field apart from false.
                boolean ok = health.has("ok") && health.optBoolean("ok", false);
                // Missing fields display a fixed placeholder; safeSummary later flattens each
                // value and caps it at 120 characters.
                String surface = health.optString("surface", "اعلام نشده");
                String service = health.optString("service", "اعلام نشده");
                String database = health.optString("database", "اعلام نشده");
                postDiagnosticResult(token, "آزمون ارتباط با سرور", ok,
                    ok ? "پاسخ سلامت معتبر با ok=true از سرور دریافت شد."
                       : "سرور پاسخ داد، اما فیلد ok=true وجود ندارد؛ سلامت تأیید نشد.",
                    new String[]{"مسیر: GET /internal/health",
                        "ok: " + (health.has("ok") ? String.valueOf(health.optBoolean("ok")) : "فیلد در پاسخ نبود"),
                        "surface: " + safeSummary(surface),
                        "service: " + safeSummary(service),
                        "database: " + safeSummary(database),
                        "تنظیمات کلید کیف پول: " + (TerminalConfig.apiConfigured() ? "وارد شده؛ هنوز مستقل از این آزمون باید بررسی شود" : "وارد نشده؛ برای استعلام/شارژ/بلیت لازم است")}, null);
            } catch (Exception e) {
                postDiagnosticResult(token, "آزمون ارتباط با سرور", false,
                    e.getMessage() == null ? "ارتباط یا اعتبارسنجی پاسخ ناموفق بود." : e.getMessage(),
                    new String[]{"نشانی: " + TerminalConfig.baseUrl(), "مسیر: GET /internal/health",
                        "اتصال اینترنت، DNS و گواهی TLS دستگاه را بررسی کنید."}, null);
            }
        });
    }

    /** Reads /openapi.json and lists the wallet and ticket routes; read-only. */
    private void testOpenApiPaths() {
        long token = beginFlow();
        ui.screen("بررسی Swagger سرور", "فقط خواندنی • بدون کارت", R.drawable.ic_service_balance,
            "در حال دریافت مسیرهای واقعی API", "فایل /openapi.json روی همین سرور خوانده و مسیرهای کیف پول و بلیت با مسیرهای برنامه مقایسه می‌شوند. هیچ اطلاعات مالی تغییر نمی‌کند.", 1, 1, this::showDiagnostics);
        ui.loadingLine("سرور: " + TerminalConfig.baseUrl());
        ui.loadingLine("آدرس: GET /openapi.json (ممکن است سرور شما مسیر دیگری داشته باشد)");
        io.execute(() -> {
            try {
                // The returned lines are shown as they are, one per detail row on the result
                // screen.
                String[] details = api.inspectOpenApiRoutes();
                postDiagnosticResult(token, "بررسی Swagger سرور", true,
                    "فایل OpenAPI دریافت و مسیرهای مرتبط استخراج شد.", details, null);
            } catch (Exception e) {
                postDiagnosticResult(token, "بررسی Swagger سرور", false,
                    e.getMessage() == null ? "دریافت Swagger ناموفق بود." : e.getMessage(),
                    new String[]{"اگر سرور /openapi.json ندارد، آدرس JSON در صفحه /docs را بررسی کنید.",
                        "هیچ درخواست POST یا تغییری روی کارت/کیف پول اجرا نشد."}, null);
            }
        });
    }

    /** Reads the sample card CARD-100 from the server with the configured key; read-only. */
    private void testAuthenticatedCardRoute() {
        long token = beginFlow();
        ui.screen("آزمون کارت نمونه سرور", "بدون کارت فیزیکی • فقط خواندنی", R.drawable.ic_service_balance,
            "در حال خواندن CARD-100 از سرور", "طبق نمونه Swagger، شناسه CARD-100 در پایگاه داده سرور ثبت شده است. برنامه درخواست GET /internal/cards/CARD-100 را با کلید تنظیم‌شده ارسال می‌کند و بدون ساختن پاسخ، موجودی و وضعیت برگشتی را نمایش می‌دهد.", 1, 1, this::showDiagnostics);
        ui.loadingLine("سرور: " + TerminalConfig.baseUrl());
        ui.loadingLine("GET /internal/cards/CARD-100");
        // Configuration is checked on the main thread after the screen is drawn;
        // postDiagnosticResult still works here because runOnUiThread runs the action at once when
        // already on the UI thread.
        if (!TerminalConfig.apiConfigured()) {
            postDiagnosticResult(token, "آزمون کارت نمونه", false,
                "کلید X-Citizen-Key در تنظیمات وارد نشده است.",
                new String[]{"کلید مجاز را در تنظیمات اتصال وارد کنید."}, null);
            return;
        }
        io.execute(() -> {
            try {
                MunicipalApi.Registration card = api.probeKnownCardAccess();
                postDiagnosticResult(token, "آزمون کارت نمونه", true,
                    "شناسه CARD-100 واقعاً از سرور خوانده شد؛ کلید و مسیر استعلام کار می‌کنند.",
                    cardDetails("CARD-100", card), null);
            } catch (Exception e) {
                postDiagnosticResult(token, "آزمون کارت نمونه", false,
                    e.getMessage() == null ? "ارتباط با سرور ناموفق بود." : e.getMessage(),
                    new String[]{"مسیر: GET /internal/cards/CARD-100",
                        "401/403: کلید یا دسترسی؛ 404: کارت/مسیر روی این محیط پیدا نشد",
                        "این آزمون هیچ POST یا تغییری در موجودی ندارد."}, null);
            }
        });
    }

    /**
     * Phone-mode card test: looks up a typed card id with GET /internal/cards/{cardId}.
     * No recharge, payment, ticket, write-back or fabricated figure is created.
     */
    private void testPhoneServerCardLookup() {
        long token = beginFlow();
        ui.screen("آزمون API با گوشی", "بدون سخت‌افزار PAX • فقط خواندنی", R.drawable.ic_service_balance,
            "شناسه کارت موجود در سرور را وارد کنید", "شناسه ثبت‌شدهٔ سرور مانند CARD-100 یا UID واقعی NFC را وارد کنید. برنامه مستقیماً GET /internal/cards/{cardId} را به سرور تنظیم‌شده می‌فرستد. هیچ پاسخ ساختگی، شارژ یا بلیتی تولید نمی‌شود.", 1, 1, this::showDiagnostics);
        ui.loadingLine("سرور: " + TerminalConfig.baseUrl());
        ui.loadingLine("طبق خروجی Swagger، کارت CARD-100 در سرور ثبت است. این شناسه کارت فیزیکی NFC نیست.");

        // Input is forced to capital letters and, through the filter below, capped at 128
        // characters to match the validation limit.
        final EditText uid = ui.input("شناسه کارت، مثال: CARD-100", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        uid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        // Prefilled with the sample id, so the default lookup needs only one tap.
        uid.setText("CARD-100");
        ui.content().addView(uid, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(60)));
        // Inline status line for validation and progress messages, kept separate from the loading
        // lines.
        final TextView status = ui.text("", 13, MunicipalUi.RED, false);
        ui.content().addView(status, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Limits this screen to one lookup; it is set only after validation passes and is never
        // reset, because the result screen replaces this one.
        final AtomicBoolean submitted = new AtomicBoolean(false);
        ui.action("استعلام واقعی کارت از سرور", () -> {
            // Taps on a stale screen or after a submitted lookup are ignored.
            if (!isFlowActive(token) || submitted.get()) return;
            // Upper-cased with Locale.US, so a typed card-100 becomes CARD-100 before validation.
            String cardId = uid.getText().toString().trim().toUpperCase(Locale.US);
            // Allows 1 to 128 letters, digits, dots, underscores and hyphens; a lone dot or double
            // dot is refused because the id becomes a URL path segment, where those mean the
            // current and parent directory. For example, CARD 100 fails on the space.
            if (!cardId.matches("[A-Za-z0-9._-]{1,128}") || ".".equals(cardId) || "..".equals(cardId)) {
                status.setText("شناسه باید ۱ تا ۱۲۸ نویسه انگلیسی، عدد، خط‌تیره، نقطه یا زیرخط باشد.");
                return;
            }
            if (!TerminalConfig.apiConfigured()) {
                status.setText("کلید X-Citizen-Key تنظیم نشده است؛ آن را در تنظیمات اتصال وارد کنید.");
                return;
            }
            // The atomic claim comes after validation, so an invalid entry does not use up the
            // single submission.
            if (!submitted.compareAndSet(false, true)) return;
            hideKeyboard(uid);
            status.setText("در حال تبادل داده با سرور…");
            ui.loadingLine("GET /internal/cards/" + cardId);
            io.execute(() -> {
                try {
                    // card.registered decides both the success flag and which detail lines appear;
                    // an unregistered id is reported as a server not-found answer rather than as
                    // an exception.
                    MunicipalApi.Registration card = api.getCard(cardId);
                    postDiagnosticResult(token, "آزمون واقعی API کارت شهری", card.registered,
                        card.registered ? "پاسخ معتبر کارت از سرور دریافت شد."
                            : "سرور کد CARD_NOT_FOUND را برای این شناسه برگرداند.",
                        card.registered ? cardDetails(cardId, card) : new String[]{
                            "شناسه کارت: " + cardId,
                            "پاسخ سرور: کارت یافت نشد.",
                            "نوشتن روی کارت: انجام نشد",
                            "شارژ/صدور بلیت: انجام نشد"}, null);
                } catch (Exception e) {
                    postDiagnosticResult(token, "آزمون واقعی API کارت شهری", false,
                        e.getMessage() == null ? "ارتباط با سرور انجام نشد." : e.getMessage(),
                        new String[]{"مسیر: GET /internal/cards/" + cardId,
                            "این خطا از اتصال یا پاسخ واقعی سرور به‌دست آمد.",
                            "شارژ/صدور بلیت انجام نشد."}, null);
                }
            });
        });

        ui.loadingLine("موفقیت فقط بعد از دریافت پاسخ معتبر سرور گزارش می‌شود.");
        ui.loadingLine("این آزمون عملکرد NFC، چاپگر، کارت‌خوان بانکی یا نوشتن کارت PAX را تأیید نمی‌کند.");
    }

    private void testCardAndServer() {
        // finished lets exactly one of the timeout and the card result go on to show a screen.
        long token = beginFlow(); AtomicBoolean finished = new AtomicBoolean(false);
        ui.screen("تست موجودی کارت", "NFC + سرور، فقط خواندنی", R.drawable.ic_nfc, "لطفاً کارت شهری را نزدیک نمایید", "شناسه واقعی NFC و موجودی بلوک کارت خوانده می‌شوند. سپس UID به سرور ارسال و موجودی سرور با کارت مقایسه می‌شود. هیچ نوشتنی انجام نمی‌شود.", 1, 1, this::showDiagnostics);
        ui.loadingLine("حداکثر زمان شناسایی کارت: ۳۰ ثانیه؛ خواندن بلوک MIFARE نیازمند کلید A صحیح است.");
        // The timer fires at 31 seconds, one second after the 30-second card wait ends. When the
        // real result arrives first, showDiagnosticResult calls beginFlow, which removes this
        // timer from the handler.
        postDelayed(() -> { if (isFlowActive(token) && finished.compareAndSet(false, true)) showDiagnosticResult("آزمون کارت شهری", false, "زمان انتظار NFC پایان یافت.", new String[]{"کارت را روی محل NFC نگه دارید و دوباره آزمون کنید.", "هیچ داده‌ای روی کارت نوشته نشده است."}, null); }, 31000);

        io.execute(() -> {
            try {
                // The flow check is passed into the card read so it can see whether this screen is
                // still active.
                MunicipalCardStore.CardInspection local = MunicipalCardStore.inspectCard(30000, () -> isFlowActive(token));
                // Claims finished before the server call; if the timeout already claimed it, the
                // card result is discarded.
                if (!isFlowActive(token) || !finished.compareAndSet(false, true)) return;
                MunicipalApi.Registration server = api.getCard(local.serial);
                String[] details = server.registered ? cardDetails(local.serial, server)
                    : new String[]{"شناسه واقعی کارت NFC: " + local.serial, "وضعیت سرور: کارت ثبت نیست (CARD_NOT_FOUND)"};
                // Three slots are appended for the chip balance, the match verdict and the
                // read-only note.
                details = Arrays.copyOf(details, details.length + 3);
                // A negative chipBalance marks a failed block read, and readError then explains
                // it.
                details[details.length - 3] = local.chipBalance >= 0
                    ? "موجودی خوانده‌شده از بلوک NFC: " + UiFormat.money(local.chipBalance) + " ریال"
                    : "خواندن بلوک NFC ناموفق: " + safeSummary(local.readError);
                // Counted as matched only when the card is registered, the chip was read and both
                // balances are equal; a chip at 50,000 and a server at 50,000 pass, while a server
                // at 48,000 fails.
                boolean synced = server.registered && local.chipBalance >= 0 && server.balance == local.chipBalance;
                details[details.length - 2] = synced ? "موجودی تراشه و سرور مطابقت دارند." : "مطابقت تراشه و سرور تأیید نشد؛ نیاز به بررسی/همگام‌سازی مجاز";
                details[details.length - 1] = "آزمون فقط خواندنی بود؛ چیزی روی کارت/سرور نوشته نشد.";
                postDiagnosticResult(token, "تست موجودی NFC و سرور", synced,
                    synced ? "UID، موجودی NFC و موجودی واقعی سرور بررسی و تطبیق شدند." : "خواندن UID انجام شد، اما تطبیق تراشه و سرور کامل نیست.", details, null);
            } catch (Exception e) {
                postDiagnosticResult(token, "آزمون کارت شهری و استعلام سامانه", false,
                    e.getMessage() == null ? "آزمون کارت یا استعلام ناموفق بود." : e.getMessage(),
                    new String[]{"اگر UID خوانده شده باشد، خطا مربوط به استعلام یا اعتبارسنجی است.", "پرداخت/شارژ/صدور بلیت اجرا نمی‌شود."}, null);
            }
        });
    }

    private void testNfcOnly() {
        long token = beginFlow(); AtomicBoolean finished = new AtomicBoolean(false);
        ui.screen("آزمون NFC", "فقط خواندن شناسه", R.drawable.ic_nfc, "لطفاً کارت شهری را نزدیک نمایید", "فقط شناسه سریال خوانده می‌شود؛ کلید کارت لازم نیست و اطلاعات کارت تغییر نمی‌کند.", 1, 1, this::showDiagnostics);
        ui.loadingLine("حداکثر زمان انتظار: ۳۰ ثانیه");
        // Same 31-second safeguard as the balance test, one second past the card wait.
        postDelayed(() -> { if (isFlowActive(token) && finished.compareAndSet(false, true)) showDiagnosticResult("آزمون NFC", false, "کارت در مهلت تعیین‌شده شناسایی نشد.", new String[]{"سرویس PAX، محل قرارگیری کارت و نوع کارت MIFARE را بررسی کنید."}, null); }, 31000);
        io.execute(() -> {
            try {
                // Only the serial is reported; no server lookup or card write runs.
                CardRecord card = MunicipalCardStore.waitAndRead(30000, () -> isFlowActive(token));
                if (!isFlowActive(token) || !finished.compareAndSet(false, true)) return;
                postDiagnosticResult(token, "آزمون NFC", true, "شناسه کارت با موفقیت خوانده شد.", new String[]{"شناسه کارت (UID): " + card.serial, "سرویس PAX/NFC: پاسخ‌گو", "استعلام سرور: انجام نشد", "نوشتن روی کارت: انجام نشد"}, null);
            } catch (Exception e) {
                postDiagnosticResult(token, "آزمون NFC", false, e.getMessage() == null ? "خواندن NFC ناموفق بود." : e.getMessage(), new String[]{"بررسی کنید برنامه روی پایانه PAX اجرا می‌شود و سرویس NeptuneLite در دسترس است."}, null);
            }
        });
    }

    private void testPrinter() {
        long token = beginFlow(); ui.screen("آزمون چاپگر", "آزمون سخت‌افزار", R.drawable.ic_service_ticket, "در حال آماده‌سازی برگه آزمایشی", "فقط یک برگه با عنوان آزمون چاپ می‌شود؛ هیچ رسید مالی یا بلیتی ایجاد نمی‌شود.", 1, 1, this::showDiagnostics);
        io.execute(() -> {
            try {
                // Success means printDiagnosticTest returned without throwing; paper output still
                // has to be checked by eye.
                MunicipalPrinter.printDiagnosticTest();
                postDiagnosticResult(token, "آزمون چاپگر", true, "فرمان چاپگر با کد موفقیت پایان یافت.", new String[]{"در صورت خروج صحیح کاغذ، چاپگر پایه‌ای قابل استفاده است.", "کیفیت مکانیکی چاپگر باید چشمی بررسی شود."}, null);
            } catch (Exception e) {
                postDiagnosticResult(token, "آزمون چاپگر", false, e.getMessage() == null ? "چاپ برگه آزمایشی ناموفق بود." : e.getMessage(), new String[]{"کاغذ، درپوش و مجوز چاپ PAX را بررسی کنید."}, null);
            }
        });
    }

    /**
     * Card-reader and secure PIN-pad hardware check. Track data is not read
     * and no payment, recharge or ticket is created.
     */
    private void testBankInput() {
        long token = beginFlow();
        ui.screen("آزمون کارت‌خوان بانکی", "آزمون سخت‌افزار؛ بدون تراکنش",
            R.drawable.ic_service_ticket, "کارت را از شیار مغناطیسی عبور دهید",
            "این آزمون فقط رویداد کشیدن کارت و در صورت امکان صفحه‌کلید امن PAX را بررسی می‌کند. اطلاعات نوار خوانده نمی‌شود و هیچ پرداخت، شارژ یا بلیتی ایجاد نمی‌شود.", 1, 2, this::showDiagnostics);
        ui.loadingLine("مهلت تشخیص کارت: ۶۰ ثانیه");
        io.execute(() -> {
            // Records whether waitForPhysicalSwipe had returned before an exception, which chooses
            // between the two failure texts below.
            boolean swiped = false;
            try {
                PaxBankCardReader.waitForPhysicalSwipe(60_000, () -> isFlowActive(token));
                swiped = true;
                PaxBankCardReader.collectPinSecurely(60_000, () -> isFlowActive(token));
                // A stale screen gets no result.
                if (!isFlowActive(token)) return;
                postDiagnosticResult(token, "آزمون کارت‌خوان بانکی و PIN امن", true,
                    "کارت‌خوان مغناطیسی و صفحه‌کلید امن هر دو پاسخ دادند. این نتیجه تأیید پرداخت بانکی نیست.",
                    new String[]{"تشخیص کشیدن کارت: موفق", "ورود PIN از صفحه‌کلید امن PAX: موفق",
                        "خواندن اطلاعات Track: انجام نشد", "پرداخت/شارژ/صدور بلیت: انجام نشد"}, null);
            } catch (Exception e) {
                boolean cardDetected = swiped;
                // Empty messages get a fixed text, and line breaks and tabs are flattened so the
                // detail stays on one line.
                final String detail = e.getMessage() == null || e.getMessage().trim().isEmpty()
                    ? "خطای سخت‌افزاری نامشخص"
                    : e.getMessage().replaceAll("[\\r\\n\\t]", " ").trim();
                postIfActive(token, () -> {
                    // Starts a new generation before drawing, which also cancels any handler
                    // callbacks still queued.
                    beginFlow();
                    ui.screen("نتیجه آزمون کارت‌خوان", "آزمون سخت‌افزار؛ بدون تراکنش",
                        R.drawable.ic_error, cardDetected
                            ? "کارت‌خوان موفق بود؛ PIN امن ناموفق شد"
                            : "کارت‌خوان مغناطیسی شناسایی نشد",
                        cardDetected
                            ? "رویداد کشیدن کارت تشخیص داده شد، اما مرحله صفحه‌کلید امن کامل نشد."
                            : "کارت‌خوان نتوانست رویداد کشیدن کارت را در مهلت تعیین‌شده تشخیص دهد.", 1, 2, MunicipalMainActivity.this::showDiagnostics);
                    ui.loadingLine("جزئیات فنی: " + detail);
                    // The dry-run continuation is offered only after a detected swipe.
                    if (cardDetected) {
                        ui.loadingLine("اگر خطا «Key does not exist» است، کلید TPK آزمایشی در اندیس ۳ PED نصب نشده است.");
                        ui.loadingLine("PIN بانکی دریافت نشد؛ هیچ درخواست مالی یا صدور بلیت ارسال نشده است.");
                        ui.action("ادامه آزمون نمایشی رابط (بدون PIN و تراکنش)", MunicipalMainActivity.this::showBankInputDryRun);
                    } else {
                        ui.loadingLine("نوار مغناطیسی خوانده یا ذخیره نشده است.");
                    }
                    ui.action("بازگشت به صفحه اصلی", MunicipalMainActivity.this::showHome);
                });
            }
        });
    }

    private void showBankInputDryRun() {
        // Its own generation, so nothing still queued from the card-reader test can replace this
        // screen.
        beginFlow();
        ui.screen("آزمون نمایشی پایان یافت", "رابط کاربری؛ بدون تراکنش", R.drawable.ic_success,
            "رابط آزمون قابل ادامه است", "مرحله کارت‌خوان آزمایش شد؛ مرحله PIN فقط شبیه‌سازی نشده و هیچ PINی دریافت نشده است. این حالت هیچ پرداخت، شارژ کیف پول یا بلیتی ایجاد نمی‌کند.", 2, 2, this::showDiagnostics);
        ui.loadingLine("کارت‌خوان مغناطیسی: پاسخ‌گو");
        ui.loadingLine("کلید PED: باید توسط مسئول مجاز در پایانه بارگذاری شود");
        ui.loadingLine("ارسال درخواست مالی/صدور بلیت: انجام نشد");
        ui.action("بازگشت به صفحه اصلی", MunicipalMainActivity.this::showHome);
    }

    private String[] cardDetails(String serial, MunicipalApi.Registration card) {
        // Digits are normalized and whitespace removed before validation, so a spaced number is
        // checked in compact form.
        String mobile = normalizeDigits(card.mobile == null ? "" : card.mobile).replaceAll("\\s+", "");
        final String displayMobile;
        if (isValidMobile(mobile)) {
            // Masks the middle: for an 11-character value such as 01234567890, the first four
            // characters and everything from index seven remain, giving 0123***7890.
            displayMobile = mobile.substring(0, 4) + "***" + mobile.substring(7);
        } else if (mobile.isEmpty()) {
            displayMobile = "ثبت نشده";
        } else {
            displayMobile = "نامعتبر/پنهان";
        }
        // A negative balanceVersion means the field was absent from the server response.
        String balanceVersion = card.balanceVersion >= 0 ? String.valueOf(card.balanceVersion) : "در پاسخ سرور نبود";
        return new String[]{
            "شناسه کارت (UID): " + serial,
            "وضعیت کارت در سرور: " + safeSummary(card.status),
            "موجودی سامانه: " + UiFormat.money(card.balance) + " ریال",
            "شماره همراه: " + displayMobile,
            "نسخه موجودی: " + balanceVersion,
            "تغییر روی کارت: انجام نشد"
        };
    }

    /** Replaces line breaks and tabs and limits server/exception text to 120 characters before display. */
    private String safeSummary(String value) {
        // Null, empty and whitespace-only text become a fixed placeholder.
        if (value == null || value.trim().isEmpty()) return "نامشخص";
        String cleaned = value.replaceAll("[\\r\\n\\t]", " ").trim();
        // A 200-character message keeps its first 120 characters; shorter text is returned
        // trimmed.
        return cleaned.length() > 120 ? cleaned.substring(0, 120) : cleaned;
    }

    private void postDiagnosticResult(long token, String title, boolean success, String summary, String[] details, Runnable extraAction) {
        // Routed through postIfActive, so the result screen appears only if the token still
        // matches when the UI thread runs it.
        postIfActive(token, () -> showDiagnosticResult(title, success, summary, details, extraAction));
    }

    private void showDiagnosticResult(String title, boolean success, String summary, String[] details, Runnable extraAction) {
        // beginFlow here gives the result screen its own generation, cancelling leftover timeouts
        // such as the NFC timers and making any background work still holding the test token
        // stale.
        beginFlow();
        ui.screen(title, "نتیجه آزمون", success ? R.drawable.ic_success : R.drawable.ic_error,
            success ? "آزمون موفق بود" : "آزمون ناموفق بود", summary, 1, 1, this::showDiagnostics);
        if (details != null) for (String line : details) ui.loadingLine(line);
        if (extraAction != null) ui.action("بازکردن تنظیمات اتصال", extraAction);
        ui.action("بازگشت به آزمون‌ها", this::showDiagnostics);
        ui.action("صفحه اصلی", this::showHome);
    }

    public void requireEditableProfile() throws Exception {
        // Editing is allowed when the journal is empty or its record is terminal; load errors
        // propagate to the caller.
        OperationRecord record = journal.load();
        if (record != null && !record.terminal()) {
            throw new IllegalStateException("تا تعیین تکلیف تراکنش ناتمام، تغییر اتصال و پروفایل کارت مجاز نیست");
        }
    }

    public void fail(String title, Exception error) {
        // Error screens raised through here always return home; a null error gets a generic
        // message.
        ui.showError(title, error == null ? "خطای نامشخص" : error.getMessage(), this::showHome);
    }

    public synchronized long beginFlow() {
        // The increment and the callback removal happen together under the activity lock, so no
        // delayed task carries over into the next generation; the new token is returned for the
        // caller to capture.
        generation += 1; handler.removeCallbacksAndMessages(null); return generation;
    }

    public synchronized boolean isFlowActive(long token) {
        // A finishing or destroyed activity is never active, whatever the token.
        return generation == token && !isFinishing() && !isDestroyed();
    }

    /**
     * Unsynchronized read of the volatile counter, for callers that only need the current value.
     */
    public long activeGeneration() { return generation; }

    public void postIfActive(long token, Runnable action) {
        // The check runs on the UI thread immediately before the action, closing the gap between a
        // background result and a screen change.
        runOnUiThread(() -> { if (isFlowActive(token)) action.run(); });
    }

    public void postDelayed(Runnable action, long delayMs) {
        // Captures the current generation without starting a new one; beginFlow's callback removal
        // also drops these tasks.
        long token = generation;
        handler.postDelayed(() -> { if (isFlowActive(token)) action.run(); }, delayMs);
    }

    public void showKeyboard(EditText field) {
        long token = generation;
        // The keyboard is shown after 180 ms, and only if the flow is still current and the field
        // is still attached to a window.
        handler.postDelayed(() -> {
            if (!isFlowActive(token) || !field.isAttachedToWindow()) return;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }, 180);
    }

    public void hideKeyboard(View anchor) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
    }

    public String normalizeDigits(String value) { return UiFormat.ascii(value); }

    public boolean isValidMobile(String mobile) { return UiFormat.validMobile(mobile); }

    /**
     * Each touch or key event is forwarded to the UI helper's activity tracking.
     */
    @Override public void onUserInteraction() { super.onUserInteraction(); if (ui != null) ui.noteUserActivity(); }
    /**
     * The helpers pause before the superclass call.
     */
    @Override protected void onPause() { if (ui != null) ui.pause(); if (admin != null) admin.pause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (ui != null) ui.resume(); }
    /**
     * super is not called, so back navigation is left entirely to the UI helper and the default
     * finish does not happen here.
     */
    @Override public void onBackPressed() { if (ui != null) ui.handleBack(); }
    /**
     * beginFlow first makes every token stale so queued results are dropped, then shutdownNow
     * interrupts the worker and discards jobs still queued.
     */
    @Override protected void onDestroy() { beginFlow(); if (ui != null) ui.destroyVoice(); io.shutdownNow(); super.onDestroy(); }
}
