/*
 * A mandatory-field rule read from a Mandatory element: the message attribute, plus element text
 * that lists field names separated by '|'.
 */
package com.beardedhen.formhatcher.form;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Mandatory")
public class RuleDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Attribute
    private String ruleMessage;

    private String[] mandatoryFields;
    private String mandatoryRule;

    @Text
    public String getMandatoryRule()
    {
        return this.mandatoryRule;
    }

    @Text
    public void setMandatoryRule(String fields)
    {
        this.mandatoryRule = fields;
        // The brackets make '|' a literal character rather than regex alternation, so 'name|email'
        // gives ['name', 'email'].
        mandatoryFields = fields.split("[|]");
    }

    public String[] getMandatoryFields()
    {
        return this.mandatoryFields;
    }

    public String getRuleMessage()
    {
        return this.ruleMessage;
    }

    public boolean match(String dataFieldName)
    {
        boolean match = false;
        if(mandatoryFields != null)
        {
            for(String mandatoryField : mandatoryFields)
            {
                // The comparison is exact and case-sensitive; the method returns false when the
                // text was never set.
                if(dataFieldName.equals(mandatoryField))
                {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }
}
