/*
 * Maps a fixed set of prompt texts to MP3 clips bundled as assets and plays the matching clip on
 * one background worker thread. speak looks up the clip by a normalized key, drops queued prompts
 * that have not started, increments a generation counter and submits a play task carrying that
 * value. play checks the value before and after preparing, so a newer speak, or a stop or destroy,
 * cancels older work. The current player, the generation counter and the destroyed flag are shared
 * by caller threads, the worker and MediaPlayer callbacks, and are guarded by the instance lock.
 */
package com.pax.demo.municipal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Voice prompts for the municipal kiosk.
 *
 * <p>Fixed Persian user-interface prompts play only from local MP3 assets
 * bundled inside this APK. Text without a matching clip is not spoken.</p>
 */
public final class MunicipalVoice {
    private static final String TAG = "MunicipalVoice";

    private final Context context;
    /**
     * One worker and an unbounded queue, so clips are prepared one at a time in submission order;
     * because speak clears the queue first, normally only the newest prompt waits behind the one
     * running.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Keys are normalized text, so several wordings can share one asset, and a later duplicate key
     * replaces an earlier one.
     */
    private final Map<String, String> clips = new HashMap<>();

    /**
     * The MediaPlayer that was last started, or null; it is set only in play and cleared by
     * stopLocked or by that player's own completion or error listener.
     */
    private MediaPlayer player;
    /**
     * Incremented by speak, stop and destroy; a play task goes on only while its token still
     * equals this value.
     */
    private long generation;
    private boolean destroyed;

    public MunicipalVoice(Context context) {
        // The application context is kept so this long-lived object does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        map("برای شروع، یکی از خدمات را انتخاب نمایید", "municipal_voice/home.mp3");
        map("لطفاً کارت شهری را نزدیک نمایید", "municipal_voice/card.mp3");
        map("کارت شهری را نزدیک کنید", "municipal_voice/card.mp3");
        map("همان کارت شهری را نزدیک کنید", "municipal_voice/card.mp3");
        map("کارت شهری را نزدیک نمایید", "municipal_voice/card.mp3");
        map("لطفاً شماره همراه را وارد نمایید", "municipal_voice/mobile.mp3");
        map("شماره همراه را وارد کنید (اختیاری)", "municipal_voice/mobile.mp3");
        map("لطفاً مبلغ شارژ را انتخاب نمایید", "municipal_voice/amount.mp3");
        map("لطفاً کارت بانکی را وارد نمایید", "municipal_voice/payment.mp3");
        map("کارت بانکی را بکشید", "municipal_voice/payment.mp3");
        map("کارت بانکی را عبور دهید", "municipal_voice/payment.mp3");
        map("کارت بانکی را وارد کنید", "municipal_voice/payment.mp3");
        map("لطفاً رمز کارت بانکی خود را وارد نمایید", "municipal_voice/pin.mp3");
        map("رمز کارت را وارد کنید", "municipal_voice/pin.mp3");
        map("رمز را وارد کنید", "municipal_voice/pin.mp3");
        map("رمز کارت بانکی را وارد کنید", "municipal_voice/pin.mp3");
        map("در حال ثبت شارژ", "municipal_voice/charge.mp3");
        map("ثبت شارژ", "municipal_voice/charge.mp3");
        map("در حال دریافت قیمت بلیت", "municipal_voice/price.mp3");
        map("لطفاً کارت شهری را مجدداً نزدیک نمایید", "municipal_voice/again.mp3");
        map("تراکنش با موفقیت انجام شد", "municipal_voice/transaction_success.mp3");
        map("شارژ با موفقیت انجام شد", "municipal_voice/success_charge.mp3");
        map("در حال دریافت موجودی کارت", "municipal_voice/balance.mp3");
        map("در حال دریافت موجودی کارت از سامانه", "municipal_voice/balance.mp3");
        map("بلیت با موفقیت چاپ شد", "municipal_voice/success_ticket.mp3");
        map("عملیات ناموفق بود", "municipal_voice/error.mp3");
        map("عملیات ناموفق", "municipal_voice/error.mp3");
    }

    private void map(String text, String assetPath) {
        clips.put(normalize(text), assetPath);
    }

    /**
     * Plays only offline clips. A new prompt supersedes any queued prompt.
     * Text without a matching clip is skipped.
     */
    public synchronized void speak(String text) {
        // Null or blank text is ignored without logging, and so is everything after destroy.
        if (destroyed || text == null || text.trim().isEmpty()) {
            return;
        }
        // Text with a trailing period, an Arabic comma or doubled spaces still finds its entry,
        // because it is normalized the same way the keys were.
        final String assetPath = clips.get(normalize(text));
        if (assetPath == null) {
            Log.d(TAG, "No fixed offline clip for: " + text);
            return;
        }
        // Removes only tasks that have not started; a task that is already running is cancelled
        // through the token check instead.
        executor.getQueue().clear();
        // Taken under this method's lock, so each task gets a distinct, increasing token; for
        // example, two quick calls give tokens 5 and 6, and task 5 sees generation 6 and returns.
        final long token = ++generation;
        executor.execute(() -> play(assetPath, token));
    }

    private void play(String assetPath, long token) {
        synchronized (this) {
            // Runs on the worker; the previous clip is stopped under the lock before the new one
            // is prepared.
            if (destroyed || token != generation) {
                return;
            }
            stopLocked();
        }
        // The player is built and prepared outside the lock, so the blocking asset I/O in prepare
        // does not hold up speak or stop callers.
        MediaPlayer next = new MediaPlayer();
        try {
            AssetFileDescriptor clip = context.getAssets().openFd(assetPath);
            next.setAudioStreamType(AudioManager.STREAM_MUSIC);
            next.setDataSource(
                    clip.getFileDescriptor(),
                    clip.getStartOffset(),
                    clip.getLength());
            clip.close();
            // The shared field is cleared only if it still points at this player, since stopLocked
            // or a newer clip may already have replaced it.
            next.setOnCompletionListener(completed -> {
                synchronized (this) {
                    if (player == completed) {
                        player = null;
                    }
                }
                try {
                    completed.release();
                } catch (Throwable ignored) {
                }
            });
            // Returning true marks the error as handled, so the completion listener does not run
            // as well.
            next.setOnErrorListener((failed, what, extra) -> {
                synchronized (this) {
                    if (player == failed) {
                        player = null;
                    }
                }
                try {
                    failed.release();
                } catch (Throwable ignored) {
                }
                Log.e(TAG, "Audio error asset=" + assetPath
                        + " what=" + what
                        + " extra=" + extra);
                return true;
            });
            next.prepare();
            synchronized (this) {
                // A speak, stop or destroy during prepare makes this clip stale, so it is released
                // without ever playing.
                if (destroyed || token != generation) {
                    next.release();
                    return;
                }
                // Assigning and starting under the lock means stop cannot run between them and
                // miss a player that is about to start.
                player = next;
                next.start();
            }
            Log.d(TAG, "Playing offline clip: " + assetPath);
        } catch (IOException | RuntimeException error) {
            try {
                next.release();
            } catch (Throwable ignored) {
            }
            Log.e(TAG, "Unable to play offline clip: " + assetPath, error);
        }
    }

    /**
     * Stops and then releases the player, ignoring any failure from either, and always ends with
     * the field cleared.
     */
    private synchronized void stopLocked() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
            try {
                player.release();
            } catch (Throwable ignored) {
            }
            player = null;
        }
    }

    /**
     * Increments the generation so that a task in the middle of prepare throws its clip away;
     * later speak calls still work.
     */
    public synchronized void stop() {
        ++generation;
        executor.getQueue().clear();
        stopLocked();
    }

    /**
     * Permanent: shutdownNow drops queued tasks, and a task already in prepare sees the destroyed
     * flag and releases its player.
     */
    public synchronized void destroy() {
        destroyed = true;
        ++generation;
        executor.shutdownNow();
        stopLocked();
    }

    /**
     * For example, "  Foo.  Bar: " becomes "foo bar". Only the listed marks are removed, so
     * parentheses stay part of the key, and Locale.ROOT keeps case mapping independent of the
     * device locale.
     */
    private static String normalize(String value) {
        return value.trim()
                .replace(".", "")
                .replace("،", "")
                .replace("؛", "")
                .replace(":", "")
                .replace("…", "")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }
}
