/*
 * Measures a SlidingDrawer to fit its handle and content rather than the whole space it is
 * offered. The constructors read the android orientation and topOffset attributes. onMeasure then
 * stacks topOffset, the handle and the content along the sliding axis, and takes the larger of
 * handle and content across that axis.
 */
package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that sizes itself to its handle and content, honouring orientation and topOffset.
 */
public class OrientedSlidingDrawer extends SlidingDrawer {

    /**
     * Pixels reserved before the handle along the sliding axis, truncated from the dimension
     * value.
     */
    private int topOffset;
    private boolean vertical;

    public OrientedSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Orientation is read as a raw int and topOffset as a dimension from the android namespace attributes.
        int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL);
        topOffset = readTopOffset(context, attrs, defStyle);
        // Any orientation other than vertical is treated as horizontal.
        vertical = orientation == ORIENTATION_VERTICAL;
    }

    public OrientedSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL);
        topOffset = readTopOffset(context, attrs, 0);
        vertical = orientation == ORIENTATION_VERTICAL;
    }

    private static int readTopOffset(Context context, AttributeSet attrs, int defStyle) {
        // Resolves topOffset through the styled-attribute chain with defStyle and defaults to 0
        // when it is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.topOffset}, defStyle, 0);
        int offset = (int) a.getDimension(0, 0.0f);
        a.recycle();
        return offset;
    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both specs must carry a size, because the content is measured against the room left
        // after the handle and offset.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View handle = getHandle();
        final View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        int height, width;

        if (vertical) {
            // The content gets the remaining height in the parent's mode; for example, 500 px
            // minus a 60 px handle and a 40 px offset leaves 400.
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpecSize - handle.getMeasuredHeight() - topOffset, heightSpecMode));
            height = topOffset + handle.getMeasuredHeight() + content.getMeasuredHeight();
            width = content.getMeasuredWidth();
            if (handle.getMeasuredWidth() > width) {
                width = handle.getMeasuredWidth();
            }
        } else {
            // The horizontal case mirrors the vertical one: offset and handle come out of the
            // width, and the height is the taller of content and handle.
            content.measure(MeasureSpec.makeMeasureSpec(widthSpecSize - handle.getMeasuredWidth() - topOffset, widthSpecMode), heightMeasureSpec);
            height = content.getMeasuredHeight();
            width = topOffset + handle.getMeasuredWidth() + content.getMeasuredWidth();
            if (handle.getMeasuredHeight() > height) {
                height = handle.getMeasuredHeight();
            }
        }


        setMeasuredDimension(width, height);

    }

}
