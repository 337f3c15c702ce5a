/*
 * One text block in the header or footer of a PDF report, parsed from a TextBlock element. The
 * alignment attribute is parsed into a FieldPlacement that says whether the block sits at the top
 * or bottom and whether its cell is aligned left, centre or right. Text blocks sort by that
 * placement. Width is held as a whole percentage and written back with a percent sign.
 */
package com.beardedhen.formhatcher.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "TextBlock")
public class ReportTextBlockParameters implements Serializable, Comparable<ReportTextBlockParameters>
{
    private static final long serialVersionUID = 1L;

    /** Where a text block is placed on the page and how its cell is aligned. */
    public enum FieldPlacement
    {
        /**
         * Cell alignment codes are 0 for left, 1 for centre and 2 for right; the declaration order
         * also fixes the sort order of blocks.
         */
        TOP_LEFT(true, 0),
        TOP_CENTER(true, 1),
        TOP_RIGHT(true, 2),
        BOTTOM_LEFT(false, 0),
        BOTTOM_CENTER(false, 1),
        BOTTOM_RIGHT(false, 2);

        private boolean top;

        private int cellAlignment;

        public int getCellAlignment() {
            return this.cellAlignment;
        }

        public boolean isTop()
        {
            return this.top;
        }

        FieldPlacement(boolean top, int leftRightCenter)
        {
            this.top = top;
            this.cellAlignment = leftRightCenter;
        }
    }

    @Attribute(required = false)
    private String text;

    /**
     * Raw alignment text; it is set through setAlignment so that fieldPlacement stays in step with
     * it.
     */
    private String alignment;

    @Attribute(required = false)
    private String textColor;

    @Attribute(required = false)
    private Integer layoutWeight;

    /**
     * The percentage is held as a number; for example, '25%' is stored as 25.
     */
    private Integer width;

    @Attribute(required = false)
    private Integer height;

    @Attribute(required = false)
    private Integer textSize;

    @Attribute(required = false)
    private Integer paddingLeft;

    @Attribute(required = false)
    private Integer paddingRight;

    @Attribute(required = false)
    private Integer paddingTop;

    @Attribute(required = false)
    private Integer paddingBottom;

    @Attribute(required = false)
    private Boolean bold;

    @Attribute(required = false)
    private Boolean italic;

    @Attribute(required = false)
    private String url;

    private FieldPlacement fieldPlacement;

    public ReportTextBlockParameters()
    {
    }

    @Override
    public int compareTo(ReportTextBlockParameters other)
    {
        // Top blocks sort before bottom ones, and within each, left comes before centre and centre
        // before right.
        return this.fieldPlacement.ordinal() > other.fieldPlacement.ordinal() ? 1 : this.fieldPlacement.ordinal() < other.fieldPlacement.ordinal() ? -1 : 0;
    }

    public String getText(Context context) {
        return text;
    }

    @Attribute
    @SuppressLint("DefaultLocale")
    public String getWidth() {
        return String.format("%d%%", width);
    }

    public int getPercentageWidth() {
        return width;
    }

    @Attribute
    public void setWidth(String width) {
        // Every '%' is removed before parsing, so '25%' and '25' both give 25; any other non-digit
        // text makes Integer.valueOf throw NumberFormatException.
        this.width = Integer.valueOf(width.replace("%", ""));
    }

    public Integer getHeight() {
        return height;
    }

    /**
     * The font size comes from the textSize attribute.
     */
    public Integer getFontSize() {
        return textSize;
    }

    public Integer getTextColor()
    {
        // Converts the colour text through DefinitionUtils on each call.
        return DefinitionUtils.getTextColour(textColor);
    }

    public Integer getPaddingLeft() {
        return paddingLeft;
    }

    public Integer getPaddingRight() {
        return paddingRight;
    }

    public Integer getPaddingTop() {
        return paddingTop;
    }

    public Integer getPaddingBottom() {
        return paddingBottom;
    }

    public String getUrl() {
        return url;
    }


    @Attribute(required = false)
    public String getAlignment() {
        return this.alignment;
    }

    @Attribute(required = false)
    public void setAlignment(String alignment) {
        this.alignment = alignment;

        // Tokens are exact, case-sensitive camelCase names. An unknown value is logged and
        // fieldPlacement keeps its previous value, which is null if it was never set.
        if(alignment.equals("topLeft"))
        {
            this.fieldPlacement = FieldPlacement.TOP_LEFT;
        }
        else if (alignment.equals("topCenter"))
        {
            this.fieldPlacement = FieldPlacement.TOP_CENTER;
        }
        else if(alignment.equals("topRight"))
        {
            this.fieldPlacement = FieldPlacement.TOP_RIGHT;
        }
        else if(alignment.equals("bottomLeft"))
        {
            this.fieldPlacement = FieldPlacement.BOTTOM_LEFT;
        }
        else if (alignment.equals("bottomCenter"))
        {
            this.fieldPlacement = FieldPlacement.BOTTOM_CENTER;
        }
        else if(alignment.equals("bottomRight"))
        {
            this.fieldPlacement = FieldPlacement.BOTTOM_RIGHT;
        }
        else {
            Log.e("FormsOnMobile", "Invalid alignment value: " + alignment);
        }
    }

    public FieldPlacement getFieldPlacement()
    {
        return this.fieldPlacement;
    }

    /**
     * Reads the placement that was parsed from the alignment text.
     */
    public boolean isTopBlock() {
        return this.fieldPlacement.isTop();
    }
}
