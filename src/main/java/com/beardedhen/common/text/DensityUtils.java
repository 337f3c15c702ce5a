package com.beardedhen.common.text;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Conversions between density-independent and screen pixels, and layout helpers that depend on
 * the screen.
 */
public class DensityUtils {

    /**
     * Converts dp to whole pixels for this screen, e.g. 8 dp at density 2.0 gives 16 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is rounded to the nearest pixel, e.g. 1 dp at density 1.5 gives 1.5, rounded
        // to 2 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Scrolls back to the top, e.g. after the scroll view's content was replaced.
     */
    public static void resetScrollPosition(ScrollView scrollView) {
        scrollView.scrollTo(0, 0);
    }

    /**
     * Sizes the text of every TextView under root by the screen density alone, leaving out the
     * user's font scale, so that the fixed-size screens keep their text and icons inside the
     * space the layout gives them. With the default font scale nothing changes.
     */
    public static void adjustForDensity(View root) {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        // scaledDensity is density times the user's font scale, so they are equal at scale 1.0 and
        // the ratio would be 1.
        if (metrics.scaledDensity == metrics.density) {
            return;
        }

        // E.g. density 2.0 at font scale 1.3 gives scaledDensity 2.6 and a ratio of about 0.77. A
        // 26 px text becomes 20 px, the size at scale 1.0.
        float ratio = metrics.density / metrics.scaledDensity;

        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            // This scales the current size, so running twice over the same tree shrinks the text
            // again. Buttons and EditTexts are TextViews and are resized too.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * ratio);
        }
        else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                adjustForDensity(group.getChildAt(i));
            }
        }
    }

    /**
     * Adjusts the activity's content view; call it after setContentView.
     */
    public static void configure(Activity activity) {
        // Before setContentView this frame has no children and nothing changes.
        adjustForDensity(activity.findViewById(android.R.id.content));
    }

    public static void apply(Activity activity) {
        configure(activity);
    }
}
