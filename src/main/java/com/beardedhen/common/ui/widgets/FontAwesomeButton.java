package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.beardedhen.androidbootstrap.f;
import com.formsonmobile.lite.custom.R;

/**
 * A Button drawn in the Font Awesome font. It shows an icon set with setIcon, or its text with the
 * icons named by the XML attributes leftIcon and rightIcon on either side. Plain text such as
 * digits is drawn by the system's fallback font, as the icon font has no such characters.
 */
public class FontAwesomeButton extends Button {

    public FontAwesomeButton(Context context) {
        super(context);
        initialise(null);
    }

    public FontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(attrs);
    }

    public FontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise(attrs);
    }

    private void initialise(AttributeSet attrs) {
        setTypeface(FontAwesomeText.getTypeface(getContext()));

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontAwesomeButton);
        try {
            String leftGlyph = f.a(typedArray.getString(R.styleable.FontAwesomeButton_leftIcon));
            String rightGlyph = f.a(typedArray.getString(R.styleable.FontAwesomeButton_rightIcon));

            if (leftGlyph != null || rightGlyph != null) {
                StringBuilder text = new StringBuilder();
                if (leftGlyph != null) {
                    text.append(leftGlyph).append(' ');
                }
                text.append(getText());
                if (rightGlyph != null) {
                    text.append(' ').append(rightGlyph);
                }
                setText(text.toString().trim());
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Shows the icon with the given name; a name that is not a known icon is shown as it is.
     */
    public void setIcon(String iconName) {
        String glyph = f.a(iconName);
        setText(glyph != null ? glyph : iconName);
    }
}
