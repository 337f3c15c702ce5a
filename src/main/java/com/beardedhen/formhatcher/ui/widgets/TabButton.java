/*
 * Tab header that inflates its background layout once, then shows a label, an error marker and up
 * to three report-level markers. setReportLevels tests a bit mask against each ReportLevel's mask,
 * while setEnabled shows or hides the whole marker group.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.formsonmobile.lite.custom.R;

public class TabButton extends LinearLayout {

    private TextView errorIcon;
    private ViewGroup reportLevelIcons;
    private View criticalSummary, errorSummary, warningSummary;

    public TabButton(Context context) {
        super(context);
        initViews();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // The markers are found once and cached; the label and divider are looked up by id on
        // every call instead.
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View bg = li.inflate(R.layout.tab_bg, this, false);
        errorIcon = (TextView) bg.findViewById(R.id.errorIcon);
        reportLevelIcons = (ViewGroup) bg.findViewById(R.id.tabReportLevelIcons);

        criticalSummary = bg.findViewById(R.id.tab_summary_critical);
        errorSummary = bg.findViewById(R.id.tab_summary_error);
        warningSummary = bg.findViewById(R.id.tab_summary_warning);

        addView(bg);
    }

    public void setText(String text) {
        TextView tabLabel = (TextView) findViewById(R.id.tabText);
        tabLabel.setText(text);
    }

    public void hideDivider() {
        findViewById(R.id.tabDivider).setVisibility(View.GONE);
    }

    public void setError(boolean error) {
        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        errorIcon.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
        // A non-null error text makes the TextView show its error indicator, and null removes it.
        errorIcon.setError(error ? "blah" : null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling hides the whole group, whatever visibility setReportLevels gave each marker
        // inside it.
        reportLevelIcons.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setReportLevels(int mask) {
        // Each marker tests its own level's bits on its own, so any mix can show, and a mask of 0
        // hides all three.
        boolean isCritical = (ReportLevel.CRITICAL.getLevelMask() & mask) != 0;
        criticalSummary.setVisibility(isCritical ? View.VISIBLE : View.INVISIBLE);

        boolean isError = (ReportLevel.ERROR.getLevelMask() & mask) != 0;
        errorSummary.setVisibility(isError ? View.VISIBLE : View.INVISIBLE);

        boolean isWarning = (ReportLevel.WARNING.getLevelMask() & mask) != 0;
        warningSummary.setVisibility(isWarning ? View.VISIBLE : View.INVISIBLE);
    }
}
