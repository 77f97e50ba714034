package com.cynovia.commercial.sales.cvp.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Number text for the value calculator: '.' as decimal mark and no grouping, so that what
 * format gives, and what a cell accepts (digits, sign, '.', ',' and the infinity sign), reads
 * back through parseNumber.
 */
public final class NumberFormatter {

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private static DecimalFormat formatOf(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    /** At most two decimals: 1234.567 gives "1234.57", 2.0 gives "2", -0.001 gives "0"; infinity gives "∞". */
    public static String format(double value) {
        String text = formatOf("0.##").format(value);
        return text.equals("-0") ? "0" : text;
    }

    /** Thousands as K, millions as M, billions as B with one decimal: 1234 gives "1.2K". */
    public static String formatAbbreviated(double value) {
        double abs = Math.abs(value);
        if (Double.isNaN(value) || Double.isInfinite(value) || abs < 1000) return format(value);
        String[] suffixes = {"K", "M", "B"};
        int index = abs >= 1e9 ? 2 : abs >= 1e6 ? 1 : 0;
        return formatOf("0.#").format(value / Math.pow(1000, index + 1)) + suffixes[index];
    }

    /** NaN for text that is not a number (formulas, labels, empty); a lone ',' counts as the decimal mark. */
    public static double parseNumber(String text) {
        if (text == null) return Double.NaN;
        String s = text.trim();
        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        if (s.equals(infinity) || s.equals("+" + infinity) || s.equals("Infinity")) return Double.POSITIVE_INFINITY;
        if (s.equals("-" + infinity) || s.equals("-Infinity")) return Double.NEGATIVE_INFINITY;
        s = s.contains(".") ? s.replace(",", "") : s.replace(',', '.');
        return NUMBER.matcher(s).matches() ? Double.parseDouble(s) : Double.NaN;
    }
}
