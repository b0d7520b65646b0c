/*
 * Runs the single-use ticket test: a demo bank step, then a real server health check and
 * ticket-route probe on the io executor, with no ticket issued and no payment made. start must be
 * called first, because it obtains the flow generation that every later step checks. Background
 * results return through host.postIfActive with that generation, so a result that arrives after
 * the user has left or started another flow is dropped.
 */
package com.pax.demo.municipal;

import com.pax.demo.BuildConfig;
import com.pax.demo.R;

import java.util.concurrent.ExecutorService;

public final class TicketFlow {
    private final MunicipalMainActivity host;
    private final MunicipalUi ui;
    private final MunicipalApi api;
    private final ExecutorService io;
    private final Runnable home;
    /**
     * Set by start from host.beginFlow; each screen update compares it with the host's active
     * flow.
     */
    private long flowGeneration;

    public TicketFlow(MunicipalMainActivity host, MunicipalUi ui, MunicipalApi api,
                      ExecutorService io, Runnable home) {
        this.host = host; this.ui = ui; this.api = api; this.io = io; this.home = home;
    }

    public void start() {
        flowGeneration = host.beginFlow();
        if (TerminalConfig.paymentConfigured()) {
            long token = flowGeneration;
            io.execute(() -> {
                try {
                    long fare = api.getTicketAmount();
                    host.postIfActive(token, () -> host.purchase(
                            new OperationRecord(OperationRecord.Kind.TICKET, null, "", fare)));
                } catch (Exception e) {
                    host.postIfActive(token, () -> host.fail("بلیت یک‌بارمصرف", e));
                }
            });
            return;
        }
        // checkServerOnly runs as the continuation once the demo bank step completes.
        new DemoBankPayment(host, ui, io, flowGeneration, home).start(
                "بلیت یک‌بارمصرف", -1L, 1, 2, 4, this::checkServerOnly);
    }

    // After the demo bank step, only server health and the ticket route are
    // checked; no ticket is issued and no payment is made.
    private void checkServerOnly() {
        if (!host.isFlowActive(flowGeneration)) return;
        // A local copy keeps the background task tied to this run even if start later overwrites
        // the field.
        long token = flowGeneration;
        ui.screen("بلیت یک‌بارمصرف", "بررسی اتصال واقعی سرور",
                R.drawable.ic_service_ticket, "بانک نمایشی بود؛ در حال بررسی سرور",
                "رمز آزمایشی تأیید پرداخت نیست. در این مرحله فقط سلامت سرور خوانده می‌شود و هیچ درخواست صدور بلیت یا برداشت مالی انجام نمی‌شود.",
                3, 4, home);
        ui.loadingLine("GET /internal/health");
        ui.loadingLine("GET /internal/tickets (پاسخ HTTP 405 برای مسیر POST-only طبیعی است)");
        io.execute(() -> {
            try {
                // optBoolean defaults to false, so a missing or non-boolean ok field is treated as
                // unhealthy and goes to the catch branch.
                if (!api.healthCheck().optBoolean("ok", false)) {
                    throw new IllegalStateException(
                            "سرور سلامت ok=true را تأیید نکرد.");
                }
                // The probe's text is appended to the success message as its detail.
                String route = api.probeTicketPostRoute();
                host.postIfActive(token, () -> showResult(true,
                        "سلامت واقعی سرور و مسیر بلیت بررسی شدند. " + route));
            } catch (Exception e) {
                // An exception without a message gets a generic disconnection text, so the result
                // screen never shows null.
                String reason = e.getMessage() == null
                        ? "ارتباط با سرور قطع است." : e.getMessage();
                host.postIfActive(token, () -> showResult(false, reason));
            }
        });
    }

    private void showResult(boolean connected, String detail) {
        // Checked again on the UI thread, so a result for an abandoned flow never replaces the
        // current screen.
        if (!host.isFlowActive(flowGeneration)) return;
        ui.screen("بلیت یک‌بارمصرف", "نتیجه آزمون بدون PSP",
                connected ? R.drawable.ic_service_ticket : R.drawable.ic_error,
                connected ? "ارتباط با سرور برقرار است" : "ارتباط با سرور تأیید نشد",
                detail + " مرحله بانکی نمایشی بود. سرور برای صدور بلیت واقعی به درخواست POST نیاز دارد. این آزمون بدون صدور یا پرداخت اجرا شد؛ هیچ بلیت و QR جعلی تولید نشده است.",
                4, 4, home);
        ui.loadingLine("بانک: نمایشی؛ پرداخت انجام نشده است.");
        ui.loadingLine("بلیت: صادر نشده؛ هیچ درخواست POST /internal/tickets ارسال نشد.");
        // The real test-ticket action is offered only in debug builds.
        if (connected && BuildConfig.DEBUG) {
            ui.action("صدور واقعی یک بلیت تستی ۵٬۰۰۰ ریالی", host::offerExplicitDemoTicket);
            ui.loadingLine("فقط با تأیید جداگانه و مجوز آزمون، بلیت از سرور صادر می‌شود.");
        }
        ui.action("آزمون کارت نمونه و سرور", host::showDiagnostics);
        ui.action("بازگشت به خانه", home);
    }
}
