package com.beardedhen.formhatcher.ui;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beardedhen.common.text.DensityUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.settings.PreferenceStore;
import com.formsonmobile.lite.custom.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Toolbar of the edit screens: a row of icon buttons placed below the activity's own layout, one
 * for each action the options allow. A tap is passed on to the listener.
 */
public class ToolbarController {

    private static final int barColour = 0xFF333333;
    private static final int iconColour = Color.WHITE;
    private static final int iconOffColour = 0xFF888888;

    private final Map<ToolbarAction, View> actionViews = new EnumMap<ToolbarAction, View>(ToolbarAction.class);
    private FragmentActivity activity;
    private ToolbarListener listener;
    private LinearLayout bar;
    private boolean guidanceShown = true;

    /**
     * Builds the buttons and moves the activity's layout (the first child of owner, the content
     * frame) into a column above the bar. The bar stays hidden until setVisible(true).
     */
    public void attach(FragmentActivity activity, View owner, ToolbarListener listener, ToolbarOptions options) {
        this.activity = activity;
        this.listener = listener;

        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(barColour);
        bar.setVisibility(View.GONE);

        // Saving has no button here: the edit layouts carry their own save buttons.
        addButton(options.showSend, ToolbarAction.SEND, "fa-share-square-o");
        addButton(options.showPrint, null, "fa-print");
        addButton(options.showDelete, ToolbarAction.DELETE, "fa-trash-o");
        addButton(options.showGuidance, ToolbarAction.GUIDANCE, "fa-info-circle");
        addButton(options.showQrScan, ToolbarAction.QR_SCAN, "fa-qrcode");
        addButton(options.showPdfPreview, ToolbarAction.PDF_PREVIEW, "fa-file-pdf-o");

        ViewGroup content = (ViewGroup) owner;
        View layout = content.getChildAt(0);
        content.removeView(layout);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A null action is the print button, which only the options can show or hide.
     */
    private void addButton(boolean show, final ToolbarAction action, String icon) {
        if (!show) {
            return;
        }

        int padding = DensityUtils.dpToPx(activity, 12);
        FontAwesomeText button = new FontAwesomeText(activity);
        button.setIcon(icon);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        button.setTextColor(iconColour);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, padding, 0, padding);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(action);
            }
        });

        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (action != null) {
            actionViews.put(action, button);
        }
    }

    private void onButtonClicked(ToolbarAction action) {
        if (action == null) {
            listener.onPrintRequested();
            return;
        }

        switch (action) {
            case SEND:
                listener.onExportRequested();
                break;
            case DELETE:
                listener.onDeleteRequested();
                break;
            case GUIDANCE:
                // toggleEditMode stores the new state and hands it back through applyPreferences.
                listener.toggleEditMode();
                if (!guidanceShown) {
                    listener.onGuidanceDismissed();
                }
                break;
            case QR_SCAN:
                listener.onQrScanRequested();
                break;
            case PDF_PREVIEW:
                listener.onPdfPreviewRequested();
                break;
        }
    }

    public void setVisible(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Has no effect on an action the options left out.
     */
    public void setActionVisible(ToolbarAction action, boolean visible) {
        View view = actionViews.get(action);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setActionEnabled(ToolbarAction action, boolean enabled) {
        View view = actionViews.get(action);
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * The guidance button is lit while guidance notes are shown (the show-notifications
     * preference).
     */
    public void applyPreferences(PreferenceStore preferences) {
        guidanceShown = preferences.isShowNotifications();
        FontAwesomeText guidance = (FontAwesomeText) actionViews.get(ToolbarAction.GUIDANCE);
        if (guidance != null) {
            guidance.setTextColor(guidanceShown ? iconColour : iconOffColour);
        }
    }

    /**
     * Which buttons attach() builds. Every button is shown unless its flag is cleared.
     */
    public static class ToolbarOptions {
        public boolean showSave = true;
        public boolean showSend = true;
        public boolean showPrint = true;
        public boolean showDelete = true;
        public boolean showGuidance = true;
        public boolean showQrScan = true;
        public boolean showPdfPreview = true;
    }

    public enum ToolbarAction {
        DELETE,
        SEND,
        GUIDANCE,
        QR_SCAN,
        PDF_PREVIEW
    }

    public interface ToolbarListener {
        void onExportRequested();

        void onPrintRequested();

        void onDeleteRequested();

        void onGuidanceDismissed();

        void onPdfPreviewRequested();

        void toggleEditMode();

        void onQrScanRequested();

        void onQrScanCancelled();
    }
}
