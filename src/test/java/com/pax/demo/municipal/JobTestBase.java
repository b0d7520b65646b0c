package com.pax.demo.municipal;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pax.demo.host.Host;
import com.pax.demo.host.ShadowNeptuneLiteUser;
import com.pax.demo.host.Terminal;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the app as a user finds it: the stand-ins joined, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNeptuneLiteUser.class)
public abstract class JobTestBase {
    static final String ADMIN = "admin-pass-2026";
    static final byte[] KEY_A = {-1, -1, -1, -1, -1, -1};
    final Terminal.Card card = new Terminal.Card(new byte[] {0x4A, 0x1B, 0x2C, 0x3D}, KEY_A, 30_000);
    Host host;
    ActivityController<MunicipalMainActivity> controller;
    MunicipalMainActivity activity;

    /** Starts the host; enrols the admin and profile unless enrol is null. */
    void start(Boolean payment) throws Exception {
        host = Host.start(RuntimeEnvironment.getApplication());
        if (payment != null) host.enroll(RuntimeEnvironment.getApplication(), ADMIN, payment);
        controller = Robolectric.buildActivity(MunicipalMainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stopHost() {
        if (controller != null) controller.pause().stop().destroy();
        if (host != null) host.stop();
    }

    /** Waits for the text; the app shows its digits in Persian, so longer texts are matched so. */
    static void see(String text) throws Exception {
        if (text.length() > 1) text = UiFormat.fa(text);
        assertTrue("screen should show \"" + text + "\" but shows " + Host.texts(), Host.waitFor(text, 10_000));
    }

    /** Swipes once the reader has had time to open and clear itself, as a user would. */
    void swipe() throws Exception {
        Host.waitFor("\u0000", 500);
        host.terminal.swipe();
    }

    /** Waits for the payment screen and for the payment app it opens just after. */
    Intent paymentRequest() throws Exception {
        see("ورود به برنامه پرداخت");
        for (int i = 0; i < 100 && host.psp.request(activity) == null; i++) Host.waitFor("\u0000", 50);
        return host.psp.request(activity);
    }

    /** The user answers the payment app; gives the request it answered. */
    Intent pay(boolean approve) throws Exception {
        Intent request = paymentRequest();
        assertTrue("the payment app should be open", host.psp.answer(activity, approve));
        return request;
    }

    static void tap(String text) throws Exception {
        see(text);
        assertTrue("tap " + text, Host.tap(text));
    }
}
