/*
 * Shows a rating component as a RatingBar with an optional caption naming the chosen star.
 * bindValueFields parses the stored value and applies the component's star count, step size and
 * read-only flag. When whole-star steps are used with an option list, it looks up the option whose
 * value matches the star count and shows that option's label in starText. The rating is read back
 * as a string for saving and checked against zero for the mandatory test.
 */
package com.beardedhen.formhatcher.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.RatingBar;
import com.formsonmobile.lite.custom.R;

import java.util.List;

public class RatingBarView extends FormComponentView<RatingBar> {

    /**
     * Tolerance for float comparisons: a step size within it of 1 counts as whole stars, and a
     * rating below it counts as no rating.
     */
    private static final float EPSILON = 0.00001f;

    private android.widget.RatingBar ratingBar;

    private TextView starText;

    /**
     * Loaded only for whole-star steps with an option list; null otherwise, which turns the star
     * caption off.
     */
    private List<OptionListItem> options;

    public RatingBarView(android.support.v4.app.FragmentActivity activity,
                         RatingBar component,
                         FormInstance instance,
                         ValueChangeListener valueChangeListener,
                         ValidationListener validationListener) {
        super(activity, component, instance, valueChangeListener, validationListener);
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {

        super.bindValueFields(enabled, valueFields);

        ratingBar = (android.widget.RatingBar) findViewById(R.id.rating_bar);
        starText = (TextView) findViewById(R.id.star_text);

        String value = valueFields.get(0).getFieldValue();

        Float ratingValue = 0f;

        // Empty or null values leave the rating at 0; others are parsed as a float, such as "3.0".
        if (!TextUtils.isEmpty(value)) {
            ratingValue = Float.valueOf(value);
        }

        if (ratingValue == null) {
            ratingValue = 0f;
        }

        ratingBar.setRating(ratingValue);

        // bind the label to the text view
        if (component.getLabel(getContext()) == null) {
            // With no label, the component style is not applied either.
            label.setVisibility(View.GONE);
        } else {
            label.setText(component.getLabel(getContext()));

            // apply component style excluding that of the title
            ViewGroup valueTextGroup = (ViewGroup) findViewById(R.id.field_container);
            applyComponentStyle(this, null, valueTextGroup, component);
        }

        if (component.getNumStars() != null) {
            ratingBar.setNumStars(component.getNumStars());
            // Max matches the star count so each star is one unit.
            ratingBar.setMax(component.getNumStars());
        }

        if (component.getStepSize() != null) {
            ratingBar.setStepSize(component.getStepSize());
        }

        if (component.getReadOnly() != null) {
            ratingBar.setIsIndicator(component.getReadOnly());
        }

        // Checked after the step size is applied, so a component step of 0.5 turns the option
        // captions off.
        if (component.getOptionListName() != null
                && Math.abs(ratingBar.getStepSize() - 1) < EPSILON) {
            options = component.getOptions(activity);
        }

        if (options != null) {
            // The rating is truncated to a whole number, e.g. 3.0 looks up the option with value
            // "3".
            showStarLabel(String.valueOf((int) ratingValue.floatValue()));
            ratingBar.setOnRatingBarChangeListener(new android.widget.RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(android.widget.RatingBar ratingBar, float rating, boolean fromUser) {

                    // change the label here
                    if (fromUser) {
                        String rateValue = String.valueOf((int) rating);
                        showStarLabel(rateValue);
                    }
                }
            });
        }
    }

    private void showStarLabel(String value) {

        for (OptionListItem item : options) {

            // The first matching option wins; with no match the caption turns invisible but keeps
            // its space.
            if (item.getValue().equals(value)) {
                String label = getResources().getString(R.string.rating_text, item.getLabel());
                starText.setVisibility(View.VISIBLE);
                starText.setText(label);
                return;
            }
        }
        starText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rating_bar;
    }

    @Override
    public void setEditable(boolean enabled) {

    }

    @Override
    public void releaseResources() {

    }

    @Override
    public String getStatusText(boolean isNewForm) {

        float rating = ratingBar.getRating();
        // A zero rating fails the mandatory check.
        return component.isRequired(isNewForm) && rating < EPSILON ? getMandatoryFieldError() : null;
    }

    @Override
    public void setError(String msg) {

        // The message replaces the star caption text and forces it visible.
        starText.setError(msg);
        starText.setText(msg);
        starText.setVisibility(View.VISIBLE);
    }

    @Override
    public String getDisplayedDbValue() {
        // Saved as a float string, e.g. 3 stars gives "3.0", which bindValueFields parses back.
        return String.valueOf(ratingBar.getRating());
    }
}
