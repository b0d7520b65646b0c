/*
 * Moves one payment order through its stages, from payment to server commit, then card write for
 * recharges, then receipt or ticket printing. Each step draws its screen on the calling thread and
 * then hands a blocking action to `work`. That action runs on the executor, updates `order` and
 * saves it to the journal. It returns a continuation that the host posts only while the generation
 * captured in `token` is still active. Most continuations call `resume`, which picks the next step
 * from the saved stage, so a restored record continues from where it stopped.
 */
package com.pax.demo.municipal;

import com.pax.demo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TransactionFlow {
    private final MunicipalMainActivity host;
    private final MunicipalUi ui;
    private final MunicipalApi api;
    private final ExecutorService io;
    private final OperationJournal journal;
    private final OperationRecord order;
    private final long token;
    /**
     * Set while one background action is queued or running, so a second `work` call (for example a
     * double tap) is dropped instead of running a step twice.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private interface Work { Runnable run() throws Exception; }

    public TransactionFlow(MunicipalMainActivity host, MunicipalUi ui, MunicipalApi api,
            ExecutorService io, OperationJournal journal, OperationRecord order) {
        this.host = host; this.ui = ui; this.api = api; this.io = io;
        // The generation is captured once here; if the host later starts another flow, this flow's
        // actions are skipped and its results are not posted.
        this.journal = journal; this.order = order; this.token = host.activeGeneration();
    }

    /**
     * Maps the stage to a progress index: 1 to 4 for tickets and 1 to 6 for recharges. For
     * example, a recharge in CHARGE_PENDING gives 5, and a ticket in PRINT_PENDING gives 4.
     */
    private int step() {
        if (order.kind == OperationRecord.Kind.TICKET)
            return order.stage == OperationRecord.Stage.PAYMENT_PENDING ? 2 :
                    order.stage == OperationRecord.Stage.PAYMENT_VERIFIED
                    || order.stage == OperationRecord.Stage.ISSUE_PENDING ? 3 : 4;
        return order.stage == OperationRecord.Stage.PAYMENT_PENDING ? 4 :
                order.stage == OperationRecord.Stage.PAYMENT_VERIFIED
                || order.stage == OperationRecord.Stage.CHARGE_PENDING
                || order.stage == OperationRecord.Stage.ISSUE_PENDING ? 5 : 6;
    }

    private String title() {
        return order.kind == OperationRecord.Kind.RECHARGE ? "شارژ کارت" : "بلیت یک‌بار مصرف";
    }

    private void screen(String title, String message, int icon) {
        // Only the first 8 characters of the order id are shown, so the id must be at least that
        // long.
        ui.screen(title(), "شناسه پرونده: " + order.id.substring(0, 8),
                icon, title, message, step(), order.kind == OperationRecord.Kind.TICKET ? 4 : 6);
        ui.addSummary(order.amount);
    }

    private void work(Work action) {
        // Returns without queuing when another action is still in progress.
        if (!busy.compareAndSet(false, true)) return;
        try {
            io.execute(() -> {
                Runnable continuation = null;
                // Exceptions from the action become an error screen, posted like any other result.
                try { if (host.isFlowActive(token)) continuation = action.run(); }
                catch (Exception e) { continuation = () -> problem(e); }
                finally { busy.set(false); }
                if (continuation != null) host.postIfActive(token, continuation);
            });
        } catch (RejectedExecutionException error) {
            // When the executor refuses the task, the flag is released and the error is shown
            // directly on the caller's thread.
            busy.set(false);
            if (host.isFlowActive(token)) problem(error);
        }
    }

    public void startPayment() {
        // This check runs before any screen or journal write; on failure the host handles the
        // error and the order is not saved.
        try { PaymentGateway.validateInstalled(host); }
        catch (Exception e) { host.fail("برنامه پرداخت آماده نیست", e); return; }
        screen("ورود به برنامه پرداخت", "پرداخت در برنامه رسمی دستگاه انجام می‌شود؛ این برنامه رمز کارت بانکی را دریافت نمی‌کند.", R.drawable.ic_card_payment);
        work(() -> {
            TerminalConfig.requirePayment();
            // The order is saved before the external payment app opens, so a later recovery can
            // find it.
            journal.save(order);
            return () -> { try { PaymentGateway.launch(host, order); } catch (Exception e) { problem(e); } };
        });
    }

    public void verifyPayment() {
        // Any stage other than PAYMENT_PENDING is passed to `resume`, so calling this again after
        // verification does not query the payment a second time.
        if (order.stage != OperationRecord.Stage.PAYMENT_PENDING) { resume(); return; }
        screen("بررسی نتیجه پرداخت", "حتی در صورت بسته‌شدن صفحه پرداخت، نتیجه از سامانه تأیید می‌شود. از پرداخت دوباره خودداری کنید.", R.drawable.ic_card_payment);
        work(() -> {
            MunicipalApi.PaymentResult result = api.confirmPayment(order);
            if ("declined".equals(result.status)) {
                order.stage = OperationRecord.Stage.DECLINED;
                journal.save(order);
                return () -> ui.showError("پرداخت تأیید نشد", "سامانه رد شدن این پرداخت را تأیید کرد. شارژ یا صدور بلیت انجام نشد.", host::showHome);
            }
            // An answer that is neither approved nor declined leaves the stage at PAYMENT_PENDING,
            // so recovery queries the same payment again.
            if (!"approved".equals(result.status)) throw new IllegalStateException("نتیجه پرداخت هنوز قطعی نیست. پرونده برای استعلام مجدد نگه داشته شد؛ پرداخت دوباره انجام ندهید.");
            order.verified(result.reference, result.amount, result.trackingCode);
            journal.save(order);
            // After the success screen, continuing calls `resume`, which moves on to
            // `serverCommit`.
            return () -> ui.showTransactionSuccess(this::resume);
        });
    }

    /** Continues the operation from its saved stage. */
    public void resume() {
        switch (order.stage) {
            case PAYMENT_PENDING: verifyPayment(); break;
            // All three stages go back to `serverCommit`, which sets its own pending stage and
            // sends the request again for the same order.
            case PAYMENT_VERIFIED: case CHARGE_PENDING: case ISSUE_PENDING: serverCommit(); break;
            case CARD_PENDING: writeCard(); break;
            case PRINT_PENDING: print(); break;
            case COMPLETED: case DECLINED: host.showHome(); break;
        }
    }

    private void serverCommit() {
        screen("ثبت در سامانه", "ثبت با شناسه ثابت انجام می‌شود؛ در صورت قطع ارتباط، همان تراکنش پیگیری خواهد شد.", R.drawable.ic_card_payment);
        work(() -> {
            if (order.kind == OperationRecord.Kind.RECHARGE) {
                // The pending stage is saved before the server call; if the process dies mid-call,
                // the record still leads `resume` back here.
                order.stage = OperationRecord.Stage.CHARGE_PENDING;
                journal.save(order);
                MunicipalApi.ChargeResult charged = api.chargeCard(order);
                // This balance is later compared with the server's value before it is written to
                // the card.
                order.balance = charged.balance;
                order.stage = OperationRecord.Stage.CARD_PENDING;
                journal.save(order);
            } else {
                order.stage = OperationRecord.Stage.ISSUE_PENDING;
                journal.save(order);
                MunicipalApi.TicketResult ticket = api.issueTicket(order);
                order.ticketId = ticket.id; order.ticketPayload = ticket.payload;
                order.stage = OperationRecord.Stage.PRINT_PENDING;
                journal.save(order);
            }
            return this::resume;
        });
    }

    private void writeCard() {
        screen("همان کارت شهری را نزدیک کنید", "شارژ در سامانه ثبت شده است. فقط کارت اولیه پذیرفته می‌شود؛ پس از نوشتن، موجودی دوباره خوانده و تطبیق داده می‌شود.", R.drawable.ic_nfc);
        ui.loadingLine("برای نزدیک کردن کارت، ۳۰ ثانیه فرصت دارید.");
        work(() -> {
            TerminalConfig.requireCardWrite();
            MunicipalApi.Registration current = api.getCard(order.cardSerial);
            // The write is refused unless the server still reports the card as registered, with
            // exactly the balance returned by the charge. The stage stays CARD_PENDING for another
            // attempt.
            if (!current.registered || current.balance != order.balance)
                throw new IllegalStateException("موجودی سامانه پس از ثبت شارژ تغییر کرده است؛ برای جلوگیری از نوشتن مقدار قدیمی، کارت نوشته نشد. پشتیبانی باید مغایرت را بررسی کند.");
            // 30 s to present the card
            MunicipalCardStore.writeBalance(30000L, order.balance,
                    order.cardSerial, () -> host.isFlowActive(token));
            order.stage = OperationRecord.Stage.PRINT_PENDING;
            journal.save(order);
            return this::resume;
        });
    }

    private void print() {
        // Read before the background action sets the flag, so only a later attempt is labelled as
        // a reprint.
        boolean retry = order.printAttempted;
        screen(retry ? "چاپ مجدد رسید" : "آماده‌سازی رسید", "خرابی یا اتمام کاغذ، پرداخت و شارژ را تکرار نمی‌کند. در پیگیری، فقط همین رسید دوباره چاپ می‌شود.", R.drawable.ic_service_ticket);
        work(() -> {
            // The flag is saved before printing, so a print that fails partway makes the next
            // attempt a reprint.
            order.printAttempted = true; journal.save(order);
            String retryLabel = retry ? " • نسخه مجدد" : "";
            if (order.kind == OperationRecord.Kind.RECHARGE) MunicipalPrinter.printReceipt(
                    "رسید شارژ کارت شهری" + retryLabel, order.amount, order.tracking, order.cardSerial);
            else MunicipalPrinter.printTicket("بلیت یک‌بار مصرف" + retryLabel, order.amount, order.tracking,
                    QrUtil.create(order.ticketPayload, 300), order.ticketId);
            // COMPLETED is saved only after printing returns without an exception.
            order.stage = OperationRecord.Stage.COMPLETED; journal.save(order);
            return () -> {
                screen("عملیات تکمیل شد", "رسید خود را بردارید. نتیجه پرداخت و ثبت عملیات تأیید و رسید چاپ شده است.", R.drawable.ic_success);
                ui.action("بازگشت به خدمات", host::showHome);
                // The screen returns home by itself after 5 seconds, as well as through the
                // button.
                host.postDelayed(host::showHome, 5000L);
            };
        });
    }

    private void problem(Exception e) {
        ui.screen(title(), "نیازمند پیگیری", R.drawable.ic_error,
                "عملیات نیاز به پیگیری دارد",
                ((e.getMessage() == null) ? "خطای ارتباط یا سخت‌افزار" : e.getMessage())
                        + "\nشناسه پرونده: " + order.id + "\nپرداخت دوباره انجام ندهید؛ پیگیری بر اساس پرونده ذخیره‌شده انجام می‌شود.", 1, 1, host::showHome);
        ui.addSummary(order.amount);
        // The follow-up action hands control back to the host's recovery, not straight to
        // `resume`.
        ui.action("پیگیری همین تراکنش", host::recover);
    }
}
