/*
 * Prints a diagnostic page, receipts and tickets on the terminal printer. Each public method opens
 * and initialises the printer, renders its text into a centred bitmap, queues that bitmap plus a
 * few newlines as paper feed, and then calls start. A non-zero status from start becomes an
 * IllegalStateException. Every printer call is wrapped so that a native-library load failure
 * surfaces as an IllegalStateException that keeps the original error as its cause.
 */
package com.pax.demo.municipal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pax.dal.IPrinter;
import com.pax.demo.base.DemoApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MunicipalPrinter {
    /**
     * Bitmaps are 384 px wide; with 12 px of side padding the text area is 360 px.
     */
    private static final int PAPER_WIDTH = 384, TOP_PADDING = 4, SIDE_PADDING = 12, TEXT_SIZE = 26;
    private static final String CHARSET = "UTF-8";

    private MunicipalPrinter() { }

    /**
     * Content is only queued until start() is called, which prints it and returns the status.
     */
    public static void printDiagnosticTest() throws Exception {
        IPrinter printer = openPrinter();
        String message =
            "آزمون چاپگر پایانه کارت شهری\n" +
            "------------------------\n" +
            "برگه آزمایشی غیرمالی\n" +
            "در تاریخ: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\n" +
            "هیچ پرداخت یا بلیتی ثبت نشده است.\n";
        printBitmapSafe(printer, renderText(message, false));
        printStrSafe(printer, "\n\n\n\n", CHARSET);
        int status = startSafe(printer);
        if (status != 0) throw new IllegalStateException("چاپ برگه آزمایشی ناموفق بود؛ کد وضعیت: " + status);
    }

    /**
     * Titles with a demo or no-PSP marker get a notice that no bank payment took place. The amount
     * line is printed even when the amount is zero.
     */
    public static void printReceipt(String title, long amount, String tracking, String serial) throws Exception {
        IPrinter printer = openPrinter();
        StringBuilder sb = new StringBuilder();
        sb.append(title).append('\n');
        sb.append("------------------------").append('\n');
        if (title != null && (title.contains("دمو") || title.contains("بدون PSP") || title.contains("چاپ مجدد / دمو"))) {
            sb.append("پرداخت بانکی انجام نشده است").append('\n');
            sb.append("این برگه رسید پرداخت بانکی نیست").append('\n');
            sb.append("------------------------").append('\n');
        }
        sb.append("مبلغ: ").append(UiFormat.money(amount)).append(" ریال").append('\n');
        if (tracking != null && !tracking.isEmpty()) sb.append("رهگیری: ").append(tracking).append('\n');
        if (serial != null && !serial.isEmpty()) sb.append("کارت: ").append(serial).append('\n');
        printBitmapSafe(printer, renderText(sb.toString(), false));
        printStrSafe(printer, "\n\n\n\n\n", CHARSET);
        int status = startSafe(printer);
        if (status != 0) throw new IllegalStateException("چاپ انجام نشد؛ کد وضعیت چاپگر: " + status);
    }

    /**
     * The amount is printed only when it is positive. A QR bitmap, if given, goes under the text
     * and is followed by a longer paper feed.
     */
    public static void printTicket(String title, long amount, String tracking, Bitmap qr, String ticketId) throws Exception {
        IPrinter printer = openPrinter();
        StringBuilder sb = new StringBuilder();
        sb.append(title).append('\n');
        sb.append("------------------------").append('\n');
        if (title != null && (title.contains("دمو") || title.contains("بدون PSP") || title.contains("چاپ مجدد / دمو"))) {
            sb.append("پرداخت بانکی انجام نشده است").append('\n');
            sb.append("این برگه رسید پرداخت بانکی نیست").append('\n');
            sb.append("------------------------").append('\n');
        }
        if (amount > 0) sb.append("مبلغ: ").append(UiFormat.money(amount)).append(" ریال\n");
        if (tracking != null && !tracking.isEmpty()) sb.append("رهگیری: ").append(tracking).append('\n');
        if (ticketId != null && !ticketId.isEmpty()) sb.append("کد: ").append(ticketId).append('\n');
        printBitmapSafe(printer, renderText(sb.toString(), false));
        if (qr != null) printBitmapSafe(printer, centerBitmap(qr));
        printStrSafe(printer, "\n\n\n\n\n\n\n", CHARSET);
        int status = startSafe(printer);
        if (status != 0) throw new IllegalStateException("چاپ انجام نشد؛ کد وضعیت چاپگر: " + status);
    }

    /**
     * init() is called on every open so each print starts from a fresh printer state.
     */
    private static IPrinter openPrinter() throws Exception {
        try {
            if (DemoApp.getDal() == null) throw new IllegalStateException("سرویس سخت‌افزاری PAX در دسترس نیست");
            IPrinter p = DemoApp.getDal().getPrinter();
            p.init();
            return p;
        } catch (LinkageError e) { throw hardwareUnavailable(e); }
    }

    /**
     * Each printer call gets its own wrapper because a LinkageError can occur at any native call,
     * not only on open.
     */
    private static void printBitmapSafe(IPrinter printer, Bitmap bitmap) throws Exception {
        try { printer.printBitmap(bitmap); } catch (LinkageError e) { throw hardwareUnavailable(e); }
    }

    private static void printStrSafe(IPrinter printer, String text, String charset) throws Exception {
        try { printer.printStr(text, charset); } catch (LinkageError e) { throw hardwareUnavailable(e); }
    }

    private static int startSafe(IPrinter printer) throws Exception {
        try { return printer.start(); } catch (LinkageError e) { throw hardwareUnavailable(e); }
    }

    private static IllegalStateException hardwareUnavailable(LinkageError e) {
        return new IllegalStateException("درایور بومی PAX بارگذاری نشد (از جمله libDeviceConfig.so). چاپگر فقط روی ترمینال سازگار با SDK و کتابخانه‌های native متناظر در دسترس است.", e);
    }

    /**
     * Images narrower than the paper are placed on a white canvas of full width; wider ones are
     * returned unchanged. For example, a 200 px QR gets left = (384 - 200) / 2 = 92.
     */
    private static Bitmap centerBitmap(Bitmap source) {
        if (source == null || source.getWidth() >= PAPER_WIDTH) return source;
        Bitmap centered = Bitmap.createBitmap(PAPER_WIDTH, source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centered); canvas.drawColor(Color.WHITE);
        float left = (PAPER_WIDTH - source.getWidth()) / 2f;
        canvas.drawBitmap(source, left, 0, null);
        return centered;
    }

    /**
     * StaticLayout wraps the text to the 360 px area, centres each line and adds 8 px between
     * lines.
     */
    private static Bitmap renderText(String text, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(TEXT_SIZE);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        int textWidth = PAPER_WIDTH - SIDE_PADDING * 2;
        StaticLayout layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 8, true);

        // The bitmap height is the layout height plus 4 px of padding at the top and 4 px at the
        // bottom.
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, layout.getHeight() + TOP_PADDING + TOP_PADDING, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE);
        // The canvas is shifted so the layout's origin falls inside the padding; save and restore
        // undo the shift.
        canvas.save(); canvas.translate(SIDE_PADDING, TOP_PADDING); layout.draw(canvas); canvas.restore();
        return bitmap;
    }
}
