/*
 * Runs a two-stage card payment prompt: start shows the swipe screen and hands a blocking swipe
 * wait to the io executor, and a successful swipe is posted back through the host to
 * showSecurePin. In debug builds that step builds an in-code four-digit test keypad dialog;
 * otherwise it runs the terminal's PIN collection on io again. The busy flag lets only one of
 * these background waits run at a time for this instance. Each task captures flowToken and checks
 * it with host.isFlowActive or host.postIfActive, so results for a flow that has ended are not
 * acted on. A completed PIN step runs onPinInputComplete, and the cancel paths run the shared
 * cancel runnable.
 */
package com.pax.demo.municipal;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pax.demo.BuildConfig;
import com.pax.demo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Demo payment flow: waits for a physical card swipe, then collects the PIN
 * (an on-screen test keypad in debug builds, the terminal's secure keypad otherwise).
 */
public final class DemoBankPayment {
    private final MunicipalMainActivity host;
    private final MunicipalUi ui;
    private final ExecutorService io;
    /**
     * Identifies the flow this instance serves; every activity check and post in this class passes
     * this value to the host.
     */
    private final long flowToken;
    /**
     * Set by waitForSwipe and runSecurePinEntry when they start background work, and cleared in
     * their finally blocks.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Shared by every screen's cancel and back actions, and posted when the test keypad is
     * cancelled.
     */
    private final Runnable cancel;

    public DemoBankPayment(MunicipalMainActivity host, MunicipalUi ui, ExecutorService io, long flowToken,
            Runnable cancel) {
        this.host = host;
        this.ui = ui;
        this.io = io;
        this.flowToken = flowToken;
        this.cancel = cancel;
    }

    /**
     * Does nothing unless the flow is still active; swipeStep, pinStep and totalSteps are used
     * only as the step labels and progress values passed to ui.screen.
     */
    public void start(String purpose, long amount, int swipeStep, int pinStep, int totalSteps,
            Runnable onPinInputComplete) {
        if (!host.isFlowActive(flowToken)) {
            return;
        }

        // A zero or negative amount shows the tariff text instead of a figure; for example, 50000
        // is formatted by UiFormat.money and then gets the currency suffix.
        String money = amount > 0 ? UiFormat.money(amount) + " ریال" : "طبق تعرفه سامانه";
        ui.screen("کارت بانکی", "مرحله " + swipeStep + " از " + totalSteps, R.drawable.ic_service_ticket,
                "کارت بانکی را بکشید", "کارت را از شیار مغناطیسی پایانه عبور دهید.", swipeStep, totalSteps,
                cancel);
        ui.loadingLine("خدمت: " + purpose);
        ui.loadingLine("مبلغ: " + money);
        ui.loadingLine("منتظر تشخیص کشیدن کارت توسط کارت‌خوان هستیم.");
        waitForSwipe(purpose, amount, pinStep, totalSteps, onPinInputComplete);
    }

    private void waitForSwipe(String purpose, long amount, int pinStep, int totalSteps,
            Runnable onPinInputComplete) {
        // If a wait is already pending, a repeated call returns at once, and that second caller's
        // onPinInputComplete is never used.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        long token = flowToken;
        io.execute(() -> {
            try {
                // Blocks the worker thread for up to 60 seconds and passes a supplier so the
                // reader can see whether the flow is still active; any exception it throws leads
                // to the error screen below.
                PaxBankCardReader.waitForPhysicalSwipe(60_000L, () -> host.isFlowActive(token));
                // Released before the PIN step is posted, so its own secure entry can claim busy.
                busy.set(false);
                // The token is passed along so the host can skip the PIN step if the flow ended
                // during the wait.
                host.postIfActive(token, () -> showSecurePin(purpose, amount, pinStep, totalSteps, onPinInputComplete));
            } catch (Exception e) {
                host.postIfActive(token, () -> {
                    ui.screen("کارت بانکی شناسایی نشد", "مرحله کارت‌خوان", R.drawable.ic_error,
                            "کشیدن کارت تشخیص داده نشد", safeMessage(e, "کارت را دوباره از شیار مغناطیسی عبور دهید."),
                            1, 1, cancel);
                    ui.action("بازگشت", cancel);
                });
            } finally {
                // Cleared whether the swipe succeeded or failed, so a later start can wait again.
                busy.set(false);
            }
        });
    }

    /**
     * Debug builds show an in-app test keypad.  Other builds use the
     * terminal's secure keypad for card-PIN collection.
     */
    private void showSecurePin(String purpose, long amount, int pinStep, int totalSteps, Runnable onPinInputComplete) {
        // Checked again because this method runs later, from a posted task.
        if (!host.isFlowActive(flowToken)) {
            return;
        }

        // BuildConfig.DEBUG is a build-time constant, so a build takes only one of these two
        // branches.
        if (BuildConfig.DEBUG) {
            showDemoPinDialog(purpose, amount, pinStep, totalSteps, onPinInputComplete);
            return;
        }

        String money = amount > 0 ? UiFormat.money(amount) + " ریال" : "طبق تعرفه سامانه";
        ui.screen("رمز کارت بانکی", "مرحله " + pinStep + " از " + totalSteps,
                R.drawable.ic_service_ticket, "رمز کارت را وارد کنید",
                "رمز را با صفحه‌کلید امن خود پایانه وارد کنید.", pinStep, totalSteps, cancel);
        ui.loadingLine("خدمت: " + purpose);
        ui.loadingLine("مبلغ: " + money);
        ui.loadingLine("در انتظار تکمیل ورود امن رمز…");
        runSecurePinEntry(purpose, amount, pinStep, totalSteps, onPinInputComplete);
    }

    /**
     * Entered digits live only in the digits buffer, which is emptied on continue and on cancel.
     * The completed flag makes the continue and cancel buttons take effect at most once, and every
     * later tap is ignored.
     */
    private void showDemoPinDialog(String purpose, long amount, int pinStep, int totalSteps,
            Runnable onPinInputComplete) {
        long token = flowToken;
        if (!host.isFlowActive(token)) {
            return;
        }

        // Capacity 4 matches the four-digit limit enforced in the key handler.
        StringBuilder digits = new StringBuilder(4);
        AtomicBoolean completed = new AtomicBoolean(false);

        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(18));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(MunicipalUi.WHITE);

        TextView title = makeText("ورود کد آزمایشی", 21, MunicipalUi.TEXT, true);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

        TextView hint = makeText("رمز واقعی کارت بانکی را وارد نکنید", 14, MunicipalUi.ORANGE, true);
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));

        TextView masked = makeText("○   ○   ○   ○", 27, MunicipalUi.BLUE, true);
        masked.setGravity(Gravity.CENTER);
        masked.setBackground(round(MunicipalUi.BG, 14, 0xFFD5E3EC));
        LinearLayout.LayoutParams maskParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        maskParams.bottomMargin = dp(12);
        root.addView(masked, maskParams);

        TextView status = makeText("فقط برای آزمون دکمه‌های صفحه‌کلید", 12, MunicipalUi.MUTED, false);
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));

        // Four rows of three keys. The last row holds the clear-all key, 0 and the delete-last
        // key, which the handler tells apart by comparing the labels.
        String[][] keys = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"پاک", "0", "⌫"}
        };
        for (String[] keyRow : keys) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (String key : keyRow) {
                // Labels one character long get size 23 and longer labels get 15; the delete key
                // is a single character, so it is also drawn at 23.
                TextView button = makeText(key, key.length() == 1 ? 23 : 15, MunicipalUi.TEXT, true);
                button.setGravity(Gravity.CENTER);
                button.setBackground(round(MunicipalUi.WHITE, 13, 0xFFD5E3EC));
                button.setMinHeight(dp(52));
                button.setContentDescription(
                        "پاک".equals(key) ? "پاک کردن همه ارقام"
                                : "⌫".equals(key) ? "حذف رقم آخر" : "رقم " + key);
                // A width of 0 with weight 1 makes the three buttons in a row share its width
                // equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(56), 1);
                params.setMargins(dp(4), dp(4), dp(4), dp(4));
                row.addView(button, params);
                button.setOnClickListener(v -> {
                    if (completed.get() || !host.isFlowActive(token)) {
                        return;
                    }
                    if ("پاک".equals(key)) {
                        digits.setLength(0);
                    } else if ("⌫".equals(key)) {
                        if (digits.length() > 0) {
                            digits.deleteCharAt(digits.length() - 1);
                        }
                    } else if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9' && digits.length() < 4) {
                        digits.append(key);
                    }

                    // Redraws the four slots after every tap; with two digits the text is two
                    // filled circles and then two hollow ones, and trim removes the trailing
                    // spaces.
                    StringBuilder dots = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        dots.append(i < digits.length() ? "●   " : "○   ");
                    }
                    masked.setText(dots.toString().trim());
                    status.setText(digits.length() == 4 ? "چهار رقم وارد شد؛ ادامه را بزنید."
                            : "تعداد ارقام: " + digits.length() + " از ۴");
                });
            }
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        }

        LinearLayout actions = new LinearLayout(host);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView next = makeText("ادامه", 16, MunicipalUi.WHITE, true);
        next.setGravity(Gravity.CENTER);
        next.setBackground(round(MunicipalUi.BLUE, 13, 0));
        TextView cancelButton = makeText("انصراف", 16, MunicipalUi.RED, true);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setBackground(round(0xFFFBECEF, 13, 0xFFF4DCE2));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, dp(50), 1);
        actionParams.setMargins(dp(4), dp(10), dp(4), 0);
        actions.addView(next, new LinearLayout.LayoutParams(actionParams));
        actions.addView(cancelButton, new LinearLayout.LayoutParams(actionParams));
        root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        // Not cancelable, so the back key or a tap outside cannot close the dialog without going
        // through the buttons' cleanup.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setView(root)
                .setCancelable(false)
                .create();
        // Applies the same window settings as the code after show. The width is the smaller of the
        // screen width minus 28dp and 420dp; for example, 1080 px at density 3 gives min(996,
        // 1260), which is 996 px.
        dialog.setOnShowListener(shown -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                dialog.getWindow().setLayout(
                        Math.min(host.getResources().getDisplayMetrics().widthPixels - dp(28), dp(420)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        next.setOnClickListener(v -> {
            if (completed.get() || !host.isFlowActive(token)) {
                return;
            }
            // Exactly four digits are required; with fewer, the status line asks for more and the
            // dialog stays open.
            if (digits.length() != 4) {
                status.setText("برای ادامه چهار رقم آزمایشی وارد کنید.");
                return;
            }
            // Marked complete before the dialog is dismissed, so taps that arrive later are
            // ignored, and the test digits are erased.
            completed.set(true);
            digits.setLength(0);
            dialog.dismiss();
            host.postIfActive(token, () -> onPinInputComplete.run());
        });
        cancelButton.setOnClickListener(v -> {
            // compareAndSet ensures cancel runs at most once and is ignored after continue has
            // completed.
            if (completed.compareAndSet(false, true)) {
                digits.setLength(0);
                dialog.dismiss();
                host.postIfActive(token, cancel);
            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            dialog.getWindow().setLayout(
                    Math.min(host.getResources().getDisplayMetrics().widthPixels - dp(28), dp(420)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ui.trackDialog(dialog);
        ui.speak("رمز کارت را وارد کنید");
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest value by adding 0.5 before truncating;
        // for example, 13dp at density 1.5 gives 19.5 + 0.5, which becomes 20.
        return (int) (value * host.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The size is applied through setTextSize(float), which uses scaled pixels. Bold picks the
     * medium sans-serif family with bold style, and text is centred and right-to-left.
     */
    private TextView makeText(String value, float size, int color, boolean bold) {
        TextView text = new TextView(host);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        text.setGravity(Gravity.CENTER);
        text.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        text.setTextDirection(View.TEXT_DIRECTION_RTL);
        return text;
    }

    /**
     * A stroke of 0 means no border; any other value draws a 1dp border in that colour, and the
     * radius is given in dp.
     */
    private GradientDrawable round(int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) {
            d.setStroke(dp(1), stroke);
        }
        return d;
    }

    /**
     * Shows a progress dialog before the background work starts; it is dismissed in the posted
     * result.
     */
    private void runSecurePinEntry(String purpose, long amount, int pinStep, int totalSteps,
            Runnable onPinInputComplete) {
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        long token = flowToken;
        AlertDialog progress = ui.showServerProgress("ورود امن رمز",
                "از صفحه‌کلید امن پایانه برای تکمیل ورود استفاده کنید…");
        io.execute(() -> {
            Exception problem = null;
            try {
                // Blocks the worker thread for up to 60 seconds and passes the same flow-activity
                // supplier used for the swipe wait.
                PaxBankCardReader.collectPinSecurely(60_000L, () -> host.isFlowActive(token));
            } catch (Exception e) {
                problem = e;
            } finally {
                // Cleared before the result is posted, so a retry from the error screen can start
                // a new entry.
                busy.set(false);
            }
            // A final copy is needed because problem is reassigned, and a lambda may capture only
            // effectively final locals.
            Exception resultException = problem;
            host.postIfActive(token, () -> {
                dismiss(progress);
                if (resultException != null) {
                    ui.screen("ورود رمز تکمیل نشد", "مرحله رمز", R.drawable.ic_error,
                            "صفحه‌کلید امن رمز در دسترس نیست",
                            safeMessage(resultException, "وضعیت صفحه‌کلید امن و تنظیمات رمز پایانه را بررسی کنید."),
                            pinStep, totalSteps, cancel);
                    ui.action("بازگشت", cancel);
                    return;
                }
                // Checks once more that the flow is active before continuing to the next step.
                if (host.isFlowActive(token)) {
                    onPinInputComplete.run();
                }
            });
        });
    }

    /**
     * Returns fallback when the exception is null or its message is null or blank; a message of
     * only spaces also gives fallback.
     */
    private String safeMessage(Exception e, String fallback) {
        String message = e == null ? null : e.getMessage();
        return message == null || message.trim().isEmpty() ? fallback : message;
    }

    /**
     * Does nothing when the dialog is null or already hidden.
     */
    private void dismiss(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
