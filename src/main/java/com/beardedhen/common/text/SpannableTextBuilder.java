/*
 * Builds styled text piece by piece: each append joins new text onto the accumulated CharSequence
 * with TextUtils.concat, which keeps spans from earlier pieces. Styled pieces get a
 * TextAppearanceSpan from a style resource over their whole length, and resource variants resolve
 * strings through the stored Context.
 */
package com.beardedhen.common.text;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

public class SpannableTextBuilder {

    /**
     * Starts empty, so getText before any append returns "".
     */
    private CharSequence text = "";
    private Context context;

    public SpannableTextBuilder(Context context) {
        this.context = context;
    }

    public void appendStyled(String text, int styleRes) {
        SpannableString coloured = new SpannableString(text);
        // The span covers the whole piece, from 0 to its length, and exclusive ends keep it from
        // spreading onto text appended later.
        coloured.setSpan(new TextAppearanceSpan(context, styleRes), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.text = TextUtils.concat(this.text, coloured);
    }

    public void appendStyledResource(int stringRes, int styleRes) {
        appendStyled(context.getString(stringRes), styleRes);
    }

    public void append(String text) {
        this.text = TextUtils.concat(this.text, text);
    }

    public void appendResource(int stringRes) {
        this.text = TextUtils.concat(this.text, context.getString(stringRes));
    }

    public CharSequence getText() {
        return text;
    }
}
