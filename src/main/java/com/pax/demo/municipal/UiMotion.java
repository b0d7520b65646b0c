/*
 * Small animation helpers for views: a fade-and-slide entrance, press feedback with click
 * debouncing, and recursive cancelling. Each animation first checks `enabled`. That check honours
 * an app-level reduce-motion preference and the system animator setting.
 */
package com.pax.demo.municipal;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/** Lightweight UI animation helpers with automatic accessibility fallback. */
public final class UiMotion {
    private UiMotion() {}

    public static boolean enabled(Context context) {
        // The app preference turns motion off even when system animations are on.
        if (context.getSharedPreferences("aurora_ui", Context.MODE_PRIVATE).getBoolean("reduce_motion", false)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
        // Before API 26, the global animator duration scale is read instead; a scale of 0 means
        // animations are off. Any failure to read it counts as enabled.
        try { return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f; }
        catch (Exception ignored) { return true; }
    }

    public static void enter(View view, long delay) {
        if (!enabled(view.getContext())) return;
        view.setAlpha(0f);
        // The start offset is 18 dp, converted to pixels using the screen density.
        view.setTranslationY(18f * view.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(360)
                .setInterpolator(new DecelerateInterpolator(2.0f)).start();
    }

    public static void press(View view, View.OnClickListener listener) {
        view.setClickable(true); view.setFocusable(true);
        view.setOnTouchListener((v, event) -> {
            if (enabled(v.getContext())) {
                // Shrinks to 97.6% on ACTION_DOWN; ACTION_UP and ACTION_CANCEL animate back to 1.
                // Other actions, such as moves, are ignored.
                float scale = event.getActionMasked() == MotionEvent.ACTION_DOWN ? .976f : 1f;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    v.animate().scaleX(scale).scaleY(scale).setStartDelay(0).setDuration(140).start();
            }
            // Returns false so the view still handles the touch and delivers the click.
            return false;
        });
        view.setOnClickListener(new View.OnClickListener() {
            private long previous;
            @Override public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Clicks within 550 ms of the last accepted click are dropped. A zero `previous`
                // marks the first click, which always passes.
                if (previous != 0 && now - previous < 550) return;
                previous = now; listener.onClick(v);
            }
        });
    }

    public static void cancel(View view) {
        if (view == null) return;
        view.animate().cancel();
        // Cancels recursively, so animations on all descendants stop as well.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            cancel(((ViewGroup) view).getChildAt(i));
    }
}
