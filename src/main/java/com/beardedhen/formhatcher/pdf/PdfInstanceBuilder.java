/*
 * Lays out a form instance as PDF tables by driving a renderer through BaseInstanceBuilder's
 * hooks. Each visible row gets its column widths through writeSpacing, then its components through
 * writeComponent, and writeRow then closes it. A table-format row container writes a header row
 * and switches renderPhase to CELL until postBuildRowContainer sets it back to FIELD. Summary
 * columns become two-cell label rows. build calls writeInstance, the walk, begin, writeHeader with
 * the shared attachments list, and end, in that order.
 */
package com.beardedhen.formhatcher.pdf;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportColumn;
import com.beardedhen.formhatcher.export.ExportVisitor;
import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.export.InstanceBuilder;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.attributes.VisibilityRule;
import com.beardedhen.formhatcher.form.builder.BaseInstanceBuilder;
import com.beardedhen.formhatcher.form.component.ColumnDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.RowComponent;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.RowDefinition.ListLayoutFormat;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a PDF document by turning the hierarchy of form components contained in a form into PDF
 * format.
 */
public class PdfInstanceBuilder extends BaseInstanceBuilder implements InstanceBuilder {
    /**
     * Weight used for any component with no layout weight of its own.
     */
    private static int   defaultLayoutWeight = 8;
    /**
     * Weight of the gap column placed between components in the FIELD phase.
     */
    private static int   spacerWeight        = 1;

    private ExportVisitor renderer;
    /**
     * Phase passed with every component and row: CELL inside a table-format container, FIELD
     * otherwise.
     */
    private CellType            renderPhase;
     /**
      * One list shared by every renderer call during the walk, then handed to writeHeader once the
      * walk is done.
      */
     private List<ExportColumn> attachments;
     private Map<String, String>               fieldValues;


    public PdfInstanceBuilder(Context context, ExportVisitor oRenderer) {
        super(context);
        renderPhase = CellType.FIELD;
        renderer = oRenderer;
        attachments = new ArrayList<ExportColumn>();
    	            
    }

    @Override
    protected void preBuildForm() {
       // nothing to do
    }

    @Override
    protected void postBuildForm() {
        // nothing to do
    }

    @Override
    protected void preBuildRowContainer() {

 	}

    @Override
    protected void postBuildRowContainer(RowDefinition row) {
        // Resets the phase after each container so table cell layout does not carry over to later
        // rows.
        renderPhase = CellType.FIELD;

     	}
    @Override
    protected void buildRowContainer(FormTab tab, RowDefinition row) {
		// write the header for a row container table 
    	
		if (row.getLayoutFormat() == ListLayoutFormat.table) {
			RowDefinition oTableHeader = row.getRows().get(0);
			renderTableRowWidths(oTableHeader);
			int i = 0;
	        for (RowComponent oComp : oTableHeader.getComponents()) {
	            try {
	                 // The position i only advances after a successful write. A header cell that
	                 // fails, including one that is not a FormComponent, is logged, and its
	                 // position is reused by the next cell.
	                 renderer.writeComponent((FormComponent) oComp, null, i, fieldValues, attachments, CellType.HEADER);
	                 i++;
	            } catch (Exception e) {
	                Log.e("FormsOnMobile", "Error rendering PDF table header", e);
	            }
	        }
    		try {
                renderer.writeRow(oTableHeader, CellType.HEADER);
			} catch (DocumentException e) {
	            Log.e("FormsOnMobile", "Error on finishing PDF header row", e);

			}
			// The following rows of the table are rendered as cells
			renderPhase = CellType.CELL;
		}
	}


	@Override
	protected void preBuildColumnContainer() {
        // nothing to do
	}

	@Override
	protected void postBuildColumnContainer() {
        // nothing to do
	}

	@Override
	protected void addFormRow(FormTab oTab, RowDefinition oRow, long tabNum, boolean insertNew) {
        buildRows(oTab, oRow.getRows(), tabNum);
	}

    @Override
	protected void buildSummaryColumnRow(ColumnDefinition oColumnDef, int layoutWidthsTally,
			int layoutWeightsTally) {
		
    	float [] defaultLayoutWidthVals;
    	defaultLayoutWidthVals = new float [2];
    	// Two columns: the remaining width and the weight tally. For example, a width tally of 20
    	// and a weight tally of 8 give [12, 8].
    	defaultLayoutWidthVals[0]=  layoutWidthsTally - layoutWeightsTally;
    	defaultLayoutWidthVals[1]=  layoutWeightsTally;
      		
		// Only labels are expected in a summary column
        for (RowComponent component : oColumnDef.getComponents()) {
          if (component instanceof Label) {
             Label summaryLabel = (Label)component;
             summaryLabel.setTableSummaryCell(true);
             // Output the label as a summary label and as a cell
             	try {
             		// Each label writes widths for a two-cell row. The same label is then written
             		// as SUMMARY_LABEL at position 0 and as CELL at position 1, and writeRow with
             		// a null row closes it.
             		renderer.writeSpacing(defaultLayoutWidthVals, 2, null, true);
                    renderer.writeComponent(summaryLabel, null, 0, fieldValues, attachments, CellType.SUMMARY_LABEL);
                    renderer.writeComponent(summaryLabel, null, 1, fieldValues, attachments, CellType.CELL);
                    renderer.writeRow(null, CellType.SUMMARY_LABEL);
                } catch (Exception e) {
                    Log.e("FormsOnMobile", "Error rendering PDF table header", e);
                }
          }
          else
          {
              Log.e("FormsOnMobile", "Non label component in column");

          }
    }
	}

	@Override
	protected boolean preBuildComponents(RowDefinition row, Long oRepeatIndex) {

   		boolean add = false;
        if (!row.getHideAfterCreation()) {
            add = true;
            VisibilityRule rule = row.getHideRule();
            if (rule != null && rule.isRuleMatched(getContext(), formInstance.getFormFieldList(), oRepeatIndex)) {
                add = false;
            }
        }
		
        // Widths are written only for rows that will be shown. The return value tells the walk
        // whether to build the row's components.
        if (add) {
        	int i = 0;
        	if (row.getLayoutFormat() == ListLayoutFormat.table) {
        		// Rows in a table use one width per component with no spacers, matching the
        		// header.
        		renderTableRowWidths(row);
        	}
        	else{
            	 List<RowComponent> oComponents = row.getComponents();
            	 int arraySize = oComponents.size();

                // The FIELD phase puts a spacer between components, so n components need 2n-1
                // widths. For example, weights 4, null and 2 give [4, 1, 8, 1, 2]. The i <
                // widths.length check stops a spacer after the last one. A row with no components
                // asks for a length of -1 in the FIELD phase, and that throws outside the try.
                float[] widths = new float[renderPhase == CellType.FIELD ? ((arraySize * 2) - 1) : arraySize];
                for (RowComponent c : oComponents) {
                    Integer oWeight = c.getLayoutWeight();
                    if (oWeight == null) {
                        oWeight = defaultLayoutWeight;
                    }
                    widths[i++] = oWeight;

                    // Only add spacing to widths in the FIELD phase
                    if ((renderPhase == CellType.FIELD) && (i < widths.length)) {
                        widths[i++] = spacerWeight;
                    } 
                }
                            
                try {
                    // The component count is passed as numChildren, not the width count.
                    renderer.writeSpacing(widths, arraySize, row, false);
                } catch (Exception e) {
                    Log.e("FormsOnMobile", "PDF OnRenderNewRow: " + e.toString());
                }
          
        	}

        }
        return add;
	}

	/**
	 * Writes one width per header component, with missing weights set to the default, and flags
	 * the row as a table header.
	 */
	private void renderTableRowWidths(RowDefinition oTableHeader) {
		List<RowComponent> oHeaderComponents = oTableHeader.getComponents();
		 int arraySize = oHeaderComponents.size();
     	float [] defaultLayoutWidthVals;
    	defaultLayoutWidthVals = new float [arraySize];
    	int i=0;
		for (RowComponent oComponent : oHeaderComponents) {
			Integer oWeight = oComponent.getLayoutWeight();
			if (oWeight==null)
				oWeight = defaultLayoutWeight;
			defaultLayoutWidthVals[i++] = oWeight;
		}
		try {
                 renderer.writeSpacing(defaultLayoutWidthVals, arraySize, oTableHeader, true);
         } catch (Exception e) {
             Log.e("FormsOnMobile", "PDF OnRenderNewRow: " + e.toString());
         }
	}

	@Override
	protected void buildComponent(RowComponent component, Long oRepeatIndex, int componentPosition, boolean isLast) {
 		
		// The name-to-value map is built once from the instance's fields and shared by every later
		// component and header call.
		if (fieldValues == null) {
 			fieldValues = new HashMap<String, String>();
			for (FormField field : formInstance.getFields().values()) {
				fieldValues.put(field.getFieldName(), field.getFieldValue());
			}
		}
 		
        try {
          if (component instanceof FormComponent) {
                // Exceptions from the renderer are logged, and the walk goes on to the next
                // component.
                renderer.writeComponent((FormComponent) component, oRepeatIndex, componentPosition, fieldValues, attachments, renderPhase);
            }
        } catch (Exception e) {
            Log.e("FormsOnMobile", "PDF onRenderComponent error", e);
        }
	}

	@Override
	protected void postBuildComponents(RowDefinition row) {
		try {
			
			  // Closes the row in the current phase, so table rows end as CELL rows and others as
			  // FIELD rows.
			  renderer.writeRow(row, renderPhase);

	        } catch (DocumentException e) {
	            Log.e("FormsOnMobile", "PDF postBuildComponents error", e);
	        }
		
	}

	@Override
	protected void preBuildTab(FormTab tab, boolean firstTab)
			throws Exception {
        try {
            // A DocumentException from the tab heading is logged, and the tab's rows are still
            // built.
            renderer.writeTab(tab, firstTab);
        } catch (DocumentException e) {
            Log.e("FormsOnMobile", "Unable to add head heading for " + tab.getTabLabel());
        }
		
	}

    @Override
    public void build(Context context, FormInstance form, OutputStream outputStream) throws Exception {            
		// The renderer gets the stream and instance before any tab or row reaches it. begin,
		// writeHeader and end then run after every row has been sent.
		renderer.writeInstance(outputStream, form);
        build(form, false);
		renderer.begin();
        renderer.writeHeader(attachments);       
        renderer.end();
		
    }

	@Override
	public List<Uri> getFileAttachments() {
		// Attachments go to the renderer through writeHeader, and null is returned here.
		return null;
	}
    
}
