/*
 * parseRule splits rule text such as "status:1,3-5||##companyShowTax##:1" into clauses, each a
 * field name with the set of values that match it. isRuleMatched reads each clause's field value
 * and returns true as soon as one value is in its clause's set, so the clauses are OR-ed. Field
 * names are resolved to full data names through the FieldCollectionDefinition stored by parseRule,
 * together with a list index, so parseRule must run first.
 */
package com.beardedhen.formhatcher.form.attributes;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.db.FormFieldList;
import com.beardedhen.formhatcher.form.component.FieldCollectionDefinition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stores and parses data associated with the visibility attribute. This is
 * used to determine if a field is shown or hidden based on another field.
 *
 */
public class VisibilityRule implements Serializable {

    private static final String HIDE_CLAUSE_DELIMITER = ":";
    private static final String HIDE_CLAUSE_OPERATOR = "||";
    private static final String EMPTY_REPORTING_VALUE = "empty";

    private static final long serialVersionUID = 1L;

    /**
     * One slot per "||" clause, filled in written order.
     */
    private Clause[] clauses;

    private FieldCollectionDefinition fieldCollectionDefinition;

    public boolean parseRule(FieldCollectionDefinition fieldCollectionDefinition, String rule) {

        boolean validHideRule = true;

        this.fieldCollectionDefinition = fieldCollectionDefinition;

        // The operator is quoted because "|" is regex alternation; unquoted, "||" would match the
        // empty string and split between every character.
        String[] clauseArray = rule.split(Pattern.quote(HIDE_CLAUSE_OPERATOR));

        clauses = new Clause[clauseArray.length];

        int i = 0;

        for (String clause : clauseArray) {

            // A clause needs exactly one colon, so "a:1:2" or a bare "a" fails the whole rule.
            String[] fieldAndText = clause.split(HIDE_CLAUSE_DELIMITER);

            if (fieldAndText == null || fieldAndText.length != 2) {
                validHideRule = false;
                Log.e("FormsOnMobile", "Unable to parse hide attribute: " + rule);
                break;
            }

            clauses[i] = new Clause(fieldAndText[0].trim());

            String[] optionValues = fieldAndText[fieldAndText.length - 1].split(",");

            // A value part made only of commas, as in "a:,", splits to an empty array.
            if (optionValues == null || optionValues.length == 0) {
                validHideRule = false;
                Log.e("FormsOnMobile", "Unable to parse hide attribute: " + rule);
                break;
            }

            for (String optionValue : optionValues) {

                String[] optionRange = optionValue.split("-");

                if (optionRange.length == 1) {

                    String singleValue = optionRange[0].trim();

                    // "empty" is stored as "", so a field with no value matches.
                    if (singleValue.equals(EMPTY_REPORTING_VALUE)) {
                        singleValue = "";
                    }

                    clauses[i].options.put(singleValue, true);

                } else if (optionRange.length == 2) {

                    // Both ends must be integers, or Integer.valueOf throws NumberFormatException.
                    // A value with more than one dash goes to the branch below.
                    int minValue = Integer.valueOf(optionRange[0].trim());
                    int maxValue = Integer.valueOf(optionRange[1].trim());

                    // Ranges must strictly ascend, so "5-3" and "3-3" return false at once.
                    if (minValue >= maxValue) {
                        Log.e("FormsOnMobile", "Invalid number range (wrong order): " + rule);
                        return false;

                    } else {

                        // Both ends are inclusive: "3-5" stores "3", "4" and "5".
                        int optionId = minValue;

                        while (optionId <= maxValue) {
                            clauses[i].options.put(String.valueOf(optionId), true);
                            optionId++;
                        }
                    }
                } else {
                    // Got >2 numbers for range!
                    Log.e("FormsOnMobile", "Invalid number range: " + rule);
                    return false;
                }
            }
            i++;
        }

        return validHideRule;

    }

    public boolean isRuleMatched(Context context, FormFieldList fieldList, Long listIndex) {

        boolean isRuleMatched = false;

        for (Clause clause : clauses) {

            String value = null;

            // A name such as "##companyShowTax##" reads an app preference as "1" or "0". Any other
            // "##" name leaves the value null, so that clause never matches.
            if (clause.fieldName.contains("##")) {
                // Special field name. Used to check Tax options:
                String field = clause.fieldName.replace("##", "");

                if ("companyShowTax".equals(field)) {
                    value = AppPreferences.isCompanyShowTax(context) ? "1" : "0";
                }

            } else {
                value = fieldList
                        .getFieldValue(fieldCollectionDefinition.getFullDataNamePrefix(clause.fieldName,
                                listIndex));
            }

            // Only map membership counts, and the first matching clause ends the loop.
            if (value != null) {
                Boolean isOptionMatched = clause.options.get(value);
                if (isOptionMatched != null) {
                    isRuleMatched = true;
                    break;
                }
            }
        }

        return isRuleMatched;
    }

    /**
     * True when fieldName equals the full data name, at the given row, of any clause's field.
     */
    public boolean hasField(String fieldName, Long rowNumber) {

        boolean hasField = false;

        for (Clause clause : clauses) {
            if (fieldName.equals(fieldCollectionDefinition.getFullDataNamePrefix(clause.fieldName,
                    rowNumber))) {
                hasField = true;
                break;
            }
        }

        return hasField;
    }

    private static class Clause implements Serializable {

        protected static final long serialVersionUID = 6867137464324319839L;

        public String fieldName;

        public Map<String, Boolean> options;

        public Clause(String fieldName) {

            options = new HashMap<String, Boolean>();
            this.fieldName = fieldName;
        }
    }

}
