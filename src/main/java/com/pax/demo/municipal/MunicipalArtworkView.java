/*
 * Draws a fixed illustration chosen by Kind inside a 320 by 190 design space that is scaled and
 * centered to fit the view, with an optional looping animation. setStatic, setPaused and the
 * attach, detach and visibility callbacks all call refreshMotion (detach also calls stop
 * directly). refreshMotion starts or stops a repeating animator that writes phase and redraws.
 * onDraw turns phase into a vertical bob and passes it to one drawing routine per Kind. Those
 * routines share one Paint, Path and RectF and reset the paint through fill or stroke before each
 * shape.
 */
package com.pax.demo.municipal;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class MunicipalArtworkView extends View {

    public enum Kind {
        HOME,
        NFC,
        RECHARGE,
        BALANCE,
        TICKET,
        PHONE,
        PAYMENT,
        SUCCESS,
        ERROR,
        LOADING
    }

    /**
     * Shared drawing state; every helper overwrites rect and resets paint before use, so no shape
     * depends on values left by an earlier one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Kind kind;
    private final int accent;
    private boolean attached;
    private boolean paused;
    private boolean staticArtwork;
    /**
     * Position from 0 to 1 within the current 4.2 second loop; stop sets it back to 0 so a still
     * frame draws at rest.
     */
    private float phase;
    private ValueAnimator ticker;

    public MunicipalArtworkView(Context context, Kind kind, int accent) {
        super(context);
        this.kind = kind;
        this.accent = accent;
        // Keeps accessibility services from treating this view as content.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; refreshMotion(); }
    /**
     * The ticker is stopped before super so its listener no longer invalidates a view that has
     * left the window.
     */
    @Override protected void onDetachedFromWindow() { attached = false; stop(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); refreshMotion(); }

    public void setStatic(boolean value) { staticArtwork = value; refreshMotion(); }
    public void setPaused(boolean value) { paused = value; refreshMotion(); }

    /**
     * Motion runs only while attached, not paused, not static, window visible and UiMotion.enabled
     * reports true; any failed condition stops the ticker and redraws at phase 0.
     */
    public void refreshMotion() {
        if (attached && !paused && !staticArtwork
            && getWindowVisibility() == VISIBLE && UiMotion.enabled(getContext())) {
            // An already running ticker is kept, so repeated calls never stack a second animator.
            if (ticker != null) return;
            ticker = ValueAnimator.ofFloat(0f, 1f);
            ticker.setDuration(4200);
            ticker.setRepeatCount(ValueAnimator.INFINITE);
            ticker.setInterpolator(new LinearInterpolator());
            // With a linear interpolator, phase tracks elapsed time: 2100 ms into a loop gives
            // 0.5.
            ticker.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
            ticker.start();
        } else {
            stop();
            invalidate();
        }
    }

    private void stop() {
        if (ticker != null) {
            // Listeners are cleared and the reference dropped so the next refreshMotion builds a
            // fresh animator.
            ticker.removeAllUpdateListeners();
            ticker.cancel();
            ticker = null;
        }
        phase = 0f;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Uniform fit: a 640 by 190 view gives scale min(2, 1) = 1 and an x offset of (640 - 320)
        // / 2 = 160, centering the art horizontally.
        float scale = Math.min(getWidth() / 320f, getHeight() / 190f);
        canvas.translate((getWidth() - 320f * scale) / 2f, (getHeight() - 190f * scale) / 2f);
        canvas.scale(scale, scale);
        // One sine period per loop gives a bob of ±4 units: phase 0.25 gives +4 (downward, since y
        // grows down) and 0.75 gives -4.
        float lift = UiMotion.enabled(getContext())
            ? (float) Math.sin(phase * Math.PI * 2f) * 4f
            : 0f;
        if (kind == Kind.HOME) {
            drawHome(canvas, lift);
        } else {
            // The two accent halos are drawn before the lifted save, so they stay still while the
            // icon above them bobs.
            fill(alpha(accent, 18));
            canvas.drawCircle(160, 94, 77, paint);
            stroke(alpha(accent, 26), 1);
            canvas.drawCircle(160, 94, 89, paint);
            canvas.save();
            canvas.translate(0, lift);
            switch (kind) {
                case SUCCESS: drawSuccess(canvas); break;
                case ERROR: drawError(canvas); break;
                case PHONE: drawPhone(canvas); break;
                case TICKET: drawTicket(canvas); break;
                case BALANCE: drawWallet(canvas); break;
                case LOADING: drawLoading(canvas); break;
                // Covers NFC, RECHARGE and PAYMENT, which share the card-with-waves picture.
                default:
                    drawCard(canvas, 68, 43, 184, 112, false);
                    drawNfc(canvas, 254, 78, accent);
                    break;
            }
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * HOME has its own layered scene: glow, orbit ovals, skyline, shadow, then a tilted card that
     * moves with lift.
     */
    private void drawHome(Canvas canvas, float lift) {
        // An opaque paint, since the paint's alpha scales the gradient's own.
        fill(Color.BLACK);
        paint.setShader(new RadialGradient(175, 96, 146,
            new int[] {0x4544E1C0, 0x0038CFBA}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(175, 96, 146, paint);
        paint.setShader(null);

        stroke(0x2260D4C9, 1);
        rect.set(27, 33, 306, 172);
        canvas.drawOval(rect, paint);
        rect.set(51, 9, 284, 185);
        canvas.drawOval(rect, paint);

        // Building heights come from 20 + (i * 19 % 49): i = 1 gives 39, i = 2 gives 58, i = 3
        // gives 57 % 49 + 20 = 28. Every building stands on y = 175.
        for (int i = 0; i < 10; i++) {
            float x = 13 + i * 31;
            float h = 20 + (i * 19 % 49);
            box(canvas, x, 175 - h, 20, h, 3, 0x193BA9A6);
            // Each building gets three windows 12 units apart, the first 5 units below its top.
            for (int row = 0; row < 3; row++) {
                box(canvas, x + 5, 180 - h + row * 12, 3, 3, 1, 0x4269CFC3);
            }
        }

        fill(0x44030F20);
        rect.set(75, 150, 252, 173);
        canvas.drawOval(rect, paint);

        canvas.save();
        // Rotating before translating applies lift in the rotated frame, so the card moves along
        // its tilted axis.
        canvas.rotate(-12, 164, 98);
        canvas.translate(0, lift);
        drawCard(canvas, 65, 39, 197, 122, true);
        canvas.restore();
        drawNfc(canvas, 278, 42, 0xFFA5F3E2);

        // The badge moves by half of lift, and the two dots move in opposite directions, so the
        // scene drifts at different rates.
        box(canvas, 28, 56 + lift / 2f, 31, 31, 10, 0xFFDFFBF4);
        line(canvas, 37, 72 + lift / 2f, 50, 72 + lift / 2f, 0xFF0A827E, 2.4f);
        line(canvas, 43.5f, 66 + lift / 2f, 43.5f, 78 + lift / 2f, 0xFF0A827E, 2.4f);
        fill(0xFF80E9D3);
        canvas.drawCircle(293, 139 - lift, 3, paint);
        canvas.drawCircle(29, 116 + lift, 2, paint);
    }

    /**
     * Draws a card of size w by h at (x, y), offset shadow first; hero selects the light palette.
     * The gradient shader supplies the fill colors, but the paint's alpha, taken from accent,
     * still scales the gradient's opacity.
     */
    private void drawCard(Canvas canvas, float x, float y, float w, float h, boolean hero) {
        box(canvas, x + 2, y + 7, w, h, 16, hero ? 0x75061722 : 0x16174265);
        rect.set(x, y, x + w, y + h);
        fill(accent);
        paint.setShader(new LinearGradient(x, y, x + w, y + h,
            hero ? new int[] {0xFFB9FFF0, 0xFF50D8C4, 0xFF169DA4} : new int[] {0xFF154C67, 0xFF152745, 0xFF0D1A33},
            null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 16, 16, paint);
        paint.setShader(null);
        stroke(hero ? 0x889CFFEE : 0x553CBED0, 1);
        canvas.drawRoundRect(rect, 16, 16, paint);

        int ink = hero ? 0xFF154F57 : 0xFFB7EAE6;
        for (int i = 0; i < 5; i++) {
            stroke(alpha(ink, 18), 1);
            // Five arcs, each shifted 9 units right, sweep from 105 to 247 degrees. Only their
            // left sides fall across the card, as faint curved lines.
            rect.set(x + w * 0.30f + i * 9, y - 10, x + w + 45 + i * 9, y + h + 14);
            canvas.drawArc(rect, 105, 142, false, paint);
        }
        // Chip rectangle split by one vertical and one horizontal line.
        box(canvas, x + 19, y + 43, 30, 24, 6, hero ? 0xFFEAF6D4 : 0xFFDBC99A);
        line(canvas, x + 29, y + 44, x + 29, y + 66, 0x44636C51, 1);
        line(canvas, x + 19, y + 54, x + 49, y + 54, 0x44636C51, 1);
        fill(ink);
        paint.setTextSize(10);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        canvas.drawText("CITY / CARD", x + 19, y + 24, paint);
        paint.setTextSize(7);
        canvas.drawText("CONTACTLESS", x + 19, y + h - 15, paint);
        // Four short dashes along the lower right edge.
        for (int i = 0; i < 4; i++) {
            box(canvas, x + w - 60 + i * 11, y + h - 24, 6, 3, 1, alpha(ink, 190));
        }
        drawNfc(canvas, x + w - 22, y + 23, ink);
    }

    private void drawNfc(Canvas canvas, float x, float y, int color) {
        // Three concentric arcs with radii 5, 10 and 15 and alphas 220, 196 and 172, each sweeping
        // from -52 to 52 degrees so they open to the right.
        for (int i = 0; i < 3; i++) {
            stroke(alpha(color, 220 - i * 24), 2.4f);
            float r = 5 + i * 5;
            rect.set(x - r, y - r, x + r, y + r);
            canvas.drawArc(rect, -52, 104, false, paint);
        }
    }

    private void drawWallet(Canvas canvas) {
        box(canvas, 96, 44, 120, 80, 14, 0xFF8AD8C8);
        // Back panel first, then a card tilted about (160, 90); the front pocket is drawn after it
        // and covers the card's lower part.
        canvas.save(); canvas.rotate(-9, 160, 90); drawCard(canvas, 93, 46, 120, 78, false); canvas.restore();
        box(canvas, 88, 80, 143, 78, 17, 0xFF156D6E);
        box(canvas, 188, 100, 50, 37, 10, 0xFF3FD1B5);
        fill(0xFF0D5760); canvas.drawCircle(204, 118, 4, paint);
        line(canvas, 104, 143, 159, 143, 0x5591E2D6, 2);
    }

    private void drawTicket(Canvas canvas) {
        canvas.save();
        canvas.rotate(-9, 160, 95);
        box(canvas, 95, 26, 135, 151, 18, 0x19072E44);
        box(canvas, 91, 21, 135, 151, 18, 0xFFFFFFFF);
        box(canvas, 91, 21, 135, 44, 16, 0xFF5758DF);
        // A square-cornered strip is drawn over the header's lower rounded corners, so only its
        // top corners stay round.
        box(canvas, 91, 46, 135, 19, 0, 0xFF5758DF);
        fill(0xFFEEEDF9);
        // Side notches and a dashed line across y = 111 mark the tear line.
        canvas.drawCircle(91, 111, 10, paint);
        canvas.drawCircle(226, 111, 10, paint);
        for (int i = 0; i < 9; i++) line(canvas, 108 + i * 12, 111, 114 + i * 12, 111, 0xFFCCD0DF, 1.2f);
        // (col * 3 + row) % 3 reduces to row % 3, so rows 0 and 3 are skipped and only 8 of the 16
        // cells are drawn.
        for (int i = 0; i < 16; i++) {
            int col = i % 4, row = i / 4;
            if ((col * 3 + row) % 3 != 0) box(canvas, 141 + col * 7, 73 + row * 7, 5, 5, 1, 0xFF5758DF);
        }
        // Twenty barcode bars spaced 5 units apart; every third bar is 3 wide, the rest 1.5.
        for (int i = 0; i < 20; i++) box(canvas, 113 + i * 5, 128, i % 3 == 0 ? 3 : 1.5f, 23, 0, 0xFF313655);
        canvas.restore();
    }

    /**
     * Phone with a shadow offset (5, 5), screen, speaker slot, three list rows with the middle one
     * highlighted, and an action button.
     */
    private void drawPhone(Canvas canvas) {
        box(canvas, 121, 19, 85, 157, 21, 0x20203861);
        box(canvas, 116, 14, 85, 157, 21, 0xFF132B46);
        box(canvas, 122, 20, 73, 144, 15, 0xFFF0F8FC);
        box(canvas, 142, 24, 32, 5, 3, 0xFF18334C);
        for (int i = 0; i < 3; i++) box(canvas, 133, 50 + i * 21, 48, 11, 5, i == 1 ? 0xFF87DCCC : 0xFFD8E7EC);
        box(canvas, 133, 124, 49, 24, 9, 0xFF0C9787);
        line(canvas, 148, 136, 166, 136, 0xFFFFFFFF, 2);
    }

    private void drawSuccess(Canvas canvas) {
        fill(0xFFD6F8ED); canvas.drawCircle(160, 94, 63, paint);
        fill(0xFF0FA486); canvas.drawCircle(160, 94, 46, paint);
        // ring rises from 0.55 to 1 over the first 0.09 of each loop, about 380 ms, then stays at
        // 1. With motion off it is fixed at 1.
        float ring = UiMotion.enabled(getContext()) ? Math.min(1f, 0.55f + phase * 5f) : 1f;
        path.reset(); path.moveTo(139, 94); path.lineTo(154, 109); path.lineTo(183, 79);
        stroke(Color.WHITE, 6); canvas.drawPath(path, paint);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4d;
            // Dot radius is 77.4 at phase 0 and shrinks to 72, so the eight dots, 45 degrees
            // apart, pull inward at the start of every loop.
            float r = 72 + (1f - ring) * 12;
            fill(i % 2 == 0 ? 0xFF29C5A4 : 0xFFDFB561);
            canvas.drawCircle(160 + (float) Math.cos(a) * r, 94 + (float) Math.sin(a) * r, 2.5f, paint);
        }
    }

    private void drawError(Canvas canvas) {
        fill(0xFFFFE7E7); canvas.drawCircle(160, 94, 64, paint);
        fill(0xFFD85467); canvas.drawCircle(160, 94, 46, paint);
        // White bar with a dot below it forms an exclamation mark.
        line(canvas, 160, 66, 160, 101, Color.WHITE, 6);
        fill(Color.WHITE); canvas.drawCircle(160, 119, 3.5f, paint);
    }

    private void drawLoading(Canvas canvas) {
        stroke(alpha(accent, 30), 7); canvas.drawCircle(160, 95, 47, paint);
        stroke(accent, 7); rect.set(113, 48, 207, 142);
        // The 100 degree arc starts at 12 o'clock when phase is 0 and turns once per loop.
        canvas.drawArc(rect, -90 + 360 * phase, 100, false, paint);
        // The three dots step up in alpha: 90, 155, 220.
        for (int i = 0; i < 3; i++) { fill(alpha(accent, 90 + i * 65)); canvas.drawCircle(147 + i * 13, 95, 3, paint); }
    }

    /**
     * A corner radius of 0 gives square corners.
     */
    private void box(Canvas canvas, float x, float y, float w, float h, float r, int color) {
        fill(color); rect.set(x, y, x + w, y + h); canvas.drawRoundRect(rect, r, r, paint);
    }

    private void line(Canvas canvas, float startX, float startY, float endX, float endY, int color, float width) {
        stroke(color, width); canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * reset also clears any shader, text size and typeface left by the previous shape; stroke
     * builds on this.
     */
    private void fill(int color) { paint.reset(); paint.setAntiAlias(true); paint.setColor(color); paint.setStyle(Paint.Style.FILL); }

    private void stroke(int color, float width) { fill(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }

    // Replaces the alpha channel of the color with the given 0-255 value.
    private static int alpha(int color, int value) { return ((value & 0xFF) << 24) | (color & 0x00FFFFFF); }
}
