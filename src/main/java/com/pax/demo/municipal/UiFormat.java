/*
 * Text helpers shared by the screens, receipts and records: grouped money amounts, Persian digits
 * for display, ASCII digits for data, and the Iranian mobile number check.
 */
package com.pax.demo.municipal;

import java.util.Locale;

public final class UiFormat {
    private UiFormat() {}

    /** Groups thousands and shows Persian digits, e.g. 1250000 gives "۱,۲۵۰,۰۰۰". */
    public static String money(long amount) {
        return fa(String.format(Locale.US, "%,d", amount));
    }

    /** Replaces ASCII digits with Persian ones; null gives "". */
    public static String fa(CharSequence value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            sb.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return sb.toString();
    }

    /** Replaces Persian and Arabic-Indic digits with ASCII ones; null gives "". */
    public static String ascii(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            sb.append(c);
        }
        return sb.toString();
    }

    /** An Iranian mobile number: 09 and nine more digits, in any of the digit forms above. */
    public static boolean validMobile(String mobile) {
        return mobile != null && ascii(mobile).matches("09[0-9]{9}");
    }
}
