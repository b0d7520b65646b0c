package com.pax.demo.municipal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pax.demo.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Home menu, voice, admin setup and diagnostics. */
public class TerminalJobTest extends JobTestBase {
    @Test public void homeTogglesIdleReturnAndBack() throws Exception {
        start(true);
        tap("صدا: روشن");
        see("صدا: خاموش");
        tap("حرکت: نرم");
        see("حرکت: کم");
        tap("شارژ کارت");
        see("لطفاً کارت شهری را نزدیک نمایید");
        activity.onBackPressed();
        see("انتخاب خدمات");
        tap("مشاهده موجودی");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        see("انتخاب خدمات");
    }

    @Test public void idleReturnStillComesAfterAPageReplacesAServerProgress() throws Exception {
        start(true);
        MunicipalUi ui = new MunicipalUi(activity);
        ui.showServerProgress("استعلام", "…");
        ui.showError("خطا", "پاسخ نیامد", activity::showHome);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        see("انتخاب خدمات");
    }

    @Test public void voicePromptPlaysItsClip() throws Exception {
        start(true);
        Host.waitFor("\u0000", 500);
        boolean played = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MunicipalVoice"))
            played |= item.msg.contains("Playing offline clip: municipal_voice/home.mp3");
        assertTrue(ShadowLog.getLogsForTag("MunicipalVoice").toString(), played);
    }

    @Test public void adminEnrolsEditsProfileAndChangesPassword() throws Exception {
        start(null);
        tap("راه‌اندازی پایانه");
        see("رمز مدیریت را تعریف کنید");
        Host.field("رمز مدیریت (حداقل ۱۰ نویسه)");
        Host.type("short");
        Host.field("تکرار رمز مدیریت");
        Host.type("short");
        tap("ثبت رمز و ادامه");
        see("حداقل ۱۰ نویسه باشد");
        enterPassword(ADMIN, true);
        tap("ثبت رمز و ادامه");
        see("ذخیره تنظیمات");
        Host.field("نشانی HTTPS سامانه");
        Host.type("http://localhost:1");
        tap("ذخیره تنظیمات");
        see("نشانی سامانه باید HTTPS");
        Host.field("نشانی HTTPS سامانه");
        Host.type(host.server.baseUrl());
        Host.field("کلید شهروندی");
        Host.type(host.server.citizenKey());
        tap("ذخیره تنظیمات");
        see("تنظیمات ذخیره شد");
        assertTrue(TerminalConfig.apiConfigured());
        tap("تنظیمات اتصال سرور و کلید کارت");
        enterPassword(ADMIN, false);
        tap("ورود به تنظیمات");
        tap("تغییر رمز مدیریت");
        Host.field("رمز جدید");
        Host.type("changed-pass-2027");
        Host.field("تکرار رمز");
        Host.type("changed-pass-2027");
        tap("ثبت رمز جدید");
        Host.waitFor("\u0000", 3000);
        assertTrue(new SecureSettings(activity).authenticate("changed-pass-2027".toCharArray()));
    }

    @Test public void adminLoginLocksAfterFiveFailures() throws Exception {
        start(true);
        tap("تنظیمات و آزمون پایانه");
        tap("تنظیمات اتصال سرور و کلید کارت");
        for (int i = 0; i < 5; i++) {
            enterPassword("wrong-password-" + i, false);
            tap("ورود به تنظیمات");
            see("رمز مدیریت درست نیست");
        }
        enterPassword(ADMIN, false);
        tap("ورود به تنظیمات");
        see("ورود موقتاً محدود شده است");
    }

    private static void enterPassword(String password, boolean confirm) {
        Host.field("رمز مدیریت (حداقل ۱۰ نویسه)");
        Host.type(password);
        if (confirm) { Host.field("تکرار رمز مدیریت"); Host.type(password); }
    }

    @Test public void diagnosticsRunAgainstTheStandIns() throws Exception {
        start(true);
        tap("تنظیمات و آزمون پایانه");
        tap("آزمون کارت‌خوان بانکی");
        see("کارت را از شیار مغناطیسی عبور دهید");
        swipe();
        host.terminal.typePin("2580");
        see("کارت‌خوان مغناطیسی و صفحه‌کلید امن هر دو پاسخ دادند");
        tap("بازگشت به آزمون‌ها");
        tap("آزمون ارتباط با سرور");
        see("پاسخ سلامت معتبر با ok=true");
        tap("بازگشت به آزمون‌ها");
        tap("بررسی Swagger سرور");
        see("مطابقت شارژ برنامه POST /internal/cards/{cardId}/charge: موجود");
        tap("بازگشت به آزمون‌ها");
        tap("آزمون کارت نمونه سرور");
        see("شناسه CARD-100 واقعاً از سرور خوانده شد");
        tap("بازگشت به آزمون‌ها");
        host.terminal.present(card);
        tap("آزمون NFC");
        see("شناسه کارت (UID): " + card.serialHex());
        tap("بازگشت به آزمون‌ها");
        tap("آزمون چاپگر");
        see("فرمان چاپگر با کد موفقیت پایان یافت");
        assertFalse(host.terminal.printed().isEmpty());
    }
}
