/*
 * Stores a field formula and evaluates it against other fields' values in one of two modes set by
 * parseFormula. Text starting with "concat" becomes ordered parts, each a quoted literal or a
 * field name, and calculateValue joins the literals with the looked-up field text. Any other text
 * is evaluated by exp4j as arithmetic, with its non-numeric operands declared as variables.
 * parseFormula must run before calculateValue, since it sets the mode, parts and arguments that
 * evaluation reads.
 */
package com.beardedhen.formhatcher.form.attributes;

import android.text.TextUtils;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import com.beardedhen.common.text.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CONCAT_LITERAL = "'";

    private static final String CONCAT_INDICATOR = "concat";

    private String formula;

    private boolean concatMode;

    private Set<String> arguments;

    /**
     * The concat parts in written order, repeats included.
     */
    private List<String> parts;

    /**
     * Remove all arithmetic operators and parentheses so is just list of
     * arguments
     */
    public void parseFormula(String value) {

        // Kept because arithmetic evaluation rebuilds the exp4j expression from this text on each
        // call.
        formula = value;

        concatMode = value.startsWith(CONCAT_INDICATOR);

        if (concatMode) {

            // Every "concat" and every parenthesis is removed, so "concat(a, ' ', b)" becomes "a,
            // ' ', b".
            String cleanValue = value.replaceAll(CONCAT_INDICATOR, "")
                    .replaceAll("[\\(\\)]", "").trim();

            // A comma inside a quoted literal, as in "', '", belongs to the literal.
            String[] fields = cleanValue.split(",(?=([^']*'[^']*')*[^']*$)");

            // keeps the written order so the parts are joined as given
            arguments = new LinkedHashSet<String>(fields.length);
            parts = new ArrayList<String>(fields.length);

            for (String field : fields) {

                // The trim on add removes only space outside the quotes, so the literal "' '"
                // keeps its inner space.
                if (!field.contains(CONCAT_LITERAL)) {
                    field = field.trim();
                }

                if (TextUtils.isEmpty(field)) {
                    continue;
                }

                // Every part is joined, so a separator written twice appears twice; the argument
                // set names each field or literal once.
                parts.add(field.trim());
                arguments.add(field.trim());

            }

        } else {

            // "(price*qty)+10" splits into "", "price", "qty", "", "10"; only "price" and "qty"
            // pass the checks below.
            String[] fields = value.split("[\\(\\)\\+\\*\\-\\/\\^%]");

            if (fields != null && fields.length > 0) {

                arguments = new HashSet<String>(fields.length);

                for (String field : fields) {

                    field = field.trim();

                    if (TextUtils.isEmpty(field) || StringUtils.isDigits(field)) {
                        continue;
                    }

                    if (arguments.contains(field)) {
                        continue;
                    }

                    arguments.add(field.trim());
                }

            }
        }

        // Callers get null, not an empty set, when no field is named.
        if (arguments.size() == 0) {
            arguments = null;
        }

    }

    public Set<String> getArguments() {
        return arguments;
    }

    public String calculateValue(Map<String, String> defaultInputMap) {

        String output;

        if (concatMode) {

            StringBuilder concat = new StringBuilder();

            // Parts keep order and repeats: with a=X and b=Y, the parts "a", "' '", "b" give "X
            // Y".
            for (String argument : parts) {

                if (argument.contains(CONCAT_LITERAL)) {
                    String text = argument.replaceAll(
                            CONCAT_LITERAL, "");
                    concat.append(text);
                    continue;
                }

                String fieldText = defaultInputMap.get(argument);

                // A field missing from the map adds nothing rather than "null".
                if (fieldText == null) {
                    fieldText = "";
                }

                concat.append(fieldText);
            }

            output = concat.toString();

        } else {

            Expression expression = new ExpressionBuilder(formula)
                    .variables(arguments).build();

            // A value that is not a number makes Double.valueOf throw NumberFormatException.
            for (String fieldId : defaultInputMap.keySet()) {
                double value = Double.valueOf(defaultInputMap.get(fieldId));
                expression.setVariable(fieldId, value);
            }

            // With price=2 and qty=5, "(price*qty)+10" returns "20.0".
            output = Double.toString(expression.evaluate());
        }

        return output;

    }

    public boolean isConcatMode() {
        return concatMode;
    }
}
