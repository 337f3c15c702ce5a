package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.f;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.FormhatcherStyleables;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.definitions.TransformException;
import com.formsonmobile.lite.custom.R;

import java.io.FileNotFoundException;

/**
 * Large button for the home screen. Images can be used instead of text, and shown with a mask to
 * indicate unselected states. View can display warning, error or critical flags
 *
 */
public class HomeTabButton extends LinearLayout {
    /**
     * All view fields point into the inflated child layout and are set in initViews.
     */
    private TextView buttonText;
    private FontAwesomeText symbolText;
    private ViewGroup container;
    private View unselectedSymbolMask, notSelectedView, levelSummaryContainer, criticalSummary, errorSummary, warningSummary;

    /**
     * This is true only after an "fa-" icon was applied from XML. setSelected uses it to decide
     * whether the symbol mask can appear.
     */
    boolean symbolShown = false;

    /**
     * Constructor for when a view is instantiated programatically
     *
     * @param context the context the view runs in
     */
    public HomeTabButton(Context context) {
        super(context);
        initViews();
    }

    public HomeTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    public HomeTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }


    /**
     * Initialise views
     */
    private void initViews() {
        // the layout is inflated and added as a child
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the child is added at the end of initViews, after lookups and
        // colouring.
        View childView = layoutInflater.inflate(R.layout.home_tab_button, this, false);

        container = (ViewGroup) childView.findViewById(R.id.home_tab_button_container);
        buttonText = (TextView) childView.findViewById(R.id.button_text);
        symbolText = (FontAwesomeText) childView.findViewById(R.id.button_symbol);
        unselectedSymbolMask = childView.findViewById(R.id.unselected_symbol_mask);
        notSelectedView = childView.findViewById(R.id.button_not_selected);
        levelSummaryContainer = childView.findViewById(R.id.report_level_summary_container);
        criticalSummary = childView.findViewById(R.id.report_summary_critical);
        errorSummary = childView.findViewById(R.id.report_summary_error);
        warningSummary = childView.findViewById(R.id.report_summary_warning);

        // A null colour, or a failure to find or parse the customer definition, keeps the layout's
        // default backgrounds. The failure is logged and the view is still added.
        try {
            Integer colour = InputHoundApplication.getFormManager().getCustomerDefinition().getCustomerColour();

            if (colour != null) {
                // The symbol gets the same colour as the container so the icon background matches
                // the button.
                container.setBackgroundColor(colour);
                symbolText.setBackgroundColor(colour);
            }
        } catch (FileNotFoundException e) {
            Log.e("Kestrelworks", "Failed to find customer definition file", e);
        } catch (TransformException e) {
            Log.e("Kestrelworks", "Failed to parse customer definition file", e);
        }

        addView(childView);
    }

    /**
     * Obtain styleable attributes and setting the view elements e.g. text
     *
     * @param attrs the attributes to apply
     */
    private void applyAttributes(AttributeSet attrs) {
        initViews();

        Resources.Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, FormhatcherStyleables.Styleable.HomeTabButton, 0, 0);

        try {
            // Attribute index 0 is the text. If it is null or empty, both text and symbol keep
            // their layout state.
            String text = typedArray.getString(0);
            if (!TextUtils.isEmpty(text)) {
                // texts starting with "fa-" name a Font Awesome icon
                if (text.startsWith("fa-")) {
                    f.a(text);
                    symbolText.setIcon(text);
                    symbolText.setVisibility(View.VISIBLE);
                    symbolShown = true;
                    // With a symbol, the not-selected overlay uses the ghost white colour instead
                    // of its layout colour.
                    notSelectedView.setBackgroundColor(getResources().getColor(R.color.ghost_white));
                } else {
                    buttonText.setText(text);
                }
            }

            // Attribute index 2 defaults to false. When it is true the summary container is shown,
            // but the individual flags still depend on setReportLevels.
            if (typedArray.getBoolean(2, false)) {
                levelSummaryContainer.setVisibility(VISIBLE);
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Set the button text
     *
     * @param message The text to set
     */
    public void setText(String message) {
        buttonText.setText(message);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // INVISIBLE, not GONE, keeps the overlay's space in the layout, so selection changes do
        // not resize the button.
        notSelectedView.setVisibility(!selected ? View.VISIBLE : View.INVISIBLE);
        // The mask shows only for a symbol button that is not selected. Text buttons never show
        // it.
        unselectedSymbolMask.setVisibility((!symbolShown || selected) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Sets whether one or all of the report level summaries are shown
     *
     * @param reportCounts the report counts per level, or null to hide all summaries
     */
    public void setReportLevels(FormInstanceDao.ReportSummaryCounts reportCounts) {
        // A level's flag is shown only for a count above zero. Zero or negative counts hide it, as
        // does null.
        if (reportCounts != null) {
            boolean critical = reportCounts.getCriticalCount() > 0;
            criticalSummary.setVisibility(critical ? VISIBLE : View.INVISIBLE);

            boolean error = reportCounts.getErrorCount() > 0;
            errorSummary.setVisibility(error ? VISIBLE : INVISIBLE);

            boolean warning = reportCounts.getWarningCount() > 0;
            warningSummary.setVisibility(warning ? VISIBLE : INVISIBLE);
        } else {
            criticalSummary.setVisibility(View.INVISIBLE);
            errorSummary.setVisibility(View.INVISIBLE);
            warningSummary.setVisibility(View.INVISIBLE);
        }
    }
}
