/*
 * Describes the styling of one named form field, parsed from XML attributes by Simple XML, and
 * answers style queries for either the field's label or its value. Most attributes are boxed and
 * optional, so a null result means the XML set nothing and the caller keeps its own default. Bold,
 * italic and text size fall back from a label- or value-specific setting to a shared one, while
 * padding and layout weight have no shared fallback. Setting the input type also resolves the
 * matching FieldInputType.
 */
package com.beardedhen.formhatcher.form.style;

import com.beardedhen.formhatcher.form.component.Label.FieldInputType;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class StyleItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not bound to XML; it is derived from inputType in setInputType and stays null until that
     * runs.
     */
    protected FieldInputType fieldInputType;

    @Attribute
    private String name;

    @Attribute(required = false)
    private Boolean required;

    @Attribute(required = false)
    private Boolean doNotClone;

    @Attribute(required = false)
    private Boolean bold;

    @Attribute(required = false)
    private Boolean labelBold;

    @Attribute(required = false)
    private Boolean valueBold;

    @Attribute(required = false)
    private Boolean italic;

    @Attribute(required = false)
    private Boolean labelItalic;

    @Attribute(required = false)
    private Boolean valueItalic;

    @Attribute(required = false)
    private String textSize;

    @Attribute(required = false)
    private String labelTextSize;

    @Attribute(required = false)
    private String valueTextSize;

    @Attribute(required = false)
    private Integer labelLayoutWeight;

    @Attribute(required = false)
    private Integer valueLayoutWeight;

    @Attribute(required = false)
    private Integer labelPaddingLeft;

    @Attribute(required = false)
    private Integer valuePaddingLeft;

    @Attribute(required = false)
    private Integer labelPaddingRight;

    @Attribute(required = false)
    private Integer valuePaddingRight;

    @Attribute(required = false)
    private Integer layoutWeight;

    @Attribute(required = false)
    private String formatSpecifier;

    private String inputType;

    public String getName() {
        return this.name;
    }

    public Boolean getRequired() {
        return this.required;
    }

    /**
     * True unless doNotClone is explicitly true, so a missing attribute means the item is cloned.
     */
    public Boolean isCloned() {
        return doNotClone == null || !doNotClone;
    }

    // Label/value specific settings take precedence over the shared one
    public Boolean getBold(boolean isLabel) {
        // Example: labelBold=true and bold=false give true for the label and false for the value;
        // with none of the three set the result is null.
        if (isLabel) {
            if (null != labelBold) {
                return labelBold;
            }
        } else {
            if (null != valueBold) {
                return valueBold;
            }
        }
        return null != bold ? bold : null;
    }

    public Boolean getItalic(boolean isLabel) {
        if (isLabel) {
            if (null != labelItalic) {
                return labelItalic;
            }
        } else {
            if (null != valueItalic) {
                return valueItalic;
            }
        }
        return null != italic ? italic : null;
    }

    public String getTextSize(boolean isLabel) {
        if (isLabel) {
            if (null != labelTextSize) {
                return labelTextSize;
            }
        } else {
            if (null != valueTextSize) {
                return valueTextSize;
            }
        }
        return null != textSize ? textSize : null;
    }

    /**
     * Unlike bold, italic and text size, padding has no shared attribute, so null is returned
     * whenever the side-specific value is absent.
     */
    public Integer getPaddingLeft(boolean isLabel) {
        if (isLabel) {
            if (null != labelPaddingLeft) {
                return labelPaddingLeft;
            }
        } else {
            if (null != valuePaddingLeft) {
                return valuePaddingLeft;
            }
        }
        return null;
    }

    public Integer getPaddingRight(boolean isLabel) {
        if (isLabel) {
            if (null != labelPaddingRight) {
                return labelPaddingRight;
            }
        } else {
            if (null != valuePaddingRight) {
                return valuePaddingRight;
            }
        }
        return null;
    }

    /**
     * Returns only the side-specific weight; the shared layoutWeight has its own getter and is not
     * used as a fallback here.
     */
    public Integer getLayoutWeight(boolean isLabel) {
        return isLabel ? labelLayoutWeight : valueLayoutWeight;
    }

    public Integer getLayoutWeight() {
        return layoutWeight;
    }

    public String getFormatSpecifier() {
        return formatSpecifier;
    }

    public FieldInputType getFieldInputType() {
        return this.fieldInputType;
    }

    /**
     * Annotating the getter and setter pair makes Simple XML fill inputType through setInputType,
     * so fieldInputType stays in step with the parsed string.
     */
    @Attribute(required = false)
    public String getInputType() {
        return inputType;
    }

    @Attribute(required = false)
    public void setInputType(String inputType) {
        this.inputType = inputType;
        this.fieldInputType = FieldInputType.find(this.inputType);
    }
}
