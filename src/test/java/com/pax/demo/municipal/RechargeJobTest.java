package com.pax.demo.municipal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.demo.host.Host;

import org.junit.Test;

public class RechargeJobTest extends JobTestBase {
    @Test public void rechargeThroughThePaymentApp() throws Exception {
        start(true);
        host.server.card(card.serialHex()).balance = 30_000;
        tap("شارژ کارت");
        host.terminal.present(card);
        see("شماره همراه را وارد کنید (اختیاری)");
        Host.type("09121234567");
        see("لطفاً مبلغ شارژ را انتخاب نمایید");
        System.out.println("A " + Host.texts());
        tap("۵۰,۰۰۰");
        see("ورود به برنامه پرداخت");
        Host.waitFor("zz", 500);
        System.out.println("B " + Host.texts());
        assertTrue(host.psp.answer(activity, true));
        Host.waitFor("zz", 4000);
        System.out.println("C " + Host.texts());
        System.out.println("P " + host.terminal.printed() + " bal " + host.server.balance(card.serialHex()) + " card " + card.balance(1));
    }
}
