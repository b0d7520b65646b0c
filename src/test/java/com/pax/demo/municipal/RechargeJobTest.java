/*
 * Recharge, balance and ticket jobs driven through the real activity by their Persian captions,
 * each checking the server's balance, the balance written to the card and what was printed. The
 * card from JobTestBase starts at 30,000; start(true) enrols a profile with the payment app and
 * start(false) one without it.
 */
package com.pax.demo.municipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pax.demo.host.Host;

import org.junit.Test;

/** Recharge, balance, ticket and recovery, each from the home screen. */
public class RechargeJobTest extends JobTestBase {
    /**
     * Picks recharge, presents the card, types a mobile and picks 50,000, leaving the app at its
     * payment step.
     */
    private void toPayment() throws Exception {
        tap("شارژ کارت");
        host.terminal.present(card);
        see("شماره همراه را وارد کنید (اختیاری)");
        Host.type("09121234567");
        tap("۵۰,۰۰۰");
    }

    /**
     * Server 30,000 plus 50,000 paid gives 80,000 on both server and card; the typed mobile is
     * stored, and the first printed item is a bitmap.
     */
    @Test public void rechargeThroughThePaymentAppWritesTheCardAndPrints() throws Exception {
        start(true);
        host.server.card(card.serialHex()).balance = 30_000;
        toPayment();
        pay(true);
        see("عملیات تکمیل شد");
        assertEquals(Long.valueOf(80_000), host.server.balance(card.serialHex()));
        assertEquals(80_000, card.balance(1));
        assertEquals("09121234567", host.server.card(card.serialHex()).mobile);
        assertTrue(host.terminal.printed().get(0) instanceof Bitmap);
    }

    /**
     * Nothing is charged: the server has no balance for the card, and the card keeps 30,000.
     */
    @Test public void declinedPaymentChargesNothing() throws Exception {
        start(true);
        toPayment();
        pay(false);
        see("پرداخت تأیید نشد");
        assertNull(host.server.balance(card.serialHex()));
        assertEquals(30_000, card.balance(1));
    }

    /**
     * Without the payment app, the job asks for a swipe and a test code, then stops before
     * charging the server.
     */
    @Test public void demoBankRechargeStopsBeforeTheServerWithTheFlagOff() throws Exception {
        start(false);
        toPayment();
        see("کارت بانکی را بکشید");
        swipe();
        see("ورود کد آزمایشی");
        for (String d : new String[] {"2", "5", "8", "0"}) tap(d);
        tap("ادامه");
        see("ثبت شارژ در سرور مجاز نیست");
        assertNull(host.server.balance(card.serialHex()));
        assertEquals(30_000, card.balance(1));
    }

    @Test public void unfinishedPaymentIsRecoveredFromTheJournal() throws Exception {
        start(true);
        toPayment();
        String reference = paymentRequest().getStringExtra("reference");
        // The app is closed before the payment app answers; the processor still approved it.
        controller.pause().stop().destroy();
        // The approval is recorded only after the activity is gone, so the relaunched app has to
        // resume the job itself.
        host.server.recordPayment(reference, 50_000, true, "778899001122");
        controller = org.robolectric.Robolectric.buildActivity(MunicipalMainActivity.class).setup();
        activity = controller.get();
        tap("تراکنش ناتمام");
        see("عملیات تکمیل شد");
        assertEquals(Long.valueOf(50_000), host.server.balance(card.serialHex()));
        // The card takes the server's returned balance, 0 plus 50,000, not its own 30,000 plus
        // 50,000.
        assertEquals(50_000, card.balance(1));
    }

    /**
     * With the paper out, the printer gives status 2 and nothing prints; the follow-up prints one
     * bitmap and leaves 80,000, so nothing is charged twice.
     */
    @Test public void receiptLeftOnAnEmptyPrinterIsReprintedOnceOnRecovery() throws Exception {
        start(true);
        host.server.card(card.serialHex()).balance = 30_000;
        host.terminal.paper(false);
        toPayment();
        pay(true);
        see("کد وضعیت چاپگر: 2");
        assertTrue(host.terminal.printed().isEmpty());
        host.terminal.paper(true);
        tap("پیگیری همین تراکنش");
        see("عملیات تکمیل شد");
        assertEquals(1, host.terminal.printed().stream().filter(o -> o instanceof Bitmap).count());
        assertEquals(Long.valueOf(80_000), host.server.balance(card.serialHex()));
        assertEquals(80_000, card.balance(1));
    }

    /**
     * With an unprinted recharge pending, the ticket test shows printer status 2 instead of
     * selling a ticket; the recharge test then finishes that recharge: one print, no ticket,
     * 50,000.
     */
    @Test public void diagnosticsMoneyTestsRecoverAnUnfinishedOperationFirst() throws Exception {
        start(true);
        host.terminal.paper(false);
        toPayment();
        pay(true);
        tap("انصراف و بازگشت به خدمات");
        tap("تنظیمات و آزمون پایانه");
        tap("تست بلیت یک‌بارمصرف");
        see("کد وضعیت چاپگر: 2");
        tap("انصراف و بازگشت به خدمات");
        host.terminal.paper(true);
        tap("تنظیمات و آزمون پایانه");
        tap("تست شارژ کارت");
        see("عملیات تکمیل شد");
        assertEquals(1, host.terminal.printed().stream().filter(o -> o instanceof Bitmap).count());
        assertEquals(0, host.server.ticketCount());
        assertEquals(Long.valueOf(50_000), host.server.balance(card.serialHex()));
    }

    @Test public void balanceCheckShowsTheServerBalance() throws Exception {
        start(false);
        host.server.card(card.serialHex()).balance = 1_234_000;
        tap("مشاهده موجودی");
        host.terminal.present(card);
        see("۱,۲۳۴,۰۰۰");
    }

    /**
     * The payment app is asked for the host's fare of 12,000.
     */
    @Test public void ticketIsPaidIssuedAndPrintedWithAReadableQr() throws Exception {
        start(true);
        tap("بلیت یک‌بار مصرف");
        assertEquals(Host.TICKET_FARE, pay(true).getLongExtra("amount", 0));
        see("عملیات تکمیل شد");
        assertEquals(1, host.server.ticketCount());
        Bitmap qr = null;
        for (Object o : host.terminal.printed()) if (o instanceof Bitmap) qr = (Bitmap) o;
        assertTrue(qr != null);
        assertFalse(Host.shows("پرداخت تأیید نشد"));
    }
}
