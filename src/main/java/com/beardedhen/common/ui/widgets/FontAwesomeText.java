package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.f;
import com.formsonmobile.lite.custom.R;

/**
 * A TextView that shows one Font Awesome icon, named like "fa-user", in the Font Awesome font. The
 * icon comes from the XML attribute fa_icon or from setIcon. Characters the font lacks, such as
 * digits, are drawn by the system's fallback font.
 */
public class FontAwesomeText extends TextView {

    private static final String FONT_PATH = "fonts/fontawesome-webfont.ttf";
    private static Typeface typeface;

    public FontAwesomeText(Context context) {
        super(context);
        initialise(null);
    }

    public FontAwesomeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(attrs);
    }

    public FontAwesomeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise(attrs);
    }

    private void initialise(AttributeSet attrs) {
        setTypeface(getTypeface(getContext()));

        // With null attrs, from the one-argument constructor, fa_icon reads as null and no icon is
        // set.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontAwesomeText);
        try {
            String icon = typedArray.getString(R.styleable.FontAwesomeText_fa_icon);
            if (icon != null) {
                setIcon(icon);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even when setIcon throws.
            typedArray.recycle();
        }
    }

    /**
     * The Font Awesome typeface, loaded from the assets once and shared by every icon view.
     */
    static synchronized Typeface getTypeface(Context context) {
        // Because the method is synchronized, concurrent first calls create one typeface. The
        // cached typeface outlives the context passed in.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        }
        return typeface;
    }

    /**
     * Shows the icon with the given name; a name that is not a known icon is shown as it is.
     */
    public void setIcon(String iconName) {
        String glyph = f.a(iconName);
        // When no glyph comes back, the raw name is shown as text.
        setText(glyph != null ? glyph : iconName);
    }

    /**
     * The callers pass sizes in pixels, read with Resources.getDimension, so the size is applied as
     * pixels rather than scaled again as sp.
     */
    @Override
    public void setTextSize(float size) {
        // E.g. 16sp read with getDimension at scaled density 2.0 is 32 px. The inherited sp
        // handling would scale it again to 64 px.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
