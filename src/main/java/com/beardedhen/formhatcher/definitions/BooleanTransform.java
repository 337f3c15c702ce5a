/*
 * Converts Boolean values to and from XML text for Simple XML; read and write delegate to
 * parseBoolean and formatBoolean.
 */
package com.beardedhen.formhatcher.definitions;

import org.simpleframework.xml.transform.Transform;

public class BooleanTransform implements Transform<Boolean> {

    private static final String trueText = "true";

    private static final String falseText = "false";

    @Override
    public Boolean read(String value) throws Exception {
        return parseBoolean(value);
    }

    @Override
    public String write(Boolean value) throws Exception {
        return formatBoolean(value);
    }

    /**
     * Only the exact text "true" gives TRUE. "TRUE", " true", null or any other text gives FALSE,
     * so the result is never null.
     */
    public Boolean parseBoolean(String text) throws Exception {
        Boolean value = Boolean.FALSE;

        if (text != null) {
            if(text.equals(trueText)) {
                value = Boolean.TRUE;
            }
        }
        return value;
    }

    /**
     * Returns null text for a null value, otherwise "true" or "false".
     */
    public String formatBoolean(Boolean value) throws Exception {
        String text = null;

        if (value != null) {
            if(value) {
                text = trueText;
            } else {
                text = falseText;
            }
        }
        return text;
    }
}
