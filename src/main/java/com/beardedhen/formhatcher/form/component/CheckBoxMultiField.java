/*
 * A multi-select checkbox group that stores the chosen option values joined by "|". It turns the
 * stored string into display text through the group's option list, in one of two ways. Sentence
 * format looks up each value with the single-value lookup and joins the labels with
 * StringUtils.joinNames. Otherwise it puts each matching label on its own line.
 */
package com.beardedhen.formhatcher.form.component;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.common.text.StringUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.simpleframework.xml.Root;

@Root(name = "CheckBoxMultiField")
public class CheckBoxMultiField extends OptionGroup implements Serializable
{
    public static final String VALUE_DELIMETER = "|";
    public static final String FORMAT_OPTION_SENTENCE = "sentence";

    private static final long serialVersionUID = 1L;

    @Override
    public String getDisplayableFieldValue(Context context, FormInstance formInstance, String fullDataFieldName)
    {
        return getDisplayableFieldValue(context, formInstance.getFieldValue(fullDataFieldName));
    }

    @Override
    public String getDisplayableFieldValue(Context context, String fieldValue)
    {
        StringBuilder displayable = new StringBuilder();
        String[] optionValues;
        // Options are loaded on each call; with no list, or an empty value, the result is "".
        List<OptionListItem> options = this.getOptions(context);

        if ((!TextUtils.isEmpty(fieldValue)) && (options != null))
        {
            // For example, "a|c" splits into "a" and "c".
            optionValues = fieldValue.split(Pattern.quote(VALUE_DELIMETER)); // using | as delimeter so need to quote regex

            if (optionValues != null)
            {
                // Sentence format needs a format specifier equal to "sentence"; any other
                // specifier uses the line format.
                if (hasFormatSpecifier() && (this.getFormatSpecifier(context).equals(FORMAT_OPTION_SENTENCE)))
                {
                    // Sentence format joins the option labels of the stored values.
                    List<String> labels = new ArrayList<String>();
                    for (String optionValue : optionValues)
                    {
                        // The single-value lookup gives null for a value with no matching option.
                        String label = super.getDisplayableFieldValue(context, optionValue);
                        if (label != null)
                        {
                            labels.add(label);
                        }
                    }
                    return StringUtils.joinNames(labels.toArray(new String[labels.size()]));
                }
                else
                {
                    // labels follow the order of the stored values, not the option list
                    for (String optionValue : optionValues)
                    {
                        if (optionValue != null)
                        {
                            for (OptionListItem option : options)
                            {
                                // The first matching option wins, and a value with no match is
                                // dropped. With options a=Apple and b=Banana, "b|x|a" gives
                                // "Banana\nApple".
                                if (optionValue.equals(option.getValue()))
                                {
                                    if (displayable.length() > 0)
                                    {
                                        displayable.append("\n");
                                    }

                                    displayable.append(option.getLabel());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return displayable.toString();
    }
}
