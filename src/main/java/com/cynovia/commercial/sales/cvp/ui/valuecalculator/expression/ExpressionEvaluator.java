/*
 * Parses by recursive descent and computes the value while reading. parseSum handles + and -,
 * parseProduct handles * and /, parseUnary handles signs and brackets, and parseNumber handles
 * literals; each level calls the next one for its operands. All levels share the text and one read
 * position that moves forward, and evaluate rejects any input left after a complete sum.
 */
package com.cynovia.commercial.sales.cvp.ui.valuecalculator.expression;

/**
 * Evaluates the arithmetic left of a value calculator formula once its cell references are
 * replaced: numbers in Double.toString form (NaN and Infinity included), + - * /, unary signs and
 * brackets, with the usual precedence. Anything else throws IllegalArgumentException.
 */
public final class ExpressionEvaluator {

    /**
     * This per-call state is reset by evaluate, so an instance evaluates one expression at a time.
     */
    private String text;
    private int pos;

    public Result evaluate(String expression) {
        text = expression;
        pos = 0;
        double value = parseSum();
        skipSpaces();
        if (pos < text.length()) {
            throw error();
        }
        return new Result(value);
    }

    private double parseSum() {
        // The loops fold from the left, so 8 - 2 - 1 is (8 - 2) - 1 = 5. For 2 + 3 * -4,
        // parseProduct first gives 3 * -4 = -12, then the sum gives 2 + -12 = -10.
        double value = parseProduct();
        while (true) {
            skipSpaces();
            if (accept('+')) {
                value += parseProduct();
            } else if (accept('-')) {
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    private double parseProduct() {
        double value = parseUnary();
        while (true) {
            skipSpaces();
            if (accept('*')) {
                value *= parseUnary();
            } else if (accept('/')) {
                // Division follows IEEE rules and never throws: 1 / 0 is Infinity and 0 / 0 is
                // NaN.
                value /= parseUnary();
            } else {
                return value;
            }
        }
    }

    private double parseUnary() {
        skipSpaces();
        if (accept('-')) {
            // Signs recurse, so --3 is 3, and -Infinity is read as a negated literal.
            return -parseUnary();
        }
        if (accept('+')) {
            return parseUnary();
        }
        if (accept('(')) {
            double value = parseSum();
            skipSpaces();
            if (!accept(')')) {
                throw error();
            }
            return value;
        }
        return parseNumber();
    }

    private double parseNumber() {
        if (text.startsWith("NaN", pos)) {
            pos += 3;
            return Double.NaN;
        }
        if (text.startsWith("Infinity", pos)) {
            pos += 8;
            return Double.POSITIVE_INFINITY;
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent is taken only after at least one digit or dot. 1.5E-3 is read whole, while a
        // bare 1e reaches parseDouble and fails.
        if (pos > start && pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
                pos++;
            }
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        if (pos == start) {
            throw error();
        }
        // Malformed runs such as 1.2.3 pass the scan but fail here and become the same
        // IllegalArgumentException.
        try {
            return Double.parseDouble(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private boolean accept(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot evaluate '" + text + "' at " + pos);
    }

    public static final class Result {
        private final double value;

        Result(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
