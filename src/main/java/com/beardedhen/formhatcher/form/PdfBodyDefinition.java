/*
 * A form body for PDF output that adds optional per-page report parameters, chosen either as the
 * 'all' default or by page number.
 */
package com.beardedhen.formhatcher.form;

import android.content.Context;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PdfBodyDefinition extends FormBodyDefinition
{
    private static final long serialVersionUID = 1L;

    /** Optional */
    @ElementList(name = "ReportParametersList", entry = "ReportParameters", required = false)
    private List<ReportParameters> reportParametersList;
    
    public PdfBodyDefinition() 
    {
    } 
    
    /**
     * Returns the first entry whose page range is 'all', or null when there is none or no list.
     */
    public ReportParameters getDefaultReportParameters() {
    	if (reportParametersList != null) {
    		for (ReportParameters rpd : reportParametersList) {
    			if (rpd.isAll()) {
    				return rpd;
    			}
    		}
    	}
    	return null;
    }

    public ReportParameters getReportParameters(int page) {
    	if (reportParametersList != null)
    	{
    		// Sorting in place by page-range order (first, odd, even, all) makes the specific
    		// ranges win over 'all'; for example, page 1 with both a first and an all entry
    		// returns the first entry.
    		Collections.sort(reportParametersList);
    		for (ReportParameters rpd : reportParametersList) {
    			if (rpd.matchesPage(page)) {
    				return rpd;
    			}
    		}
    	}
    	return null;
    }

    /**
     * No validation is performed for PDF body definitions.
     */
    @Override
    public void validateDefinition()
    {
    }

    public void initialise(Context context, FormSummaryDefinition formSummaryDefinition)
    {
        super.initialiseComponents(context, formDefinition, false);
    }
}
