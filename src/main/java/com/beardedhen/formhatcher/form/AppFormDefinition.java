/*
 * Wraps an AppBodyDefinition read from the required AppDefinition element, exposes it as the form
 * body, and forwards the tab-wizard, QR code and guidance queries to it.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AppFormDefinition extends FormDefinition {
    private static final long serialVersionUID = 1L;

    /**
     * Required by default, so a parsed definition without AppDefinition fails to load; the
     * delegating methods below dereference this field.
     */
    @Element(name = "AppDefinition")
    private AppBodyDefinition appBodyDefinition;

    @Override
    public FormBodyDefinition getFormBodyDefinition() {
        return appBodyDefinition;
    }

    @Override
    public void validateDefinition() {
        // Nothing to validate
    }

    public void initialise(Context context, FormSummaryDefinition formSummaryDefinition) {

        // Passes the summary definition on with the flag set to true; nothing else is initialised
        // here.
        super.initialiseComponents(context, formSummaryDefinition, true);
    }

    public boolean hasTabWizard() {
        return appBodyDefinition.hasTabWizard();
    }

    public String getQrCodeFormat() {
        return appBodyDefinition.getQrCodeFormat();
    }


    @Override
    public String getGuidanceNotes(String fieldName, String fieldValue) {
        return appBodyDefinition.getGuidanceNotes(fieldName, fieldValue);
    }

    public boolean hasGuidanceNotes() {
        return appBodyDefinition.hasGuidanceNotes();
    }
}
