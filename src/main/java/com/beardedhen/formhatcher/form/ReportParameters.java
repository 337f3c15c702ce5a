/*
 * Per-page layout settings for a PDF report: margins and text blocks, applied to the pages
 * selected by a page-range token. The token is read through the annotated getter and setter pair
 * and parsed into a private enum. That enum drives both page matching and sort order, so specific
 * ranges sort ahead of 'all'.
 */
package com.beardedhen.formhatcher.form;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReportParameter")
public class ReportParameters implements Serializable, Comparable<ReportParameters>
{
    private static final long serialVersionUID = 1L;
    
    private String pageRange;
    
    private PageRange parsedPageRange;

    @Attribute(required = false)
    private Integer headerMargin;

    @Attribute(required = false)
    private Integer footerMargin;

    @Attribute(required = false)
    private Integer margin;

    @ElementList(inline = true, required = false)
    private List<ReportTextBlockParameters> textBlocks;
    
    public ReportParameters(){
    }  

    
    @Override
    public int compareTo(ReportParameters another)
    {
        // Sorts ascending by enum ordinal: FIRST, ODD, EVEN, ALL.
        return another.parsedPageRange.ordinal() < this.parsedPageRange.ordinal() ? 1 : another.parsedPageRange.ordinal() > this.parsedPageRange.ordinal() ? -1 : 0;
    }

    public boolean matchesPage(int page)
    {
        // Without a page range, no page matches.
        if(this.pageRange != null)
        {
            switch(this.parsedPageRange)
            {
                case ALL:
                return true;
                
                case FIRST:
                return page == 1;
                
                case ODD:
                // Page numbers start at 1; page 3 gives 3 % 2 == 1, so ODD matches and EVEN does
                // not.
                return page % 2 == 1;
                
                case EVEN:
                return page % 2 == 0;
            }
        }

        return false;
    }

    public boolean isAll()
    {
        return this.parsedPageRange == PageRange.ALL;
    }

    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }

    private enum PageRange
    {
       FIRST("first"),
       ODD("odd"),
       EVEN("even"),
       ALL("all");
        
        private String token;
        
        PageRange(String token)
        {
            this.token = token;
        }
        
        String getToken()
        {
            return this.token;
        }
    }
    
    /**
     * Tokens are matched case-sensitively against first, odd, even and all. An unknown token is
     * logged and leaves the parsed range unchanged, while the raw text is still stored.
     */
    @Attribute
    public void setPageRange(String token)
    {
        this.pageRange = token;
        for(PageRange pageRange : PageRange.values())
        {
            if(pageRange.getToken().equals(token))
            {
                this.parsedPageRange = pageRange;
                return;
            }
        }

        Log.e("FormsOnMobile", "Invalid page range enum:" + token);
    }

    @Attribute
    public String getPageRange()
    {
        return pageRange;
    }

    public Integer getHeaderMargin()
    {
        return this.headerMargin;
    }

    public Integer getFooterMargin()
    {
        return this.footerMargin;
    }

    public Integer getMargin()
    {
        return this.margin;
    }

    public List<ReportTextBlockParameters> getTextBlocks()
    {
        return textBlocks;
    }
}
