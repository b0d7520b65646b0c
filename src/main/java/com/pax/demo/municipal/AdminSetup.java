/*
 * Runs a password-gated administration flow. open() shows a first-time enrolment screen or a login
 * screen, and a successful check on the io executor starts a 180-second session. During that
 * session form() edits the deployment profile and passwordForm() changes the password. Button
 * handlers read input on the UI thread, clear the fields and pass a char array to a background
 * task that wipes it in finally. The busy flag allows one pending task across all three screens,
 * and results return through host.postIfActive with the generation token taken at the press. The
 * session state in active and expires is reset by close() and checked by requireSession().
 */
package com.pax.demo.municipal;

import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pax.demo.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/** Authenticates local administration and edits the deployment profile. */
public final class AdminSetup {
    private final MunicipalMainActivity host;
    private final MunicipalUi ui;
    private final ExecutorService io;
    /**
     * Shared by every action button here. compareAndSet(false, true) makes a second press return
     * at once while a task is pending, and every early return or finished task sets it back to
     * false.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Deadline in elapsed-realtime milliseconds. A value of 0 means no session, because
     * elapsedRealtime() is never below 0, so requireSession() then throws.
     */
    private volatile long expires;
    /**
     * True from open() until close(). It is volatile because background tasks read it through
     * requireSession().
     */
    private volatile boolean active;

    public AdminSetup(MunicipalMainActivity host, MunicipalUi ui, ExecutorService io) {
        this.host = host;
        this.ui = ui;
        this.io = io;
    }

    /**
     * Ends the session. Background tasks that call requireSession() afterwards fail, and the
     * delayed reopen posted by form() sees active false and does nothing.
     */
    public void close() {
        expires = 0;
        active = false;
    }

    /**
     * Acts only while the admin flow is showing. It drops the session and returns to the login
     * screen on the UI thread, so coming back needs the password again.
     */
    public void pause() {
        if (active) {
            expires = 0;
            host.runOnUiThread(this::open);
        }
    }

    /**
     * Resets expires to 0 so an earlier session cannot carry into this screen. The enrolled value
     * read here is captured by the button handler and chooses between authenticate and enroll.
     */
    public void open() {
        host.beginFlow();
        active = true;
        expires = 0;
        boolean enrolled = TerminalConfig.settings().enrolled();
        ui.screen(
                "مدیریت پایانه", enrolled ? "ورود مسئول استقرار" : "راه‌اندازی نخستین بار", R.drawable.ic_citycard,
                enrolled ? "ورود به تنظیمات دستگاه" : "رمز مدیریت را تعریف کنید",
                "این رمز فقط برای مدیریت پایانه است و رمز کارت بانکی نیست. کلید اتصال در تنظیمات رمزنگاری‌شده دستگاه ذخیره می‌شود. طبق قرارداد API، کلید شهروندی فقط برای آزمون موقت استفاده شود و روی پایانه عملیاتی نگهداری نشود.",
                1, 2, this::home);
        EditText password = field("رمز مدیریت (حداقل ۱۰ نویسه)", "", true, 128);
        // Shown only for first-time setup. Null tells the handler to skip the match check.
        EditText confirm = enrolled ? null : field("تکرار رمز مدیریت", "", true, 128);
        TextView error = ui.text("", 13, MunicipalUi.RED, false);
        ui.content().addView(error, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.action(enrolled ? "ورود به تنظیمات" : "ثبت رمز و ادامه", () -> {
            if (!busy.compareAndSet(false, true)) return;
            char[] value = password.getText().toString().toCharArray();
            // The mismatch path wipes the copied chars and releases busy itself, since no
            // background task will run to do it.
            if (confirm != null && !Arrays.equals(value, confirm.getText().toString().toCharArray())) {
                Arrays.fill(value, '\0');
                busy.set(false);
                error.setText("تکرار رمز یکسان نیست");
                return;
            }
            // Taken before the background call so postIfActive can drop the result if the host has
            // moved to another flow in the meantime.
            long token = host.activeGeneration();
            password.setText("");
            if (confirm != null) confirm.setText("");
            host.hideKeyboard(password);
            error.setText("در حال بررسی…");
            io.execute(() -> {
                try {
                    if (enrolled) {
                        if (!TerminalConfig.settings().authenticate(value))
                            throw new IllegalStateException("رمز مدیریت درست نیست");
                    } else {
                        // Enrolment first requires an editable profile, then stores the password
                        // with the default profile values, then reloads so TerminalConfig reflects
                        // the new settings.
                        host.requireEditableProfile();
                        TerminalConfig.settings().enroll(value, TerminalConfig.defaults());
                        TerminalConfig.reload();
                    }
                    host.postIfActive(token, () -> {
                        // The session starts only after success, on the UI thread. For example,
                        // elapsedRealtime 50_000 gives expires 230_000, three minutes later.
                        expires = SystemClock.elapsedRealtime() + 180_000;
                        form();
                    });
                } catch (Exception e) {
                    host.postIfActive(token, () -> error.setText(message(e)));
                } finally {
                    // Runs whether the check passed or threw, so the password copy is always wiped
                    // and the next press is accepted.
                    Arrays.fill(value, '\0');
                    busy.set(false);
                }
            });
        });
        ui.loadingLine("پس از پنج ورود ناموفق، ورود برای یک دقیقه محدود می‌شود. رمز پیش‌فرض یا بازیابیِ بدون احراز هویت وجود ندارد.");
    }

    private void home() {
        close();
        host.showHome();
    }

    /**
     * Throws rather than returning false, so background tasks fall into their catch and show the
     * text through message().
     */
    private void requireSession() {
        if (!active || SystemClock.elapsedRealtime() >= expires)
            throw new IllegalStateException("نشست مدیریت پایان یافته است؛ دوباره وارد شوید");
    }

    /**
     * An expired or closed session reopens the login screen instead of showing the stored profile
     * values.
     */
    private void form() {
        try {
            requireSession();
        } catch (Exception expired) {
            open();
            return;
        }
        ui.screen(
                "تنظیمات اتصال", "پروفایل همین دستگاه", R.drawable.ic_citycard,
                "اتصال به سامانه اتوبوسرانی",
                "رمز آزمایشی بانکی تأیید پرداخت نیست. استعلام کارت از سرور واقعی است؛ شارژ و صدور بلیت واقعی به مجوز و مدارک پرداخت معتبر نیاز دارند. تنظیمات سرور را فقط با کلید مجاز انجام دهید.",
                2, 2, this::home);
        DeploymentProfile profile;
        try {
            // If loading fails, only the message line is added, with no fields and no save button.
            profile = TerminalConfig.profile();
        } catch (Exception e) {
            ui.loadingLine(message(e));
            return;
        }
        EditText base = field("نشانی HTTPS سامانه", profile.get("MUNICIPAL_BASE_URL"), false, 512);
        base.setHint("https://api.transit.example");
        EditText key = field("کلید شهروندی (X-Citizen-Key)", profile.get("CITIZEN_KEY"), true, 2048);
        key.setHint("کلید مجاز را از مدیر سرور بگیرید");
        // Uses a fixed twelve-character default when the stored key is empty. The LengthFilter
        // caps the field at 12 characters.
        EditText cardKey = field("کلید A کارت خام MIFARE Classic",
                profile.get("CARD_KEY_A").isEmpty() ? "FFFFFFFFFFFF"
                        : profile.get("CARD_KEY_A"), true, 12);
        cardKey.setHint("پیش‌فرض کارت خام: FFFFFFFFFFFF");
        ui.loadingLine("آزمون سلامت داخلی سرور GET /internal/health بدون کلید انجام می‌شود.");
        ui.loadingLine("استعلام موجودی: GET /internal/cards/{cardId}");
        ui.loadingLine("استعلام: GET /internal/cards/{cardId}؛ کارت نمونه ثبت‌شده Swagger برابر CARD-100 است.");
        ui.loadingLine("بلیت واقعی POST /internal/tickets نیازمند amount و mobile و bankTrackingCode تأییدشده و idempotencyKey است؛ شناسه/QR از ticket.code سرور گرفته می‌شود.");
        ui.loadingLine("بلیت از کیف پول کارت شهری (در صورت استفاده): POST /internal/cards/{cardId}/tickets.");
        ui.loadingLine("در حالت دمو بدون تأیید بانکی، درخواست صدور بلیت ارسال و رسید پرداخت موفق چاپ نمی‌شود.");
        ui.loadingLine("برای عملیات کیف پول کلید X-Citizen-Key مجاز لازم است؛ آن را در سورس یا APK ثابت قرار ندهید.");
        ui.loadingLine("PSP غیرفعال است. برای کارت خام MIFARE Classic، مقدار پیش‌فرض کلید A برابر FFFFFFFFFFFF است.");
        ui.loadingLine("پس از شارژ موفق، موجودی نهایی روی همان کارت ذخیره و دوباره خوانده می‌شود. UID کارت باید با UID اولیه یکسان باشد.");
        ui.loadingLine("هشدار: شارژ آزمایشی بدون PSP فقط در سرور غیرتولیدیِ مجاز فعال می‌شود؛ پاسخ بانک نمایشی اثبات پرداخت نیست.");
        TextView error = ui.text("", 13, MunicipalUi.RED, false);
        ui.content().addView(error, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.action("ذخیره تنظیمات", () -> {
            if (!busy.compareAndSet(false, true)) return;
            // Starts from a copy of every stored value so keys not edited here keep their content.
            // It then overwrites the edited fields and forces the other listed keys to fixed
            // values.
            Map<String, String> values = new LinkedHashMap<>(profile.values());
            values.put("MUNICIPAL_BASE_URL", base.getText().toString().trim());
            values.put("CITIZEN_KEY", key.getText().toString().trim());
            values.put("PSP_PACKAGE", "");
            values.put("PSP_ACTIVITY", "");
            values.put("PSP_CERT_SHA256", "");
            values.put("PAYMENT_VERIFY_PATH", "");
            values.put("TICKET_FARE_PATH", "");
            values.put("TICKET_ISSUE_PATH", "");
            // Locale.US keeps upper-casing independent of the device language.
            values.put("CARD_KEY_A", cardKey.getText().toString().trim().toUpperCase(Locale.US));
            values.put("CARD_BALANCE_BLOCK", "1");
            values.put("CARD_WRITE_ENABLED", "true");
            long token = host.activeGeneration();
            host.hideKeyboard(cardKey);
            base.clearFocus();
            key.clearFocus();
            cardKey.clearFocus();
            io.execute(() -> {
                try {
                    // Checked again here because the session may expire between the press and the
                    // task running.
                    requireSession();
                    host.requireEditableProfile();
                    DeploymentProfile next = new DeploymentProfile(values);
                    // If validate throws, update is never reached, so the stored settings stay as
                    // they were.
                    next.validate();
                    TerminalConfig.settings().update(next);
                    TerminalConfig.reload();
                    host.postIfActive(token, () -> {
                        // A successful save ends the session, so returning to this form needs a
                        // new login.
                        close();
                        host.showDiagnostics();
                        ui.loadingLine("تنظیمات ذخیره شد. ابتدا آزمون سرور و NFC را اجرا کنید.");
                    });
                } catch (Exception e) {
                    host.postIfActive(token, () -> error.setText(message(e)));
                } finally {
                    busy.set(false);
                }
            });
        });
        ui.action("تغییر رمز مدیریت", this::passwordForm);
        // Schedules the return to login for when the session ends. With 180_000 ms left the delay
        // is 180_000, and Math.max keeps it at least 1 once the deadline has passed. The active
        // check skips the reopen after close().
        host.postDelayed(() -> {
            if (active) open();
        }, Math.max(1, expires - SystemClock.elapsedRealtime()));
    }

    /**
     * Requires a live session just as form() does, falling back to the login screen otherwise.
     */
    private void passwordForm() {
        try {
            requireSession();
        } catch (Exception expired) {
            open();
            return;
        }
        ui.screen(
                "مدیریت پایانه", "تغییر رمز", R.drawable.ic_citycard,
                "رمز جدید مدیریت", "رمز حداقل ۱۰ نویسه باشد؛ این رمز با رمز بانکی ارتباطی ندارد.",
                1, 1, this::home);
        EditText password = field("رمز جدید", "", true, 128);
        EditText again = field("تکرار رمز", "", true, 128);
        TextView error = ui.text("", 13, MunicipalUi.RED, false);
        ui.content().addView(error, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.action("ثبت رمز جدید", () -> {
            if (!busy.compareAndSet(false, true)) return;
            char[] p = password.getText().toString().toCharArray();
            // Both fields are compared as char arrays. On a mismatch the copy is wiped and busy
            // released before returning.
            if (!Arrays.equals(p, again.getText().toString().toCharArray())) {
                Arrays.fill(p, '\0');
                error.setText("تکرار رمز یکسان نیست");
                busy.set(false);
                return;
            }
            long token = host.activeGeneration();
            password.setText("");
            again.setText("");
            io.execute(() -> {
                try {
                    // Rechecked off the UI thread, so a session that ended while this task waited
                    // cannot change the password.
                    requireSession();
                    TerminalConfig.settings().changePassword(p);
                    // Success goes back to open(), which resets expires, so the new password must
                    // be entered to continue.
                    host.postIfActive(token, this::open);
                } catch (Exception e) {
                    host.postIfActive(token, () -> error.setText(message(e)));
                } finally {
                    Arrays.fill(p, '\0');
                    busy.set(false);
                }
            });
        });
    }

    /**
     * Adds a caption and then an input to ui.content(), so fields appear in call order. The secret
     * flag selects the password variation, and max becomes a LengthFilter. setSaveEnabled(false)
     * keeps the text out of saved view state.
     */
    private EditText field(String label, String value, boolean secret, int max) {
        TextView caption = ui.text(label, 12, MunicipalUi.MUTED, false);
        caption.setGravity(Gravity.RIGHT);
        caption.setPadding(0, ui.dp(12), 0, ui.dp(5));
        ui.content().addView(caption, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText edit = ui.input("", InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setTextSize(14);
        edit.setText(value);
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        edit.setSaveEnabled(false);
        edit.setContentDescription(label);
        ui.content().addView(edit, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(54)));
        return edit;
    }

    /**
     * Shows the exception's own message, which the checks here set for the user, and falls back to
     * a fixed text when the message is null.
     */
    private String message(Exception e) {
        String value = e.getMessage();
        return value == null ? "ذخیره یا خواندن تنظیمات ممکن نشد؛ بدون حذف داده‌ها با پشتیبانی تماس بگیرید" : value;
    }
}
