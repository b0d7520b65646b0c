/*
 * Builds every screen and dialog of a full-screen, right-to-left kiosk interface in code, without
 * layout files, and manages voice prompts, animated artwork and an idle return-to-home timer. Each
 * page method first calls preparePage, which bumps the page counter, clears pending handler work,
 * stops speech, pauses and forgets the old artwork and dismisses any tracked dialog. It then
 * builds a fresh root, fills it and hands it to present. screen() also sets the content column
 * that the action, loadingLine, addSummary and countdownLine helpers append to, so those helpers
 * must run after it. Dialogs go through showDialog or trackDialog, which keep activeDialog and the
 * idle timer in step with what is shown.
 */
package com.pax.demo.municipal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pax.demo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MunicipalUi {
    public static final int WHITE = 0xffffffff;
    public static final int BG = 0xfff3f7fb;
    public static final int TEXT = 0xff142b43;
    public static final int MUTED = 0xff61748a;
    public static final int BLUE = 0xff126e85;
    public static final int GREEN = 0xff09866c;
    public static final int CYAN = 0xff009e95;
    public static final int RED = 0xffbe405a;
    public static final int ORANGE = 0xffa46120;
    private static final int NAVY = 0xff10263f;
    private static final int BORDER = 0xffe0e9f0;
    private static final int PURPLE = 0xff6061dc;
    private static final int TEAL = 0xff60e7cd;

    /**
     * Delay before idleTimeout fires. It is only scheduled by restartIdleTimeout, so it is never
     * armed while blockingProgress is set.
     */
    private static final long IDLE_TIMEOUT_MS = 60_000L;

    private final Activity activity;
    private final MunicipalVoice voice;
    /**
     * Main-looper handler for the idle timer and the delayed dialog dismissals. preparePage clears
     * everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Artwork views of the current page, registered by art() so that pause, resume, preparePage
     * and the motion toggle can reach each one. The list is cleared on every page change.
     */
    private final List<MunicipalArtworkView> artworks = new ArrayList<>();
    private LinearLayout root;
    private LinearLayout content;
    /**
     * Action for a back press on the current page or dialog. When it is null, handleBack returns
     * false unless a dialog is showing.
     */
    private Runnable back;
    /**
     * Page counter, incremented by preparePage. Delayed callbacks capture it and only act if it
     * has not changed, so they stay tied to the page that scheduled them.
     */
    private long page;
    private boolean paused;
    private boolean silent;
    /**
     * True when the home page is wrapped in a ScrollView. In that case the hero and service blocks
     * get fixed heights instead of layout weights.
     */
    private boolean scrollHome;
    private AlertDialog activeDialog;
    /**
     * Set while a server progress dialog is showing; restartIdleTimeout then cancels the timer
     * without rescheduling it.
     */
    private boolean blockingProgress;
    private Runnable idleTimeout;
    /**
     * Footer label of the latest home page. It is null until showHome has run once.
     */
    private TextView statusView;

    public MunicipalUi(Activity activity) {
        this.activity = activity;
        // Returns to home only when the host is a MunicipalMainActivity; for any other host the
        // timeout does nothing.
        this.idleTimeout = () -> {
            if (activity instanceof MunicipalMainActivity) {
                ((MunicipalMainActivity) activity).showHome();
            }
        };
        voice = new MunicipalVoice(activity);
        // The mute choice persists in the "aurora_ui" preferences, so it survives restarts. The
        // home sound toggle writes it back.
        silent = activity.getSharedPreferences("aurora_ui", Activity.MODE_PRIVATE).getBoolean("silent", false);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides the status and navigation bars and lets them reappear only
        // briefly after a swipe.
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so fields inside the screen
        // ScrollView can scroll into view.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.getWindow().setNavigationBarColor(NAVY);
    }

    /**
     * Drops the prompt entirely, without queueing it, when muted or paused.
     */
    public void speak(String text) {
        if (!silent && !paused) {
            voice.speak(text);
        }
    }

    /**
     * Stops speech and freezes every artwork on the page. Artwork created later through art()
     * starts paused too, because art() copies this flag.
     */
    public void pause() {
        paused = true;
        voice.stop();
        for (MunicipalArtworkView artwork : artworks) {
            artwork.setPaused(true);
        }
    }

    public void resume() {
        paused = false;
        for (MunicipalArtworkView artwork : artworks) {
            artwork.setPaused(false);
        }
    }

    /**
     * A showing dialog always consumes the press, even when back is null. For the server progress
     * dialog, where back is null, the press is swallowed. Otherwise the press is consumed only
     * when a back action exists.
     */
    public boolean handleBack() {
        if (activeDialog != null && activeDialog.isShowing()) {
            if (back != null) {
                back.run();
            }
            return true;
        }
        if (back != null) {
            back.run();
            return true;
        }
        return false;
    }

    /**
     * Clears pending callbacks and the current dialog before the voice is destroyed, so no queued
     * work reaches a destroyed voice.
     */
    public void destroyVoice() {
        resetForHome();
        voice.destroy();
    }

    public void resetForHome() {
        preparePage();
        back = null;
    }

    private void preparePage() {
        page++;
        // Removing all callbacks also cancels the idle timer and any pending auto-dismiss.
        // showHome never restarts the timer, so the home page has no idle timeout.
        handler.removeCallbacksAndMessages(null);
        voice.stop();
        UiMotion.cancel(root);
        for (MunicipalArtworkView view : artworks) {
            view.setPaused(true);
        }
        artworks.clear();
        if (activeDialog != null) {
            AlertDialog d = activeDialog;
            activeDialog = null;
            blockingProgress = false;
            // The listener is removed before dismissing so that the old dialog's listener cannot
            // restart the timer or run its done action while the page is being replaced; a
            // progress dialog's hold on the timer is lifted above instead.
            d.setOnDismissListener(null);
            try {
                d.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Attaches the built root to the activity and then starts each direct child's entrance
     * animation, staggered by 35 ms per index. For example, the fourth child (index 3) starts
     * after 105 ms.
     */
    private void present() {
        if (scrollHome) {
            ScrollView viewport = new ScrollView(activity);
            viewport.setFillViewport(true);
            viewport.setBackgroundColor(BG);
            viewport.setVerticalScrollBarEnabled(false);
            // Width MATCH_PARENT and height WRAP_CONTENT. Combined with setFillViewport, the root
            // still fills the screen when it is shorter than the viewport.
            viewport.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            activity.setContentView(viewport);
        } else {
            activity.setContentView(root);
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            UiMotion.enter(root.getChildAt(i), i * 35L);
        }
    }

    /**
     * Screens shorter than 620 dp use the smaller tile, artwork and font sizes.
     */
    private boolean compact() {
        return activity.getResources().getConfiguration().screenHeightDp < 620;
    }

    public void showHome(View.OnClickListener recharge, View.OnClickListener balance, View.OnClickListener ticket) {
        preparePage();
        back = null;
        // Below 550 dp the weighted layout would squeeze the cards, so the page switches to a
        // scrolling layout with fixed block heights.
        scrollHome = activity.getResources().getConfiguration().screenHeightDp < 550;
        root = base();
        root.setPadding(dp(18), dp(8), dp(18), dp(10));

        // Top bar
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout names = vertical();
        names.addView(label("کارت شهری", 24, TEXT, true, Gravity.RIGHT), lp(MATCH_PARENT, dp(32)));
        names.addView(label("همراهِ مسیرهای هر روز", 11, MUTED, false, Gravity.RIGHT), lp(MATCH_PARENT, dp(20)));
        header.addView(names, lp(0, WRAP_CONTENT, 1));
        TextView sound = pill(silent ? "صدا: خاموش" : "صدا: روشن", BLUE, 0xffe5f4f2);
        sound.setContentDescription("روشن یا خاموش کردن راهنمای صوتی");
        UiMotion.press(sound, v -> {
            // Flips and persists the mute flag, stops any current prompt and relabels the pill.
            // The welcome prompt is replayed only when sound has just been turned on.
            silent = !silent;
            activity.getSharedPreferences("aurora_ui", Activity.MODE_PRIVATE).edit()
                    .putBoolean("silent", silent).apply();
            voice.stop();
            sound.setText(silent ? "صدا: خاموش" : "صدا: روشن");
            if (!silent) {
                speak("برای شروع، یکی از خدمات را انتخاب نمایید.");
            }
        });
        header.addView(sound, lp(dp(86), dp(48)));
        root.addView(header, lp(MATCH_PARENT, dp(58)));
        root.addView(gap(8), lp(MATCH_PARENT, dp(8)));

        // Hero artwork
        LinearLayout hero = vertical();
        hero.setPadding(dp(15), dp(12), dp(15), dp(10));
        hero.setBackground(gradient(0xff0c2139, 0xff104750, 25));
        hero.setElevation(dp(3));
        LinearLayout heroTop = horizontal();
        heroTop.setGravity(Gravity.CENTER_VERTICAL);
        heroTop.addView(label("یک کارت، یک شهر", 17, WHITE, true, Gravity.RIGHT), lp(0, dp(26), 1));
        heroTop.addView(pill("NFC", TEAL, 0xff1e535c), lp(dp(52), dp(26)));
        hero.addView(heroTop, lp(MATCH_PARENT, dp(28)));
        hero.addView(art(MunicipalArtworkView.Kind.HOME, CYAN), lp(MATCH_PARENT, 0, 1));
        hero.addView(label("ساده\u200cتر شارژ کن، آسوده\u200cتر سفر کن", 11, 0xffb9d7dc, false, Gravity.CENTER),
                lp(MATCH_PARENT, dp(24)));
        // In the scrolling layout weights have no effect, so the hero gets a fixed 168 dp.
        // Otherwise it shares the free height with the services block in a 1.04 to 1.7 ratio.
        root.addView(hero, scrollHome ? lp(MATCH_PARENT, dp(168)) : lp(MATCH_PARENT, 0, 1.04f));
        // Section header
        LinearLayout section = horizontal();
        section.setGravity(Gravity.CENTER_VERTICAL);
        section.addView(label("انتخاب خدمات", 13, TEXT, true, Gravity.RIGHT), lp(0, MATCH_PARENT, 1));
        section.addView(label("برای شروع لمس کنید", 10, MUTED, false, Gravity.LEFT), lp(WRAP_CONTENT, MATCH_PARENT));
        root.addView(section, lp(MATCH_PARENT, dp(38)));
        LinearLayout services = vertical();
        services.addView(homeCard("شارژ کارت", "اعتبار بیشتر برای سفرهای بعدی", "شارژ",
                MunicipalArtworkView.Kind.RECHARGE, BLUE, recharge), lp(MATCH_PARENT, 0, 1));
        services.addView(gap(9), lp(MATCH_PARENT, dp(9)));
        services.addView(homeCard("مشاهده موجودی", "از اعتبار کارت خود باخبر شوید",
                "موجودی", MunicipalArtworkView.Kind.BALANCE, GREEN, balance), lp(MATCH_PARENT, 0, 1));
        services.addView(gap(9), lp(MATCH_PARENT, dp(9)));
        services.addView(homeCard("بلیت یک\u200cبار مصرف", "دریافت بلیت و چاپ رسید",
                "بلیت", MunicipalArtworkView.Kind.TICKET, PURPLE, ticket), lp(MATCH_PARENT, 0, 1));
        root.addView(services, scrollHome ? lp(MATCH_PARENT, dp(276)) : lp(MATCH_PARENT, 0, 1.7f));
        // Status bar
        LinearLayout footer = horizontal();
        footer.setGravity(Gravity.CENTER_VERTICAL);
        statusView = label("تنظیمات و آزمون پایانه • نسخه 6.1.0",
                10, MUTED, true, Gravity.RIGHT);
        footer.addView(statusView, lp(0, MATCH_PARENT, 1));
        TextView motion = label(motionLabel(), 10, BLUE, true, Gravity.CENTER);
        motion.setContentDescription("تنظیم کاهش حرکت و انیمیشن");
        UiMotion.press(motion, v -> {
            // Reads the stored value and inverts it, so each tap toggles reduced motion. Each live
            // artwork is then told to re-read the setting.
            boolean reduce = !activity.getSharedPreferences("aurora_ui", Activity.MODE_PRIVATE)
                    .getBoolean("reduce_motion", false);
            activity.getSharedPreferences("aurora_ui", Activity.MODE_PRIVATE).edit()
                    .putBoolean("reduce_motion", reduce).apply();
            motion.setText(motionLabel());
            for (MunicipalArtworkView artwork : artworks) {
                artwork.refreshMotion();
            }
        });
        footer.addView(motion, lp(dp(83), dp(48)));
        root.addView(footer, lp(MATCH_PARENT, dp(48)));
        present();
        speak("برای شروع، یکی از خدمات را انتخاب نمایید.");
    }

    private String motionLabel() {
        return activity.getSharedPreferences("aurora_ui", Activity.MODE_PRIVATE)
                .getBoolean("reduce_motion", false) ? "حرکت: کم" : "حرکت: نرم";
    }

    /**
     * Builds one tappable service row: a tinted tile holding static artwork, a title and subtitle
     * column that takes the remaining width, and an arrow badge in the card colour. The title and
     * subtitle are joined into a single content description so the whole card reads as one item.
     */
    private View homeCard(String title, String subtitle, String tag, MunicipalArtworkView.Kind kind,
                          int color, View.OnClickListener click) {
        LinearLayout card = horizontal();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(8), dp(12), dp(8));
        card.setBackground(ripple(WHITE, 20, BORDER));
        card.setElevation(dp(2));

        FrameLayout tile = new FrameLayout(activity);
        // The tile background is the card colour blended almost fully into white by tint (alpha 18
        // of 255).
        tile.setBackground(round(tint(color, 18), 16, 0));
        MunicipalArtworkView graphic = art(kind, color);
        graphic.setStatic(true);
        tile.addView(graphic, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        card.addView(tile, lp(dp(compact() ? 55 : 64), dp(compact() ? 55 : 64)));

        LinearLayout text = vertical();
        text.setPadding(dp(10), 0, dp(10), 0);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.addView(label(title, compact() ? 17 : 19, TEXT, true, Gravity.RIGHT), lp(MATCH_PARENT, WRAP_CONTENT));
        text.addView(label(subtitle, 11, MUTED, false, Gravity.RIGHT), lp(MATCH_PARENT, WRAP_CONTENT));
        card.addView(text, lp(0, MATCH_PARENT, 1));

        TextView arrow = label("‹", 29, color, false, Gravity.CENTER);
        arrow.setBackground(round(tint(color, 14), 12, 0));
        card.addView(arrow, lp(dp(30), dp(38)));
        UiMotion.press(card, click);
        card.setContentDescription(title + "، " + subtitle);
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return card;
    }

    public void screen(String title, String subtitle, int icon, String headline, String instruction, int step,
                       int total) {
        screen(title, subtitle, icon, headline, instruction, step, total, null);
    }

    /**
     * Template for every step screen: a top bar, a step progress strip, a scrolling content column
     * that starts with the instruction card, and either a cancel button or a footer label. The
     * cancel runnable also becomes the back action, and the idle timer restarts at the end.
     */
    public void screen(String title, String subtitle, int icon, String headline, String instruction, int step, int total,
                       Runnable cancel) {
        preparePage();
        back = cancel;
        scrollHome = false;
        root = base();
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        root.addView(topBar(title, subtitle), lp(MATCH_PARENT, dp(58)));
        root.addView(progress(step, total), lp(MATCH_PARENT, dp(48)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // content is replaced on every call, so appending helpers always target the most recent
        // screen.
        content = vertical();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, dp(8), 0, dp(8));
        content.addView(instructionCard(icon, headline, instruction), lp(MATCH_PARENT, WRAP_CONTENT));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, lp(MATCH_PARENT, 0, 1));
        if (cancel != null) {
            root.addView(cancelButton(cancel), lp(MATCH_PARENT, dp(52)));
        } else {
            root.addView(label("کارت شهری • پایانه خدمات شهری", 10, MUTED, false, Gravity.CENTER), lp(MATCH_PARENT, dp(28)));
        }
        present();
        speak(headline);
        restartIdleTimeout();
    }

    private View topBar(String title, String subtitle) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = vertical();
        labels.addView(label(title, 21, TEXT, true, Gravity.RIGHT), lp(MATCH_PARENT, dp(33)));
        labels.addView(label(subtitle, 11, MUTED, false, Gravity.RIGHT), lp(MATCH_PARENT, dp(21)));
        row.addView(labels, lp(0, MATCH_PARENT, 1));
        row.addView(pill("کارت شهری", BLUE, 0xffe2f2f1), lp(dp(80), dp(30)));
        return row;
    }

    /**
     * Draws one bar segment per step, with segments up to step in cyan and the rest in the border
     * colour. For step 2 of total 3, segments 1 and 2 are cyan and 3 is grey. A total of zero or
     * less still draws one segment.
     */
    private View progress(int step, int total) {
        LinearLayout outer = vertical();
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 1; i <= Math.max(1, total); i++) {
            View segment = new View(activity);
            segment.setBackground(round(i <= step ? CYAN : BORDER, 4, 0));
            LinearLayout.LayoutParams params = lp(0, dp(5), 1);
            // Gives every segment except the last a 5 dp margin, so the gaps only appear between
            // segments.
            if (i < total) {
                params.leftMargin = dp(5);
            }
            row.addView(segment, params);
        }
        outer.addView(row, lp(MATCH_PARENT, dp(14)));
        outer.addView(label("مرحله " + step + " از " + total + "  •  همراه شما تا پایان", 11, MUTED, false,
                Gravity.RIGHT), lp(MATCH_PARENT, dp(28)));
        return outer;
    }

    private View instructionCard(int icon, String headline, String instruction) {
        LinearLayout box = vertical();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(15), dp(8), dp(15), dp(16));
        box.setBackground(round(WHITE, 24, BORDER));
        box.setElevation(dp(1));
        MunicipalArtworkView.Kind kind = kind(icon);
        // Error artwork is red, success artwork is green, and every other kind is cyan.
        int color = kind == MunicipalArtworkView.Kind.ERROR ? RED
                : kind == MunicipalArtworkView.Kind.SUCCESS ? GREEN : CYAN;
        box.addView(art(kind, color), lp(MATCH_PARENT, dp(compact() ? 107 : 145)));
        TextView heading = label(headline, compact() ? 20 : 23, TEXT, true, Gravity.CENTER);
        heading.setLineSpacing(dp(3), 1.04f);
        box.addView(heading, lp(MATCH_PARENT, WRAP_CONTENT));
        TextView guide = label(instruction, 13, MUTED, false, Gravity.CENTER);
        guide.setLineSpacing(dp(3), 1.1f);
        guide.setPadding(0, dp(9), 0, 0);
        box.addView(guide, lp(MATCH_PARENT, WRAP_CONTENT));
        return box;
    }

    /**
     * Maps a drawable resource id to an artwork kind. Any id not listed falls back to NFC.
     */
    private MunicipalArtworkView.Kind kind(int id) {
        if (id == R.drawable.ic_success) {
            return MunicipalArtworkView.Kind.SUCCESS;
        }
        if (id == R.drawable.ic_error) {
            return MunicipalArtworkView.Kind.ERROR;
        }
        if (id == R.drawable.ic_phone) {
            return MunicipalArtworkView.Kind.PHONE;
        }
        if (id == R.drawable.ic_service_ticket) {
            return MunicipalArtworkView.Kind.TICKET;
        }
        if (id == R.drawable.ic_service_balance) {
            return MunicipalArtworkView.Kind.BALANCE;
        }
        if (id == R.drawable.ic_card_payment) {
            return MunicipalArtworkView.Kind.PAYMENT;
        }
        if (id == R.drawable.ic_service_recharge) {
            return MunicipalArtworkView.Kind.RECHARGE;
        }
        return MunicipalArtworkView.Kind.NFC;
    }

    /**
     * A single-step screen whose title doubles as its headline. The loading animation is appended
     * below the instruction card through the content set by screen().
     */
    public void serverLoading(String title, String message, int icon) {
        screen(title, "در حال پردازش", icon, title, message, 1, 1);
        content.addView(art(MunicipalArtworkView.Kind.LOADING, CYAN), lp(MATCH_PARENT, dp(100)));
    }

    private LinearLayout dialogCard() {
        LinearLayout box = vertical();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(20));
        box.setBackground(round(WHITE, 28, BORDER));
        return box;
    }

    /**
     * Shows box in a scrolling dialog and makes it the active dialog. Any earlier dialog is closed
     * first, with its listener removed so it cannot fire, and any hold it kept on the idle timer
     * is lifted. The idle timer is stopped while the
     * dialog is showing, and the default dismiss listener restarts it. Callers may replace that
     * listener, which drops the restart.
     */
    private AlertDialog showDialog(LinearLayout box, boolean cancelable) {
        if (activeDialog != null) {
            activeDialog.setOnDismissListener(null);
            activeDialog.dismiss();
            activeDialog = null;
            blockingProgress = false;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(scroll)
                .setCancelable(cancelable)
                .create();
        activeDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (activeDialog == dialog) {
                activeDialog = null;
            }
            restartIdleTimeout();
        });
        handler.removeCallbacks(idleTimeout);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            attrs.dimAmount = 0.58f;
            dialog.getWindow().setAttributes(attrs);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Width is the screen width minus 30 dp, capped at 480 dp. For example, a 720 px wide
            // screen at density 2 gives min(720 − 60, 960) = 660 px.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(30), dp(480));
            dialog.getWindow().setLayout(width, WRAP_CONTENT);
            // Once the content has been laid out, cap the dialog height to the screen.
            scroll.post(() -> {
                if (!dialog.isShowing()) {
                    return;
                }
                // The dialog starts with wrap-content height. Only if the laid-out content is
                // taller than the screen minus 52 dp is the window clamped, and the inner
                // ScrollView then scrolls.
                int max = activity.getResources().getDisplayMetrics().heightPixels - dp(52);
                if (scroll.getHeight() > max) {
                    dialog.getWindow().setLayout(width, max);
                }
            });
        }
        UiMotion.enter(box, 0);
        return dialog;
    }

    /**
     * Tracks a dialog shown elsewhere so that back handling and the idle timeout apply to it.
     */
    public void trackDialog(AlertDialog dialog) {
        // A null dialog is ignored and leaves the current state unchanged.
        if (dialog == null) {
            return;
        }
        // A different dialog that is still showing is dismissed with its listener left in place,
        // unlike showDialog, so that listener still runs.
        if (activeDialog != null && activeDialog != dialog && activeDialog.isShowing()) {
            try {
                activeDialog.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
        activeDialog = dialog;
        // Clearing this lets the timer restart. Unlike showDialog, the timer keeps running while a
        // tracked dialog is open.
        blockingProgress = false;
        dialog.setOnDismissListener(d -> {
            if (activeDialog == dialog) {
                activeDialog = null;
            }
            restartIdleTimeout();
        });
        restartIdleTimeout();
    }

    public void noteUserActivity() {
        restartIdleTimeout();
    }

    /**
     * Cancels any pending timeout and, unless a blocking progress dialog is up, schedules a new
     * one IDLE_TIMEOUT_MS from now.
     */
    private void restartIdleTimeout() {
        if (idleTimeout == null) {
            return;
        }
        handler.removeCallbacks(idleTimeout);
        if (blockingProgress) {
            return;
        }
        handler.postDelayed(idleTimeout, IDLE_TIMEOUT_MS);
    }

    /**
     * Shows a non-cancelable progress dialog and blocks the idle timer until it closes. Clearing
     * back makes handleBack swallow back presses while it shows. Its own dismiss listener replaces
     * the one set by showDialog and also clears blockingProgress.
     */
    public AlertDialog showServerProgress(String title, String message) {
        handler.removeCallbacks(idleTimeout);
        LinearLayout box = dialogCard();
        box.addView(art(MunicipalArtworkView.Kind.LOADING, CYAN), lp(MATCH_PARENT, dp(130)));
        box.addView(text(title, 21, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        TextView note = text(message, 14, MUTED, false);
        note.setPadding(0, dp(10), 0, dp(10));
        box.addView(note, lp(MATCH_PARENT, WRAP_CONTENT));
        box.addView(pill("در حال پردازش درخواست", BLUE, 0xffe6f5f2), lp(MATCH_PARENT, dp(36)));
        back = null;
        AlertDialog dialog = showDialog(box, false);
        blockingProgress = true;
        dialog.setOnDismissListener(d -> {
            if (activeDialog == dialog) {
                activeDialog = null;
            }
            blockingProgress = false;
            restartIdleTimeout();
        });
        return dialog;
    }

    /**
     * Shows a non-cancelable confirmation that closes itself after 1550 ms and then runs next.
     * This only happens if the page has not changed and the dialog is still showing, so a page
     * change in between cancels both steps.
     */
    public void showTransactionSuccess(Runnable next) {
        LinearLayout box = dialogCard();
        box.addView(art(MunicipalArtworkView.Kind.SUCCESS, GREEN), lp(MATCH_PARENT, dp(142)));
        box.addView(text("پرداخت توسط سامانه تأیید شد", 22, TEXT, true), lp(MATCH_PARENT, WRAP_CONTENT));
        TextView note = text("در حال رفتن به مرحله\u0654 بعد\u2026", 14, MUTED, false);
        note.setPadding(0, dp(12), 0, dp(8));
        box.addView(note, lp(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = showDialog(box, false);
        // The page number is captured now, so the delayed check can tell if another page was built
        // in between.
        long generation = page;
        handler.postDelayed(() -> {
            if (page == generation && dialog.isShowing()) {
                dialog.dismiss();
                if (next != null) {
                    next.run();
                }
            }
        }, 1550);
    }

    public void balanceDialog(long balance, Runnable done) {
        balanceDialog(balance, "", done);
    }

    public void balanceDialog(long balance, String maskedMobile, Runnable done) {
        balanceDialog(balance, maskedMobile, "", "", done);
    }

    /**
     * Balance result dialog with the amount and, when present, the masked mobile, NFC UID and chip
     * status; it closes itself after seven seconds.
     */
    public void balanceDialog(long balance, String maskedMobile, String uid, String chipStatus, Runnable done) {
        LinearLayout box = dialogCard();
        box.addView(art(MunicipalArtworkView.Kind.BALANCE, GREEN), lp(MATCH_PARENT, dp(128)));
        box.addView(text("موجودی کارت شما", 18, MUTED, false), lp(MATCH_PARENT, dp(35)));
        TextView amount = text(UiFormat.money(balance), 35, TEXT, true);
        box.addView(amount, lp(MATCH_PARENT, dp(52)));
        box.addView(text("ریال", 14, GREEN, true), lp(MATCH_PARENT, dp(29)));

        if (maskedMobile != null && !maskedMobile.isEmpty()) {
            TextView mobile = text(UiFormat.fa(maskedMobile), 17, MUTED, false);
            mobile.setTextDirection(View.TEXT_DIRECTION_LTR);
            box.addView(mobile, lp(MATCH_PARENT, dp(38)));
        }
        if (uid != null && !uid.isEmpty()) {
            box.addView(text("شناسه NFC: " + uid, 12, MUTED, false), lp(MATCH_PARENT, dp(30)));
        }
        if (chipStatus != null && !chipStatus.isEmpty()) {
            // The status text turns green when it contains the server-match phrase and orange
            // otherwise.
            box.addView(text(chipStatus, 12,
                    chipStatus.contains("مطابق سرور") ? GREEN : ORANGE, false), lp(MATCH_PARENT, dp(48)));
        }

        box.addView(text("بازگشت خودکار پس از ۷ ثانیه", 11, MUTED, false), lp(MATCH_PARENT, dp(30)));
        TextView finish = text("بازگشت به خدمات", 16, WHITE, true);
        finish.setBackground(ripple(BLUE, 15, 0));
        box.addView(finish, lp(MATCH_PARENT, dp(49)));
        AlertDialog d = showDialog(box, true);
        back = done;
        d.setOnDismissListener(dismissed -> {
            if (activeDialog == d) {
                activeDialog = null;
            }
            done.run();
        });
        UiMotion.press(finish, v -> d.dismiss());
        // Ties the auto-close to this page: if another page is built first, the pending dismissal
        // is skipped.
        long token = page;
        handler.postDelayed(() -> {
            if (token == page && d.isShowing()) {
                d.dismiss();
            }
        }, 7000);
    }

    /** Its cancel and back actions return home, as the idle timeout does. */
    public void showError(String title, String message) {
        showError(title, message, idleTimeout);
    }

    /**
     * Errors reuse the step screen with the error artwork. A null message is replaced with a
     * generic retry line, and done becomes both the cancel button action and the back action.
     */
    public void showError(String title, String message, Runnable done) {
        screen("عملیات تکمیل نشد", "امکان تلاش دوباره", R.drawable.ic_error, title,
                message == null ? "لطفاً دوباره تلاش کنید." : message, 1, 1, done);
    }

    /**
     * Appends a full-width button to the current screen's content. Each tap restarts the idle
     * timer before running onClick.
     */
    public void action(String label, Runnable onClick) {
        TextView button = text(label, 16, WHITE, true);
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setBackground(ripple(BLUE, 16, 0));
        button.setMinHeight(dp(52));
        UiMotion.press(button, v -> {
            noteUserActivity();
            onClick.run();
        });
        LinearLayout.LayoutParams params = lp(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(12);
        content.addView(button, params);
    }

    /**
     * Inserts the notice at index 2 of the home root, after the header and spacer and before the
     * hero. It assumes the home layout is current and is added after the entrance animations have
     * started.
     */
    public void addHomeNotice(String title, Runnable action) {
        TextView notice = text(title, 13, ORANGE, true);
        notice.setPadding(dp(10), dp(10), dp(10), dp(10));
        notice.setMinHeight(dp(58));
        notice.setBackground(ripple(0xfffff1df, 17, 0xffedd4b2));
        UiMotion.press(notice, v -> action.run());
        root.addView(notice, 2, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Does nothing if no home page has been built yet, because statusView is still null.
     */
    public void setDiagnosticsAction(Runnable action) {
        if (statusView != null) {
            UiMotion.press(statusView, v -> action.run());
        }
    }

    public void showDiagnostics(Runnable done) {
        screen("تنظیمات و تست خدمات", "اتصال سرور و NFC", R.drawable.ic_service_balance,
                "تست واقعی سه خدمت", "در پایانه PAX، موجودی از NFC و سرور خوانده می\u200cشود و شارژ پس از تأیید سرور آزمایشی، روی همان کارت نوشته و کنترل می\u200cشود. بانک فقط دمو است و بلیت معتبر بدون تأیید پرداخت صادر نمی\u200cشود.", 1, 1, done);

        loadingLine("سرور: " + TerminalConfig.baseUrl());
        loadingLine("کلید اتصال: " + (TerminalConfig.apiConfigured()
                ? "تنظیم شده؛ نیازمند آزمون واقعی" : "تنظیم نشده"));
        // Treats the device as a PAX terminal if the manufacturer contains PAX or the model
        // contains A89. Upper-casing with Locale.US keeps the match independent of the device
        // language.
        boolean pax = (Build.MANUFACTURER != null
                && Build.MANUFACTURER.toUpperCase(Locale.US).contains("PAX"))
                || (Build.MODEL != null
                && Build.MODEL.toUpperCase(Locale.US).contains("A89"));
        loadingLine(pax
                ? "حالت دستگاه PAX: خواندن کارت واقعی NFC و بررسی سرور"
                : "حالت گوشی: استعلام واقعی API با شناسه نمونه، بدون نوشتن کارت یا عملیات بانکی");
    }

    public LinearLayout content() {
        return content;
    }

    /**
     * Adds one small grey line to the current content column, for example each diagnostics status
     * row.
     */
    public void loadingLine(String message) {
        TextView line = text(message, 12, MUTED, false);
        line.setPadding(dp(3), dp(9), dp(3), dp(6));
        content.addView(line, lp(MATCH_PARENT, WRAP_CONTENT));
    }

    public void addSummary(long amount) {
        LinearLayout box = horizontal();
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(15), 0, dp(15), 0);
        box.setBackground(round(0xffe8f5f3, 16, 0xffcde8e2));
        box.addView(label("مبلغ پرداخت", 12, MUTED, false, Gravity.RIGHT), lp(0, MATCH_PARENT, 1));
        box.addView(label(UiFormat.money(amount) + " ریال", 19, BLUE, true, Gravity.LEFT), lp(WRAP_CONTENT, MATCH_PARENT));
        LinearLayout.LayoutParams params = lp(MATCH_PARENT, dp(58));
        params.topMargin = dp(10);
        content.addView(box, params);
    }

    /**
     * Returns the line so the caller can update it. The live region is turned off, so repeated
     * updates are not announced by accessibility services.
     */
    public TextView countdownLine(String message) {
        TextView text = text(message, 13, ORANGE, true);
        text.setBackground(round(0xfffff3e5, 13, 0xfff1e0c9));
        LinearLayout.LayoutParams params = lp(MATCH_PARENT, dp(42));
        params.setMargins(0, dp(6), 0, dp(8));
        content.addView(text, params);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        return text;
    }

    /**
     * Builds a tappable amount tile without adding it anywhere, so the caller places it. The
     * amount and the currency word sit on two lines.
     */
    public TextView amountCard(long amount, View.OnClickListener click) {
        TextView t = text(UiFormat.money(amount) + "\nریال", 21, BLUE, true);
        t.setLineSpacing(dp(2), 1f);
        t.setBackground(ripple(WHITE, 17, 0xffc7dfe5));
        t.setElevation(dp(1));
        UiMotion.press(t, click);
        return t;
    }

    public TextView cancelButton(Runnable cancel) {
        TextView button = text("انصراف و بازگشت به خدمات", 14, RED, true);
        button.setBackground(ripple(0xfffbecef, 15, 0xfff4dce2));
        UiMotion.press(button, v -> cancel.run());
        return button;
    }

    /**
     * Returns a centred, single-line field that has not been added to any layout yet. Its text
     * runs left to right while labels elsewhere run right to left, and it is excluded from
     * autofill on API 26 and later, where that call exists.
     */
    public EditText input(String hint, int type) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(type);
        field.setTextSize(23);
        field.setTextColor(TEXT);
        field.setHintTextColor(0xff8d9eaf);
        field.setGravity(Gravity.CENTER);
        field.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setPadding(dp(15), dp(8), dp(15), dp(8));
        field.setBackground(round(WHITE, 17, 0xffb1d9dd));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        return field;
    }

    public TextView text(String value, float size, int color, boolean bold) {
        return label(value, size, color, bold, Gravity.CENTER);
    }

    /** TextView that passes all text through UiFormat.fa before it is displayed. */
    private static final class PersianText extends TextView {
        /**
         * Every setText overload of TextView, including the call made during construction, goes
         * through the overridden two-argument form. Later updates by callers are therefore
         * converted too.
         */
        PersianText(Activity activity) {
            super(activity);
        }

        @Override
        public void setText(CharSequence value, BufferType type) {
            super.setText(UiFormat.fa(value), type);
        }
    }

    /**
     * Base factory for all text in the interface. Text, gravity and layout all run right to left,
     * and bold text uses the medium font family with bold style.
     */
    private TextView label(String value, float size, int color, boolean bold, int gravity) {
        TextView view = new PersianText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(gravity);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.setIncludeFontPadding(true);
        return view;
    }

    private TextView pill(String value, int ink, int background) {
        TextView t = text(value, 10, ink, true);
        t.setPadding(dp(7), 0, dp(7), 0);
        t.setBackground(round(background, 11, 0));
        return t;
    }

    public View gap(int h) {
        return new View(activity);
    }

    public LinearLayout horizontal() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return row;
    }

    public LinearLayout vertical() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return column;
    }

    public LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel with the + 0.5. For example, dp(5) at
     * density 1.5 gives (int) 8.0 = 8.
     */
    public int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Every page root is a right-to-left vertical column painted with the page background colour.
     */
    private LinearLayout base() {
        LinearLayout container = vertical();
        container.setBackgroundColor(BG);
        return container;
    }

    /**
     * Every artwork is created through here, so it is registered for pausing and starts in the
     * UI's current paused state.
     */
    private MunicipalArtworkView art(MunicipalArtworkView.Kind kind, int color) {
        MunicipalArtworkView artwork = new MunicipalArtworkView(activity, kind, color);
        artwork.setPaused(paused);
        artworks.add(artwork);
        return artwork;
    }

    /**
     * Blends color toward white by alpha/255. With BLUE and alpha 18 the factor is about 0.0706,
     * so red gives (18 − 255) × 0.0706 + 255 ≈ 238.3, truncated to 238, and the result is rgb(238,
     * 244, 246).
     */
    private int tint(int color, int alpha) {
        float amount = alpha / 255f;
        int r = (int) ((Color.red(color) - 255) * amount + 255f);
        int g = (int) ((Color.green(color) - 255) * amount + 255f);
        int b = (int) ((Color.blue(color) - 255) * amount + 255f);
        return Color.rgb(r, g, b);
    }

    /**
     * Builds a rounded solid shape with the radius in dp. A border of 0 means no stroke, so a
     * fully transparent border colour cannot be requested.
     */
    private GradientDrawable round(int color, int radius, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (border != 0) {
            drawable.setStroke(dp(1), border);
        }
        return drawable;
    }

    /**
     * Fills the shape with a diagonal two-colour gradient from the top-left to the bottom-right
     * corner.
     */
    private GradientDrawable gradient(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{start, end});
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The content layer is the rounded fill, and the white rounded mask keeps the touch ripple
     * inside the same corners.
     */
    private RippleDrawable ripple(int color, int radius, int border) {
        return new RippleDrawable(ColorStateList.valueOf(0x22289099), round(color, radius, border),
                round(WHITE, radius, 0));
    }

}
