/*
 * Static helpers for spreadsheet-style formulas: detecting a leading "=", stripping "=" to get an
 * id, testing for title or single-cell references, and qualifying bare cell references with a
 * module prefix.
 */
package com.cynovia.commercial.sales.cvp.db.models.valuecalculator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaUtil {

    public static boolean isFormula(String text) {
        return text != null && text.startsWith("=");
    }

    /**
     * Inserts the module name into a formula, if not given.
     *
     * @param formula      Formula.
     * @param moduleNumber Number of the module to insert.
     * @return Normalized formula.
     */
    public static String normalizeFormula(String formula, int moduleNumber) {
        // Example: "=A1+Module2!B3" with module 1 becomes "=Module1!A1+Module2!B3"; a reference
        // already carrying a Module prefix is left alone.
        Pattern p = Pattern.compile("(Module[0-9]+!)?[A-Z][A-Z]?[0-9]+");
        Matcher m = p.matcher(formula);

        while (m.find()) {
            if (!m.group().startsWith("Module")) {
                formula = formula.substring(0, m.start()) + "Module" + moduleNumber + "!"
                        + formula.substring(m.start());
                // The string changed length, so the matcher is rebuilt and rescans from the start;
                // the just-prefixed reference now matches as a whole with its Module part and is
                // skipped.
                m = p.matcher(formula);
            }
        }

        return formula;
    }

    public static String getFormulaId(String formula) {
        // Removes every "=", not just the leading one, then trims, e.g. "= T5 " gives "T5".
        return formula.replace("=", "").trim();
    }

    public static boolean isTitleFormula(String formula) {
        Pattern p = Pattern.compile("Module[0-9]+!T[0-9]+");
        Matcher m = p.matcher(formula);

        return m.find();
    }

    public static boolean isOneReferenceFormulaType(String reference) {
        // Spaces are removed and the whole string must match, with one column letter and one row
        // digit: "=Module1!B3" passes, "=Module1!B12" does not.
        return Pattern.compile("=Module[0-9]+![A-Z][0-9]").matcher(reference.replaceAll(" ", "")).matches();
    }
}
