/*
 * A form definition for PDF output that borrows the body of the app form with the same label. When
 * a PdfDefinition element is present, it swaps in the PDF body, which reuses the rows of that app
 * body. The body is built lazily on the first getFormBodyDefinition call and cached in the
 * inherited field. Report parameter lookups go to the PDF body and give null when there is none.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;

import java.io.FileNotFoundException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PdfFormDefinition extends FormDefinition
{
    private static final long serialVersionUID = 1L;

    @Element(name = "PdfDefinition", required = false)
    private PdfBodyDefinition pdfBodyDefinition;



    @Override
    public FormBodyDefinition getFormBodyDefinition()
    {
        // The body is built only once. If the lookup fails and there is no PDF body, the field
        // stays null and the lookup is tried again on the next call.
        if (this.formBodyDefinition == null) {
            try {
                // Get the body of the app form definition with the same label
                FormDefinition formDefinition = InputHoundApplication.getFormManager().getAppDefinition(getFormLabel());
                this.formBodyDefinition = formDefinition.getFormBodyDefinition();

            } catch (FileNotFoundException e) {
                // Logged rather than thrown, so the PDF form can still be used.
                Log.e("FormsOnMobile", "Failed to get App Form def for " + getFormLabel(), e);

            } catch (FormDefinitionManager.FormDefinitionException e) {
                Log.e("FormsOnMobile", "Failed to get App Form def for " + getFormLabel(), e);
            }

            // Use the PDF body, reusing the row definitions of the app form body.
            if (pdfBodyDefinition != null) {
                // The rows must be taken before the swap, since the app body can be reached only
                // through formBodyDefinition; after a failed lookup, null is passed in.
                pdfBodyDefinition.reuseRowDefinitions(formBodyDefinition);
                this.formBodyDefinition = pdfBodyDefinition;
            }



        }
        return this.formBodyDefinition;
    }

    public void initialise(Context context, FormSummaryDefinition formSummaryDefinition)
    {
        super.initialiseComponents(context, formSummaryDefinition, false);
    }

    public ReportParameters getDefaultReportParameters() {
        return pdfBodyDefinition == null ? null : pdfBodyDefinition.getDefaultReportParameters();
    }

    public ReportParameters getReportParameters(int page) {
        return pdfBodyDefinition == null ? null : pdfBodyDefinition.getReportParameters(page);
    }

    @Override
    public String getGuidanceNotes(String dataFieldName, String value)
    {
        // PDF forms have no guidance notes.
        return null;
    }

    @Override
    public void validateDefinition() {
        super.validateDefinition();
    }
}
