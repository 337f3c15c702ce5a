/*
 * Builds the app's header logo by inflating a layout of four text views, giving them fonts from
 * the app assets and attaching a rotate animation to the lite text. When the view comes from XML,
 * applyAttributes then reads the styleable: either it writes the short logo letters, or it shows
 * the lite text depending on billing products, and it can apply one pixel text size to the three
 * main logo texts.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.formhatcher.FormhatcherStyleables;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.formsonmobile.lite.custom.R;

/**
 * Application header logo, styled to make use of the custom logo setting.
 *
 */
public class HeaderLogo extends LinearLayout {
    private TextView firstLogoText, secondLogoText, thirdLogoText, liteLogoText;

    /**
     * Constructor for when a view is instantiated programmatically
     *
     * @param context the context the view runs in
     */
    public HeaderLogo(Context context) {
        super(context);
        // Without attributes, the texts, sizes and lite text visibility stay as the layout file
        // sets them.
        initViews();
    }

    public HeaderLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initViews must run before the attributes are applied, because applyAttributes writes to
        // the fields it fills.
        applyAttributes(attrs);
    }

    public HeaderLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }


    /**
     * Initialise views
     */
    private void initViews() {
        // the layout is inflated and added as a child
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added as the only child at the end of initViews.
        View childView = layoutInflater.inflate(R.layout.header_logo, this, false);


        firstLogoText = (TextView) childView.findViewById(R.id.header_logo_first);
        secondLogoText = (TextView) childView.findViewById(R.id.header_logo_second);
        thirdLogoText = (TextView) childView.findViewById(R.id.header_logo_third);
        liteLogoText = (TextView) childView.findViewById(R.id.header_lite_logo);

        // Both fonts are read from assets each time a view is built; a missing font file makes
        // construction fail.
        Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeueLTStdBdCn.otf");
        Typeface scriptFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Mission-Script.otf");


        firstLogoText.setTypeface(boldFont);
        secondLogoText.setTypeface(scriptFont);
        thirdLogoText.setTypeface(boldFont);
        liteLogoText.setTypeface(scriptFont);

        // The cast needs the animation resource's root element to be a set.
        AnimationSet logoAnimation = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.lite_logo_rotate);
        liteLogoText.setAnimation(logoAnimation);


        addView(childView);
    }

    /**
     * Obtain styleable attributes and setting the view elements
     *
     * @param attrs the attributes to apply
     */
    private void applyAttributes(AttributeSet attrs) {
        initViews();

        Resources.Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, FormhatcherStyleables.Styleable.HeaderLogo, 0, 0);

        try {
            // Index 1 is a boolean flag that defaults to false; when set, the lite text keeps its
            // layout visibility.
            if (typedArray.getBoolean(1, false)) {
                firstLogoText.setText("f");
                secondLogoText.setText("on");
                thirdLogoText.setText("m");
            } else {
                boolean isInAppban = InAppBilling.hasProducts(getContext());
                liteLogoText.setVisibility((isInAppban) ? View.VISIBLE : View.GONE);
            }

            // Index 0 is already converted to whole pixels, so it is applied in pixel units: 20dp
            // at density 2.0 gives 40, set as 40 px and not scaled again.
            float logoTextSize = typedArray.getDimensionPixelSize(0, 0);

            // A missing or zero size keeps the layout's sizes, and the lite text is never resized.
            if (logoTextSize > 0) {
                firstLogoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, logoTextSize);
                secondLogoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, logoTextSize);
                thirdLogoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, logoTextSize);
            }


        } finally {
            // Recycling in finally hands the TypedArray back even if a setter throws.
            typedArray.recycle();
        }
    }
}
