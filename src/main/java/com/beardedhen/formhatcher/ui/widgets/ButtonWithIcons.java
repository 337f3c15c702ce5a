package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beardedhen.formhatcher.FormhatcherStyleables;
import com.formsonmobile.lite.custom.R;

/**
 * Standard button with an optional Font with text to be shown before or after the standard button text
 *
 */
public class ButtonWithIcons extends RelativeLayout {
    /**
     * The three TextViews belong to the inflated child layout and are non-null only once initViews
     * has run.
     */
    private TextView buttonText, leftIcon, rightIcon;

    /**
     * Constructor for when a view is instantiated programmatically
     *
     * @param context the context the view runs in
     */
    public ButtonWithIcons(Context context) {
        super(context);
        initViews();
    }

    /**
     * XML constructors inflate through applyAttributes, which calls initViews before reading
     * attributes, so the fields exist when the attributes are applied.
     */
    public ButtonWithIcons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    public ButtonWithIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }


    /**
     * Initialise views
     */
    private void initViews() {
        // the layout is inflated and added as a child
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the view is added explicitly at the end of initViews, after
        // its children have been looked up.
        View childView = layoutInflater.inflate(R.layout.button_with_icons, this, false);

        buttonText = (TextView) childView.findViewById(R.id.button_text);
        leftIcon = (TextView) childView.findViewById(R.id.left_icon);
        rightIcon = (TextView) childView.findViewById(R.id.right_icon);

        // The icon views are hidden here only when the inflated layout already gives them text.
        if (!TextUtils.isEmpty(leftIcon.getText())) {
            leftIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(rightIcon.getText())) {
            rightIcon.setVisibility(View.GONE);
        }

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
        // The TypedArray is recycled in the finally block even if a setText call throws.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, FormhatcherStyleables.Styleable.ButtonWithIcons, 0, 0);

        try {
            // getString returns null for an attribute that is not set, which leaves that TextView
            // empty.
            buttonText.setText(typedArray.getString(0));
            leftIcon.setText(typedArray.getString(1));
            rightIcon.setText(typedArray.getString(3));
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Set the left icon
     *
     * @param iconResourceId String resource ID of the icon.
     */
    public void setLeftIcon(int iconResourceId) {
        // Visibility is forced on because setText and hideIcons may have hidden the icon earlier.
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setText(getContext().getResources().getString(iconResourceId));
    }

    /**
     * Set the right icon
     *
     * @param iconResourceId String resource ID of the icon
     */
    public void setRightIcon(int iconResourceId) {
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setText(getContext().getResources().getString(iconResourceId));
    }

    /**
     * Set the button text
     *
     * @param messageResId String resource ID of the text to set
     */
    public void setText(int messageResId) {
        buttonText.setText(getContext().getResources().getString(messageResId));
        // Both icons are hidden, so calling setText after setLeftIcon or setRightIcon removes the
        // icon. Set the icon afterwards to keep it.
        hideIcons();
    }

    /**
     * Set the button text
     *
     * @param message The text to set
     */
    public void setText(String message) {
        buttonText.setText(message);
        hideIcons();
    }

    /**
     * Set text and left icon
     *
     * @param messageResId String resource ID of the text to set
     * @param iconResId      String resource ID of the icon
     */
    public void setTextAndLeftIcon(int messageResId, int iconResId) {
        // Hiding both icons first leaves only the left icon visible once this method returns.
        hideIcons();
        buttonText.setText(getContext().getResources().getString(messageResId));
        leftIcon.setText(getContext().getResources().getString(iconResId));
        leftIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Set text and right icon
     *
     * @param messageResId String resource ID of the text to set
     * @param iconResId      String resource ID of the icon
     */
    public void setTextAndRightIcon(int messageResId, int iconResId) {
        // Hiding both icons first leaves only the right icon visible once this method returns.
        hideIcons();
        buttonText.setText(getContext().getResources().getString(messageResId));
        rightIcon.setText(getContext().getResources().getString(iconResId));
        rightIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Hide both the left and right icon
     */
    private void hideIcons() {
        leftIcon.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
    }
}
