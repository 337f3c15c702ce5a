/*
 * Shows a dialog listing in-app products as checkboxes so the user can request unlocking them,
 * with info pages in a web view. onAttach loads the persisted PurchaseState of each product id
 * from the resource array into purchaseStates. Toggling a checkbox marks that product REQUESTED in
 * the map, and Commit writes the REQUESTED entries to AppPreferences, notifies the listener and
 * closes. A ViewSwitcher flips to child 1 when an info button loads a page and back to child 0 on
 * OK. show() supplies the product list that onCreateDialog iterates.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.billing.inapp.util.LiteProduct;
import com.beardedhen.common.text.TextFormatter.TextSize;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.beardedhen.formhatcher.lite.PurchaseState;
import com.beardedhen.formhatcher.ui.widgets.HelpHtml;
import com.formsonmobile.lite.custom.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog requesting confirmation of an unlock of lite features
 * <p/>
 * This dialog displays a dynamic list of unlockable features
 */
public class UnlockDialog extends DialogFragment {

    private static final String messageTag = "DIALOG_MESSAGE";

    private ViewGroup unlockListContainer;
    private LayoutInflater inflater;
    private UnlockDialogListener listener;
    /**
     * Set by show() before the dialog is shown and iterated in onCreateDialog to build the rows.
     */
    private List<LiteProduct> products;
    private Button commitButton;
    private Button okButton;
    private WebView infoWebView;
    private FontAwesomeText upsellInfoButton;
    private ViewSwitcher viewSwitcher;
    /**
     * A map of product ID to {@link PurchaseState}
     */
    private Map<String, PurchaseState> purchaseStates = new HashMap<>();

    public static void show(FragmentActivity fm, List<LiteProduct> purchaseInfoList) {

        UnlockDialog dialog = new UnlockDialog();
        dialog.setProducts(purchaseInfoList);
        dialog.show(fm.getSupportFragmentManager(), messageTag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof UnlockDialogListener) {
            listener = (UnlockDialogListener) activity;
        }

        // Seeds the map with one persisted state per id in the in_app_product_ids array; other ids
        // appear only when a checkbox adds them.
        Resources r = getResources();
        String[] productIds = r.getStringArray(R.array.in_app_product_ids);

        for (String productId : productIds) {

            PurchaseState persistedState = AppPreferences.getPurchaseState(activity, productId);
            purchaseStates.put(productId, persistedState);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.fom_lite_unlock_dialog);

        final Context context = dialog.getContext();

        viewSwitcher = (ViewSwitcher) dialog.findViewById(R.id.lite_unloc_switcher);

        infoWebView = (WebView) dialog.findViewById(R.id.info_text);
        // Links inside the info pages go through the client built by HelpHtml instead of the
        // WebView default.
        infoWebView.setWebViewClient(HelpHtml.createLinkClient(getActivity()));

        okButton = (Button) dialog.findViewById(R.id.ok_button);

        unlockListContainer = (ViewGroup) dialog.findViewById(R.id.unlock_list_container);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are added in list order, but addProductRow can skip a product, so there may be
        // fewer rows than products.
        for (LiteProduct product : products) {
            addProductRow(product);
        }

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        commitButton = (Button) dialog.findViewById(R.id.commit_button);
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Without a listener nothing is persisted, yet the dialog is still dismissed
                // below.
                if (listener != null) {

                    int i = 0;
                    for (String productId : purchaseStates.keySet()) {

                        PurchaseState updatedState = purchaseStates.get(productId);

                        // Only persist the requested state - do not wipe others at his point
                        if (updatedState == PurchaseState.REQUESTED) {
                            // Entries in other states, such as PURCHASED ones loaded in onAttach,
                            // are left as already stored.
                            AppPreferences.setPurchaseState(context, productId, updatedState);
                        }

                        i++;
                    }

                    listener.onUnlockRequested();
                }

                dismiss();
            }
        });

        // OK leaves the info page and shows child 0 again.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                viewSwitcher.setDisplayedChild(0);
            }
        });

        upsellInfoButton = (FontAwesomeText) dialog.findViewById(R.id.upsell_info_button);
        upsellInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                viewSwitcher.setDisplayedChild(1);

                // Builds the upsell page: the feature strings become an HTML list in the
                // enterprise colour, are inserted into the upsell text, wrapped in a page styled
                // with white and black, then sized to standard text.
                Resources res = getResources();
                int enterpriseColor = res.getColor(R.color.input_hound_blue);
                String[] subscriptionFeatures = res.getStringArray(R.array.subscription_upsell_to_enterprise_features);
                String featureList = HelpHtml.formatHelpList(subscriptionFeatures, TextSize.LARGE, enterpriseColor);
                String subscriptionInfo = context.getString(R.string.subscription_upsell_to_enterprise_text, featureList);
                String styledHtml = HelpHtml.buildStyledHelpPage(getActivity(), subscriptionInfo, Color.WHITE, Color.BLACK);
                String formattedHtml = HelpHtml.formatHelpWithStyle(styledHtml, TextSize.STANDARD);
                // The help asset folder is the base URL, so relative references in the page
                // resolve against bundled assets.
                infoWebView.loadDataWithBaseURL("file:///android_asset/help/", formattedHtml, "text/html", "utf-8", null);
            }
        });

        return dialog;
    }

    private void setProducts(List<LiteProduct> products) {
        this.products = products;
    }

    /**
     * Builds one checkbox row per product, reading its stored state from AppPreferences rather
     * than from purchaseStates. NOT_ON_GOOGLE_PLAY products get no row, and PURCHASED ones appear
     * checked and disabled. setChecked runs before the listener is attached, so showing a
     * purchased product as checked does not mark it requested.
     */
    private void addProductRow(final LiteProduct product) {

        final Context context = getActivity();

        PurchaseState purchaseState = AppPreferences.getPurchaseState(context, product.getProductId());

        if (purchaseState == PurchaseState.NOT_ON_GOOGLE_PLAY) {
            return;
        }

        ViewGroup inputRow = (ViewGroup) inflater.inflate(R.layout.fom_lite_unlock_info_row, unlockListContainer, false);

        CheckBox checkbox = (CheckBox) inputRow.findViewById(R.id.checkbox);
        checkbox.setTag(product);
        checkbox.setChecked(purchaseState == PurchaseState.PURCHASED);
        checkbox.setEnabled(purchaseState != PurchaseState.PURCHASED);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {

                LiteProduct product = (LiteProduct) button.getTag();
                // mark as requested - the commit button persists requested states
                purchaseStates.put(product.getProductId(), PurchaseState.REQUESTED);

                // default state
                commitButton.setEnabled(false);

                // Commit is re-enabled by the first resource-listed id that is not persisted as
                // PURCHASED and whose package-prefixed key maps to REQUESTED in purchaseStates; if
                // none matches, it stays disabled.
                for (String productId : getResources().getStringArray(R.array.in_app_product_ids)) {

                    PurchaseState persistedState = AppPreferences.getPurchaseState(getActivity(), productId);
                    String idWithPrefix = getActivity().getApplicationContext().getPackageName() + productId;

                    boolean requested = (persistedState != PurchaseState.PURCHASED && purchaseStates.get(idWithPrefix) == PurchaseState.REQUESTED);

                    if (requested) {
                        commitButton.setEnabled(true);
                        break;
                    }
                }
            }
        });

        // keep only the text before the first opening bracket
        String label = product.getTitle().split("[(]")[0].trim();

        TextView labelView = (TextView) inputRow.findViewById(R.id.option_label);
        labelView.setText(label);


        FontAwesomeText infoButton = (FontAwesomeText) inputRow.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Shows the info page with the product's purchase message, styled like the upsell
                // page but formatted with formatHelpText and a white text colour.
                viewSwitcher.setDisplayedChild(1);

                String helpMessage = InAppBilling.getPurchaseMessage(context, product);
                String styledHtml = HelpHtml.buildStyledHelpPage(getActivity(), helpMessage, Color.WHITE, Color.BLACK);
                String result = HelpHtml.formatHelpText(styledHtml, TextSize.STANDARD, Color.WHITE);
                infoWebView.loadDataWithBaseURL("file:///android_asset/help/", result, "text/html", "utf-8", null);
            }
        });

        unlockListContainer.addView(inputRow);
    }

    /**
     * Pass unlock events back to parent
     */
    public interface UnlockDialogListener {
        /**
         * Called from Commit after the REQUESTED states have been written, so the listener can
         * read them from AppPreferences.
         */
        public void onUnlockRequested();
    }
}
