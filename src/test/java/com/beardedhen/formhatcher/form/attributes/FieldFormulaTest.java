/*
 * Parses small formulas with FieldFormula and checks the text calculateValue produces from named
 * field values, covering string concatenation and arithmetic.
 */
package com.beardedhen.formhatcher.form.attributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FieldFormulaTest {

    @Test
    public void concatJoinsEveryPartInOrderIncludingRepeatedAndCommaSeparators() {
        assertEquals("1 High St, Leeds, LS1",
                calculate("concat(street,', ',town,', ',postcode)", "street", "1 High St", "town", "Leeds", "postcode", "LS1"));
        // Field a appears twice and the separator repeats, so each occurrence must be emitted in
        // order rather than merged.
        assertEquals("A - B - A", calculate("concat(a,' - ',b,' - ',a)", "a", "A", "b", "B"));
    }

    @Test
    public void arithmeticReadsItsFieldsAroundEveryOperator() {
        assertEquals("7.5", calculate("qty*price", "qty", "3", "price", "2.5"));
        // With a=2 and b=3: b^2 is 9, a*9 is 18, a%b is 2, giving 20.0, and results print as
        // decimals.
        assertEquals("20.0", calculate("a*b^2+a%b", "a", "2", "b", "3"));
        assertEquals("12.0", calculate("(price-2)*1.5", "price", "10"));
    }

    /** Parses a formula and calculates it from name/value pairs, as the formula field does. */
    private static String calculate(String formula, String... namesAndValues) {
        FieldFormula fieldFormula = new FieldFormula();
        fieldFormula.parseFormula(formula);
        Map<String, String> values = new HashMap<String, String>();
        // Arguments alternate name then value; an odd count would index past the end.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fieldFormula.calculateValue(values);
    }
}
