package saman.zamani.persiandate;

import java.util.Locale;

/**
 * Stand-in for the PersianDate library's formatter: only the members the app calls. In a pattern,
 * Y is the Shamsi year, m the month and d the day (two digits each); other characters are kept.
 */
public class PersianDateFormat {
    public String format(PersianDate date, String pattern) {
        StringBuilder builder = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == 'Y') builder.append(date.shYear);
            else if (c == 'm') builder.append(String.format(Locale.US, "%02d", date.shMonth));
            else if (c == 'd') builder.append(String.format(Locale.US, "%02d", date.shDay));
            else builder.append(c);
        }
        return builder.toString();
    }
}
