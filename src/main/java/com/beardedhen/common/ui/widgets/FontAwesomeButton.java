package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.beardedhen.androidbootstrap.f;

/**
 * A Button drawn in the Font Awesome font. It shows an icon set with setIcon, or its text. Plain
 * text such as digits is drawn by the system's fallback font, as the icon font has no such
 * characters.
 */
public class FontAwesomeButton extends Button {

    public FontAwesomeButton(Context context) {
        super(context);
        // The typeface is shared with FontAwesomeText, so the font asset is loaded once for both
        // widgets.
        setTypeface(FontAwesomeText.getTypeface(context));
    }

    public FontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontAwesomeText.getTypeface(context));
    }

    public FontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(FontAwesomeText.getTypeface(context));
    }

    /**
     * Shows the icon with the given name; a name that is not a known icon is shown as it is.
     */
    public void setIcon(String iconName) {
        String glyph = f.a(iconName);
        // When no glyph comes back, the raw name is shown, so a misspelt name shows as text rather
        // than nothing.
        setText(glyph != null ? glyph : iconName);
    }
}
