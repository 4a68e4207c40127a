/*
 * Converts ASCII digits in text to the characters in persianDigits and leaves every other
 * character as it is, and formats a PersianDate as year/month/day with those digits.
 */
package com.eldevia.app.classes;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class PersianHelper {
    private static final char[] persianDigits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

    public static String toPersianNumber(String text) {
        if (text == null) return null;
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // The offset from '0' picks the slot, so '7' maps to persianDigits[7]; a null text
            // returns null above.
            builder.append(c >= '0' && c <= '9' ? persianDigits[c - '0'] : c);
        }
        return builder.toString();
    }

    public static String getShamsiDate(PersianDate date) {
        return toPersianNumber(new PersianDateFormat().format(date, "Y/m/d"));
    }
}
