/*
 * Renders a filled-in form instance as a PDF with OpenPDF. The class is both the export visitor
 * that receives tabs, rows, components and appendix columns and the writer's page-event listener.
 * writeInstance must run first: it creates the Document and its fallback margins, registers this
 * object with the PdfWriter, opens the document, prepares page 1 and creates the first outer
 * table. The visitor calls then build the body: writeSpacing starts a row table, writeComponent
 * adds cells to it, writeRow puts it into the single-column outer table, and that table reaches
 * the document on begin, at table breaks and before each forced new page. When a page ends,
 * onEndPage draws that page's header and footer tables, may stamp a watermark, and then prepares
 * the next page's margins and text blocks.
 */
package com.beardedhen.formhatcher.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.common.text.DateFormatter;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.export.ExportColumn;
import com.beardedhen.formhatcher.export.ExportVisitor;
import com.beardedhen.formhatcher.pdf.cell.BaseCell;
import com.beardedhen.formhatcher.pdf.cell.CellFactory;
import com.beardedhen.formhatcher.pdf.cell.ImageUtil;
import com.beardedhen.formhatcher.pdf.cell.PhotoGalleryCell;
import com.beardedhen.formhatcher.pdf.cell.ScaleUtil;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.beardedhen.formhatcher.lite.InAppBilling;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.ReportParameters;
import com.beardedhen.formhatcher.form.ReportTextBlockParameters;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.Heading;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.style.StyleParser;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.formsonmobile.lite.custom.R;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfReportGenerator extends PdfPageEventHelper implements ExportVisitor {

    /**
     * Literal tokens, parentheses included, that addTextBlock swaps for the form instance's
     * creation and update times through String.replace, so no regex escaping is involved.
     */
    private static final String CREATE_TIMESTAMP_TOKEN = "(##createTimestamp)";
    private static final String UPDATE_TIMESTAMP_TOKEN = "(##updateTimestamp)";

    /**
     * Used both as a table's width percentage and as the single relative width of one-column
     * tables, where any positive value would fill the row.
     */
    private static final int FULL_WIDTH_PERCENT = 100;
    /**
     * Points of vertical gap in the spacer that writeRow puts before most rows; text block cells
     * also have their minimum height lowered by it.
     */
    private static final int ROW_SPACING = 10;
    private static final int CELL_PADDING = 6;
    private static final int CELL_VERTICAL_PADDING = 2;
    private static final int CELL_SPACING = 5;
    private static final int HEADER_BORDER_WIDTH = 2;
    private static final int FOOTER_BORDER_WIDTH = 2;

    /**
     * Packed 0xRRGGBB value handed to java.awt.Color(int) when styleCell shades a cell.
     */
    private static final int SHADE_COLOR = 0xEEEEEE;
    private static final int BLACK_COLOR = 0;

    /**
     * Offset in points of the header and footer tables from the page edges in onEndPage, and the
     * side gap used for their width; it is separate from the document margins.
     */
    private static final int DEFAULT_MARGIN = 20;

    /**
     * Estimated height in points per table row of a text block that has no explicit height; the
     * footer position in onEndPage depends on these estimates.
     */
    private static final int LINE_HEIGHT = 12;

    private static final int TAB_HEADING_HEIGHT = 25;
    private static final int TAB_HEADING_SPACING = 7;

    private static final int IMAGE_SPACING = 5;

    private static final int TAB_FONT_SIZE = 20;
    private static final float WATERMARK_FONT_SIZE = 60.0f;

    /**
     * Formats both timestamp tokens as day, month and year separated by spaces, followed by a
     * 24-hour time.
     */
    @SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("dd MM yyyy HH:mm:ss");

    // matches the tab and newline separators in text blocks
    private static Pattern NEWLINE_TAB_PATTERN = null;
    /**
     * Matches the literal text "[page]", which replaceTokens swaps for the current page number.
     */
    private static Pattern PAGE_TOKEN_PATTERN = null;
    /**
     * Matches "[date:…]" where the format may use only d, y, M, '-' and '/'; group 1 is handed to
     * SimpleDateFormat, so "[date:dd/MM/yyyy]" uses the format "dd/MM/yyyy".
     */
    private static Pattern DATE_TOKEN_PATTERN = null;

    static {
        try {
            PAGE_TOKEN_PATTERN = Pattern.compile("[\\[]page[\\]]");
            DATE_TOKEN_PATTERN = Pattern.compile("[\\[]date:([dyM\\-/]+)[\\]]");
            NEWLINE_TAB_PATTERN = Pattern.compile("(\\t)|(\\n)");
        } catch (Exception e) {
            Log.e("ExampleApp", "Error initialising report patterns", e);
        }
    }

    /**
     * The instance being exported; it supplies timestamps for text blocks, stored field values for
     * photo columns, and the base for resolving appendix image files.
     */
    private FormInstance formInstance;
    /**
     * Relative widths of the row being built, set by writeSpacing and read by writeComponent to
     * turn a component's column into a width in points.
     */
    private float[] columnWidths;

    private Document document;

    private Context context;

    /**
     * Looked up by the instance's form label; supplies the default report parameters and the
     * parameters for each page.
     */
    private PdfFormDefinition formDefinition;

    /**
     * Single-column outer table: every row, spacer and tab heading becomes one row of it, and it
     * reaches the document only through addCurrentTable.
     */
    private PdfPTable currentTable;
    /**
     * The row under construction; writeComponent fills its columns left to right and writeRow
     * wraps it into one cell of currentTable.
     */
    private PdfPTable currentRow;

    /**
     * Cleared by startPage and set by writeSpacing; writeRow puts its spacer before a row only
     * while it is set.
     */
    private boolean rowStarted = false;

    /**
     * Fallback margins: the library defaults, replaced by any values in the form's default report
     * parameters. applyMargins uses them wherever a page's own parameters leave a margin unset.
     */
    private float headerMargin;
    private float footerMargin;
    private float rightMargin;
    private float leftMargin;

    /**
     * Parameters for the page being prepared, from getReportParameters(pageNumber); when null, the
     * fallback margins apply and the previous header and footer stay in place.
     */
    private ReportParameters reportParameters;

    // these are used for formatting text block content areas
    private PdfPTable headerTable;
    /**
     * Both are three-column tables rebuilt by layoutTextBlocks for each page and drawn by
     * onEndPage; each is null when none of its three placements holds a block.
     */
    private PdfPTable footerTable;

    // these are used for tracking sizes for text blocks (to be turned into text block content)
    private float[] placementHeights;
    /**
     * The three arrays are indexed by FieldPlacement ordinal, six slots where 0 to 2 fill the
     * header's columns and 3 to 5 the footer's. Heights add up per slot, widths come from the
     * slot's first block, and tables stack the slot's blocks.
     */
    private int[] placementWidths;
    private PdfPTable[] placementTables;

    /**
     * Value used for the "[page]" token; startPage sets it before the page's text blocks are laid
     * out.
     */
    private int pageNumber;

    /**
     * Only stores the context; writeInstance must be called before any other visitor method here
     * because they use document and currentTable.
     */
    public PdfReportGenerator(Context context) {
        this.context = context;
    }

    @Override
    public void writeInstance(OutputStream outputStream, FormInstance instance) throws Exception {

        formInstance = instance;

        // A new Document starts with OpenPDF's default page size and margins, which are read below
        // as the fallbacks before any form settings override them.
        document = new Document();

        // get default margins
        headerMargin = document.topMargin();
        footerMargin = document.bottomMargin();
        rightMargin = document.rightMargin();
        leftMargin = document.leftMargin();

        final String formLabel = instance.getDefinition().getFormLabel();
        formDefinition = InputHoundApplication.getFormManager().getPdfFormDefinition(formLabel);

        ReportParameters defaultReportParameters = formDefinition.getDefaultReportParameters();

        // Only non-null values override the defaults, and the single margin value is used for both
        // left and right.
        if (defaultReportParameters != null) {

            if (defaultReportParameters.getMargin() != null) {
                rightMargin = defaultReportParameters.getMargin();
                leftMargin = defaultReportParameters.getMargin();
            }

            if (defaultReportParameters.getHeaderMargin() != null) {
                headerMargin = defaultReportParameters.getHeaderMargin();
            }

            if (defaultReportParameters.getFooterMargin() != null) {
                footerMargin = defaultReportParameters.getFooterMargin();
            }

            // Reached only when default parameters exist, so the library defaults stay untouched
            // otherwise.
            document.setMargins(leftMargin, rightMargin, headerMargin, footerMargin);
        }

        // Page 1's parameters are fetched before applyMargins so the first page already uses any
        // per-page margins; margins set before open apply to the first page.
        reportParameters = formDefinition.getReportParameters(1);

        applyMargins(document);

        // Registering this object as the page event before open means onEndPage fires for every
        // page, the first included.
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);

        // Keeps images in the order they are added relative to other content, instead of letting
        // an image that does not fit be placed after later content.
        writer.setStrictImageSequence(true);
        writer.setPageEvent(this);

        document.open();

        // Builds page 1's header and footer from its text blocks; createTable then gives the
        // visitor calls an empty outer table to fill.
        startPage(1);

        createTable();
    }

    /**
     * Per-page setup runs instead at the end of the previous page, through startPage in onEndPage,
     * so it is in place before the new page's content arrives.
     */
    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        // do nothing
    }

    /**
     * Prepares a page before its content is laid out: records the number, swaps in that page's
     * parameters and margins, and rebuilds the header and footer tables. A DocumentException while
     * laying out text blocks is logged and the page is still produced.
     */
    private void startPage(int pageNumber) {

        this.pageNumber = pageNumber;
        rowStarted = false;

        reportParameters = formDefinition.getReportParameters(pageNumber);

        // Margins set now take effect from the next page OpenPDF starts, which is the page this
        // call prepares.
        applyMargins(document);

        if (reportParameters != null) {
            try {
                layoutTextBlocks(reportParameters.getTextBlocks());
            } catch (DocumentException e) {
                Log.e("ExampleApp", "Unable to draw text block", e);
            }
        }
    }

    /**
     * Draws the ending page's header and footer straight onto the page content, outside the normal
     * flow, then prepares the next page. The tables drawn here belong to the page ending now, so
     * startPage must come last: it replaces them with the next page's.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        // Header and footer span the page width less DEFAULT_MARGIN on each side, e.g. 595 − 40 =
        // 555 points on an upright A4 page.
        float availableWidth = document.getPageSize().getWidth() - (DEFAULT_MARGIN * 2);

        if (headerTable != null) {
            headerTable.setTotalWidth(availableWidth);
            // writeSelectedRows(0, -1, …) writes every row with the table's top-left corner at the
            // given point; y counts up from the bottom, so the header's top sits DEFAULT_MARGIN
            // below the page's top edge.
            headerTable.writeSelectedRows(0, -1, DEFAULT_MARGIN, document.getPageSize().getHeight() - DEFAULT_MARGIN, writer.getDirectContent());
        }

        if (footerTable != null) {

            // The footer is drawn downward from its top edge, so y must leave room for its height;
            // without height estimates it starts at DEFAULT_MARGIN.
            int footerY = DEFAULT_MARGIN;

            if (placementHeights != null) {
                float maxHeight = placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_LEFT.ordinal()];

                if (maxHeight < placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_CENTER.ordinal()]) {
                    maxHeight = placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_CENTER.ordinal()];
                }

                if (maxHeight < placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_RIGHT.ordinal()]) {
                    maxHeight = placementHeights[ReportTextBlockParameters.FieldPlacement.BOTTOM_RIGHT.ordinal()];
                }

                // The tallest of the three bottom placements plus DEFAULT_MARGIN: heights 24, 36
                // and 0 put the footer's top at 56, so its estimated bottom lands 20 points above
                // the page edge.
                footerY = (int) (maxHeight + DEFAULT_MARGIN);
            }

            footerTable.setTotalWidth(availableWidth);
            footerTable.writeSelectedRows(0, -1, DEFAULT_MARGIN, footerY, writer.getDirectContent());
        }

        // Add watermark if necessary
        if (InAppBilling.hasProducts(context) && InAppBilling.isWatermarkRemovalLocked(context)) {
            String material = context.getResources().getString(R.string.pdf_watermark);

            PdfContentByte canvas = writer.getDirectContent();

            PdfGState state = new PdfGState();
            state.setFillOpacity(0.5f);
            canvas.setGState(state);

            ColumnText.showTextAligned(canvas, 1,
                    new Phrase(material,
                            new Font(Font.HELVETICA,
                                    WATERMARK_FONT_SIZE,
                                    0,
                                    new Color(222, 222, 222))),
                    330, 390, 60
            );
        }

        // During onEndPage the writer still reports the page that is ending, so adding one gives
        // the number of the page about to begin.
        int newPageNumber = writer.getPageNumber() + 1;
        startPage(newPageNumber);
    }

    /**
     * Replaces every "[page]" with the current page number and date tokens with today's date. Only
     * the first date token's format is used, and its result replaces all date tokens: "Page
     * [page], [date:yyyy]" on page 3 gives "Page 3, " followed by the current year. Null input
     * gives an empty string.
     */
    @SuppressLint("SimpleDateFormat")
	private String replaceTokens(Document document, String input) {

        String output = new String();

        if (input != null) {

            // replace the page number token
            output = input.replaceAll(PAGE_TOKEN_PATTERN.pattern(), Integer.toString(pageNumber));

            // The date is the moment the PDF is generated, not one of the form's timestamps.
            Matcher matcher = DATE_TOKEN_PATTERN.matcher(output);

            if (matcher.find()) {

                if (matcher.groupCount() == 1) {
                    String pattern = matcher.group(1);

                    if (pattern != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                        String dateString = dateFormat.format(new Date());
                        output = output.replaceAll(DATE_TOKEN_PATTERN.pattern(), dateString);
                    }
                } else {
                    Log.e("ExampleApp", "Unable to parse date pattern");
                }
            }
        }

        return output;
    }

    /**
     * Callers apply it after their own padding, so its top and bottom padding replace theirs,
     * while padding set after it, as in addTextBlock, wins in turn.
     */
    private void styleCell(PdfPCell cell, boolean shaded) {
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop((float) CELL_VERTICAL_PADDING);
        cell.setPaddingBottom((float) CELL_SPACING);

        if (shaded) {
            cell.setBackgroundColor(new Color(SHADE_COLOR));
            cell.setBorder(Rectangle.TOP | Rectangle.LEFT);
            cell.setBorderColor(new Color(BLACK_COLOR));
        }
    }

    /**
     * Despite the name, it removes the border and sets 2 points of top and bottom padding;
     * createTable applies it to the outer table's default cell, which frames every nested table
     * added to currentTable.
     */
    private void applyBorder(PdfPCell cell) {
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop((float) CELL_VERTICAL_PADDING);
        cell.setPaddingBottom((float) CELL_VERTICAL_PADDING);
    }

    /**
     * Used on the default cell of nested tables, so content added through that default cell, such
     * as nested tables or images, carries no border.
     */
    private void removeBorder(PdfPCell cell) {
        cell.setBorder(Rectangle.NO_BORDER);
    }

    /**
     * Adds whatever the current outer table holds to the document; nothing happens before
     * writeInstance has created a document.
     */
    @Override
    public void begin() throws Exception {
        if (document != null) {
            addCurrentTable();
        }
    }

    /**
     * Closing ends the last page, which runs onEndPage once more to draw its header, footer and
     * watermark, and finishes the output stream.
     */
    @Override
    public void end() throws Exception {
        if (document != null) {
            document.close();
        }
    }

    @Override
    public void writeSpacing(float[] columnWidthPercentages,
                             int componentsPerRow,
                             RowDefinition rowDefinition,
                             boolean firstRowInTable) throws Exception {

        // A new table writes the current one out first. A table's header row (a row definition
        // is given) makes the fresh table repeat its first rows on each page; a summary row's
        // table repeats nothing.
        if (firstRowInTable) {
            flushTable(rowDefinition != null);
        }

        rowStarted = true;

        // writeComponent sizes components against these percentages until the next writeSpacing
        // replaces them.
        columnWidths = columnWidthPercentages;

        // The array length fixes the column count; in field rows components sit at even indexes
        // with spacer columns between them, as writeComponent expects.
        currentRow = new PdfPTable(columnWidthPercentages.length);
        currentRow.setWidthPercentage((float) FULL_WIDTH_PERCENT);
        currentRow.setWidths(columnWidthPercentages);

        removeBorder(currentRow.getDefaultCell());

        // Top padding goes into currentTable now as its own spacer row, so it lands above the rows
        // that writeRow adds later for this row.
        if (rowDefinition != null) {
            Integer paddingTop = rowDefinition.getPaddingTop();

            if (paddingTop != null) {
                addSpacerRow(paddingTop);
            }
        }
    }

    /**
     * Adds a vertical gap of at least padding points as one row of currentTable, built as a
     * one-column table holding a single empty borderless cell with that minimum height.
     */
    private void addSpacerRow(int padding) throws DocumentException {
        PdfPTable spacer = new PdfPTable(1);

        spacer.setWidthPercentage((float) FULL_WIDTH_PERCENT);
        spacer.setWidths(new int[]{FULL_WIDTH_PERCENT});

        removeBorder(spacer.getDefaultCell());

        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setMinimumHeight((float) padding);

        spacer.addCell(cell);
        currentTable.addCell(spacer);
    }

    @Override
    public void writeTab(FormTab tab, boolean firstTab) throws DocumentException {

    	// Every tab but the first starts on a new page.
    	if (!firstTab) {
    		startNewPage();
    	}

    	// The heading is a one-cell table added as a row of currentTable, so it flows with the
    	// rows that follow it.
    	PdfPTable headingTable = new PdfPTable(1);
        headingTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);
        headingTable.setWidths(new int[]{FULL_WIDTH_PERCENT});

        removeBorder(headingTable.getDefaultCell());

        Phrase heading = new Phrase(tab.getTabLabel());

        PdfPCell headingCell = new PdfPCell(heading);
        headingCell.setMinimumHeight((float) TAB_HEADING_HEIGHT);
        headingCell.setPaddingLeft((float) TAB_HEADING_SPACING);
        headingCell.setPaddingRight((float) CELL_SPACING);
        headingCell.setBorder(Rectangle.NO_BORDER);

        // styleCell runs after the explicit settings, so its 2-point top and 5-point bottom
        // padding apply while the left and right padding set above remain.
        styleCell(headingCell, false);

        Font font = heading.getFont();
        font.setSize(ScaleUtil.scaleDown((float) TAB_FONT_SIZE));
        font.setStyle(Font.BOLD);

        headingTable.addCell(headingCell);

        currentTable.addCell(headingTable);
    }

    /**
     * Builds one component's PDF cell and adds it to the current row, then, for photo components
     * flagged for the appendix, records their stored values in immediateChildren. A Heading with a
     * report page break first ends the page and restarts the row as one full-width column.
     */
    @Override
    public void writeComponent(FormComponent component,
                               Long rowIndex,
                               int componentIndex,
                               Map<String,String> componentValues,
                               List<ExportColumn> immediateChildren,
                               CellType cellType) throws Exception {

        if (component != null) {

            if (componentIndex >= columnWidths.length) {
                Log.e("ExampleApp", "ComponentIndex outside bounds of containing row : " + columnWidths.length + " - " + componentIndex);
            }

            // The break flushes currentTable, starts a new page and replaces currentRow and
            // columnWidths with a single 100% column, so the heading is then sized against that
            // column.
            if (component instanceof Heading) {
                if (((Heading) component).getReportPageBreak()) {
                    startNewPage();
                    writeSpacing(new float[]{FULL_WIDTH_PERCENT}, 1, null, false);
                }
            }

            // Find total first...
            float totalWidth = 0;
            // Widths are relative, so their sum is the base that a column's share is taken from;
            // percentages adding up to 100 give 100.
            for (float columnWidth : columnWidths) {
                totalWidth += columnWidth;
            }

            // In the PDF Export LHS labels are in the LHS "table cell", with the component in the
            // RHS cell.  PDF doesnt have the concept of cells/columns spanning
            int perhapsDoubled;

            // its a field, and so its RHS
            if (cellType == CellType.FIELD) {
                perhapsDoubled = 2;

            // otherwise its a ROW (which is more like a tall cell)
            } else {
                perhapsDoubled = 1;
            }

            // Content width under the current margins, e.g. 595 − 36 − 36 = 523 points on upright
            // A4 with the default margins.
            float maxWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            // Field rows interleave component and spacer columns, so component i reads index 2i;
            // other rows read index i.
            float myWidth = columnWidths[perhapsDoubled * componentIndex];
            // Column share of that width, truncated: with widths {45, 10, 45} and 523 points,
            // component 1 of a field row reads index 2 and gets (int)(45 × 523 / 100) = 235
            // points.
            int componentWidth = (int) (myWidth * maxWidth / totalWidth);

            // A null result adds nothing to the row, but the component can still reach the photo
            // branch below.
            BaseCell pdfCell = CellFactory.create(context, componentWidth, component, formInstance, componentValues);

            if (pdfCell != null) {
                PdfPCell cell = null;

                // Field cells are whole nested tables from createRow wrapped in a borderless cell;
                // other types let the builder make the cell itself for the given type.
                if (cellType == CellType.FIELD) {
                    PdfPTable table = pdfCell.createRow(document, rowIndex);
                    cell = new PdfPCell(table);
                    cell.setBorder(Rectangle.NO_BORDER);

                } else {
                    cell = pdfCell.createCell(document, rowIndex, cellType);
                }

                if (cell != null) {
                    currentRow.addCell(cell);

                    // If its a field
                    if (cellType == CellType.FIELD) {

                        // Add a  spacer *if* this isnt the last col
                        if (((componentIndex * perhapsDoubled) + 1) < currentRow.getNumberOfColumns()) {
                            // The spacer fills the odd column after the field unless the field
                            // took the last column: with three columns, component 0 checks 1 < 3
                            // and gets one, component 1 checks 3 < 3 and does not.
                            cell = new PdfPCell();
                            cell.setPadding(0.0f); // border
                            cell.setBorder(Rectangle.NO_BORDER);

                            currentRow.addCell(cell);
                        }
                    }
                }
            }

            // if its a photo cell and the show in PDF toggle is on then record columns for export
            if (component instanceof PhotoCapture
                    && ((PhotoCapture) component).getShowInPDFAppendix()) {

                // A gallery stores several images, one per key listed by the PhotoGalleryCell
                // built above, so each key's value becomes its own column; a single photo stores
                // one value under its row-specific field name.
                if (component instanceof PhotoGallery) {

                    List<String> fpNames = ((PhotoGalleryCell)pdfCell).listImageKeys(component, rowIndex);

                    for (String fpName : fpNames) {
                        String value = formInstance.getFieldValue(fpName);
                        immediateChildren.add(new ExportColumn(component, value));
                    }

                } else {
                    String fullDataFieldName = component.getFullDataFieldName(rowIndex);
                    String value = formInstance.getFieldValue(fullDataFieldName);
                    immediateChildren.add(new ExportColumn(component, value));
                }
            }
        }
    }

    /**
     * Adds one appendix image on a page of its own. An empty path does nothing, and a file that is
     * not found is logged and skipped.
     */
    private void addImageFile(String filePath, Context context) throws IOException, DocumentException {

        if (!TextUtils.isEmpty(filePath)) {

            final File file = FormFiles.getFormFile(context, formInstance, filePath);

            if (file.exists()) {

                // The size is set before newPage because a new size applies from the next page;
                // portrait images get upright A4, others A4 turned sideways, and later pages keep
                // that size.
                if (BitmapUtils.isPortrait(file.getAbsolutePath())) {
                    document.setPageSize(PageSize.A4);
                } else {
                    document.setPageSize(PageSize.A4.rotate());
                }

                document.newPage();
                Rectangle size = document.getPageSize();

                // The image is scaled to fit the page less 200 points each way, e.g. 395 × 642 on
                // upright A4 (595 × 842).
                int width = (int) size.getWidth() - 200;
                int height = (int) size.getHeight() - 200;

                Image image =
                        ImageUtil.loadScaledFile(file, width, height);

                image.setBorder(Rectangle.NO_BORDER);
                image.setBorderWidth(1.0f);

                PdfPCell imageCell = new PdfPCell(image);
                imageCell.setBorder(Rectangle.NO_BORDER);
                imageCell.setPaddingLeft(IMAGE_SPACING);
                // styleCell keeps the 5-point left padding set above while it resets the top and
                // bottom padding.
                styleCell(imageCell, false);

                PdfPTable imageTable = new PdfPTable(1);
                imageTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);
                imageTable.setWidths(new int[]{FULL_WIDTH_PERCENT});

                removeBorder(imageTable.getDefaultCell());

                imageTable.addCell(imageCell);

                document.add(imageTable);

            } else {
                Log.e("ExampleApp", "Image file: " + filePath + " does not exist");
            }
        }

    }

    /**
     * Despite the name, it writes the appendix: columns with a non-empty field name are sorted
     * into sketches and photos, then every photo is placed, then every sketch, each on a new page
     * whose orientation follows the image.
     */
    @Override
    public void writeHeader(List<ExportColumn> headerColumns) throws IOException, DocumentException {

        if (headerColumns.size() > 0) {

			List<ExportColumn> photos = new ArrayList<ExportColumn>();
			List<ExportColumn> sketches = new ArrayList<ExportColumn>();

			for (ExportColumn exportColumn : headerColumns) {

                if (!TextUtils.isEmpty(exportColumn.getFieldName())) {

                    FormComponent component = exportColumn.getComponent();

                    // SketchPad is tested first, so a component that is also a PhotoCapture is
                    // treated as a sketch; other component types are skipped.
                    if (component instanceof SketchPad) {
                        sketches.add(exportColumn);
                    } else if (component instanceof PhotoCapture) {
                        photos.add(exportColumn);
                    }

                }
            }

            addImages(photos);
            addImages(sketches);
        }
    }
    /**
     * Each column's field name is used as the image's file path, resolved through FormFiles for
     * the current form instance.
     */
    private void addImages(List<ExportColumn> photos) throws IOException, DocumentException {
        if (photos.size() > 0) {
            for (ExportColumn photo : photos) {
                final String filePath = photo.getFieldName();
                addImageFile(filePath, context);
            }
        }

    }

    /**
     * The current table is added first so its rows stay on the page being ended; newPage ends the
     * page, which runs onEndPage to prepare the next one, and a fresh table collects the rows that
     * follow.
     */
    private void startNewPage() throws DocumentException {
        addCurrentTable();
        document.newPage();
        createTable();
    }

    /**
     * Ends the current table at a table boundary without a page break; with start set, the new
     * table's first two rows repeat at the top of each page it spans.
     */
    private void flushTable(boolean start) throws DocumentException {
        addCurrentTable();
        createTable();

        if (start) {
            currentTable.setHeaderRows(2);
        }
    }

    /**
     * OpenPDF leaves out a table that holds nothing but header rows, so such a table is added
     * without them.
     */
    private void addCurrentTable() throws DocumentException {
        // size() counts rows from the top, so a table with two header rows and only two rows, or
        // fewer, is added with no header rows at all.
        if (currentTable.size() <= currentTable.getHeaderRows()) {
            currentTable.setHeaderRows(0);
        }
        document.add(currentTable);
    }

    /**
     * Outer tables are one column at full width, so each nested table or cell added becomes one
     * full-width row.
     */
    private void createTable() throws DocumentException {
        currentTable = new PdfPTable(1);
        currentTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);
        currentTable.setWidths(new int[]{FULL_WIDTH_PERCENT});
        applyBorder(currentTable.getDefaultCell());
    }

    /**
     * Each margin comes from the page's own parameters when set there, otherwise from the fallback
     * fields: a page margin of 50 with fallbacks of 36 gives left and right 50 and top and bottom
     * 36. OpenPDF uses new margins from the next page it starts.
     */
    private void applyMargins(Document document) {
        if (reportParameters != null) {

            float pdfHeaderMargin = headerMargin;
            float pdfFooterMargin = footerMargin;
            float pdfRightMargin = rightMargin;
            float pdfLeftMargin = leftMargin;

            if (reportParameters.getMargin() != null) {
                pdfRightMargin = reportParameters.getMargin();
                pdfLeftMargin = reportParameters.getMargin();
            }

            if (reportParameters.getHeaderMargin() != null) {
                pdfHeaderMargin = reportParameters.getHeaderMargin();
            }

            if (reportParameters.getFooterMargin() != null) {
                pdfFooterMargin = reportParameters.getFooterMargin();
            }

            document.setMargins(pdfLeftMargin, pdfRightMargin, pdfHeaderMargin, pdfFooterMargin);

        } else {
            document.setMargins(leftMargin, rightMargin, headerMargin, footerMargin);
        }
    }

    /**
     * this builds new document content from the text block definitions for page header/footer
     *
     * @throws DocumentException on layout errors
     */
    private void layoutTextBlocks(List<ReportTextBlockParameters> textBlocks) throws DocumentException {

        // clear down headers/footers
        if (textBlocks != null) {

            // create PdfPTable for page header/footer
            headerTable = new PdfPTable(3);
            footerTable = new PdfPTable(3);

            placementHeights = new float[6];
            placementWidths = new int[6];
            placementTables = new PdfPTable[6];

            for (int i = 0; i < placementHeights.length; i++) {
                placementHeights[i] = 0f;
                placementWidths[i] = 0;
                placementTables[i] = null;
            }

            // sort the text blocks in the correct order to layout content for the header/footer
            Collections.sort(textBlocks);

            // Blocks are stacked in their slot in sorted order, so that order decides which block
            // sits on top.
            for (ReportTextBlockParameters textBlock : textBlocks) {
                addTextBlock(textBlock);
            }

            int[] headerWidths = new int[3];
            int[] footerWidths = new int[3];

            int headerSize = 0;
            int footerSize = 0;

            int headerTotal = 0;
            int footerTotal = 0;

            // Every slot adds exactly one cell, a blank one when empty, so each placement keeps
            // its own column: a header with only a right block gets blank, blank, block.
            for (int i = 0; i < ReportTextBlockParameters.FieldPlacement.values().length; i++) {

                // if there's a table for the placement cell then use as cell value
                if (placementTables[i] != null) {
                    PdfPCell cell = new PdfPCell(placementTables[i]);
                    cell.setBorder(Rectangle.NO_BORDER);

                    // header
                    if (i < 3) {
                        headerTable.addCell(cell);
                        headerSize++;

                        // width
                        headerWidths[i] = placementWidths[i];
                        headerTotal += headerWidths[i];
                    }
                    // footer
                    else {
                        footerTable.addCell(cell);
                        footerSize++;

                        // width
                        footerWidths[i - 3] = placementWidths[i];
                        footerTotal += footerWidths[i - 3];
                    }
                } else {

                    // insert blank cell so that placements are correct
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(Rectangle.NO_BORDER);

                    // header
                    if (i < 3) {
                        headerTable.addCell(cell);
                    }
                    // footer
                    else {
                        footerTable.addCell(cell);
                    }
                }
            }

            // A band with no blocks is dropped, so onEndPage skips drawing it.
            if (headerSize == 0) {
                headerTable = null;
            } else {
                // Empty columns share what the filled ones leave, by integer division: a lone left
                // block at 40 gives {40, 30, 30}. A filled slot whose width is 0 also takes a
                // share. With all three filled, their widths are used as given, as relative
                // values.
                if (headerSize < 3) {
                    for (int i = 0; i < 3; i++) {
                        if (headerWidths[i] == 0) {
                            headerWidths[i] = (FULL_WIDTH_PERCENT - headerTotal) / (3 - headerSize);
                        }
                    }
                }

                headerTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);
                headerTable.setWidths(headerWidths);

                removeBorder(headerTable.getDefaultCell());
            }

            if (footerSize == 0) {
                footerTable = null;
            } else {
                if (footerSize < 3) {
                    for (int i = 0; i < 3; i++) {
                        if (footerWidths[i] == 0) {
                            footerWidths[i] = (FULL_WIDTH_PERCENT - footerTotal) / (3 - footerSize);
                        }
                    }
                }

                footerTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);
                footerTable.setWidths(footerWidths);

                removeBorder(footerTable.getDefaultCell());
            }
        }
    }

    /**
     * Turns one text block into a small table, either laid-out text or a single image, estimates
     * its height, and stacks it into its placement's slot. A block with neither text nor URL, or
     * whose image cannot be loaded, adds nothing.
     */
    private void addTextBlock(ReportTextBlockParameters textBlockParameters) throws DocumentException {

        int textBlockHeight = 0;
        PdfPTable textTable = null;

        // parse text for content as PdfPTable

        String text = textBlockParameters.getText(context);

        if (!TextUtils.isEmpty(text)) {

            try {
                // A ParseException from either timestamp replaces the whole text with "Date
                // Error".
                text = text.replace(CREATE_TIMESTAMP_TOKEN, DateFormatter.format(formInstance.getCreationTimestamp(), TIMESTAMP_FORMAT));
                text = text.replace(UPDATE_TIMESTAMP_TOKEN, DateFormatter.format(formInstance.getUpdateTimestamp(), TIMESTAMP_FORMAT));
            } catch (ParseException e) {
                text = "Date Error";
                Log.e("ExampleApp", "Unable to generate date timestamps", e);
            }

            Integer fontSize = textBlockParameters.getFontSize();
            Integer textColor = textBlockParameters.getTextColor();

            String formattedText = TextField.getCompanyField(context, text);

            if (!TextUtils.isEmpty(formattedText)) {
                // Turns the two-character sequences backslash-n and backslash-t into real newline
                // and tab characters, which the layout below treats as line and column breaks.
                formattedText = formattedText.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t");

                // Page and date tokens are resolved before the text is split into styled segments.
                String pdfText = replaceTokens(document, formattedText);

                StyleParser parser = new StyleParser(pdfText);

                List<StyleParser.StyledSegment> segments = parser.parse();

                // The text becomes a grid: a tab starts a new cell on the same line and a newline
                // starts a new line. cells is the flat list of every cell, colsPerRow how many
                // each line has, and the heuristic list the longest character count per column,
                // used as relative widths.
                List<PdfPCell> cells = new ArrayList<PdfPCell>();

                int currentColumn = 0; // 0 based!
                int lineLength = 0;

                List<Integer> colsPerRow = new ArrayList<Integer>();
                List<Integer> colWidthToRowWidthHeuristic = new ArrayList<Integer>();

                Phrase block = new Phrase();
                // The first cell exists before any text, so an empty first column still takes its
                // place in the grid.
                cells.add(new PdfPCell(block));

                for (StyleParser.StyledSegment segment : segments) {

                    String segmentText = segment.getText();

                    Matcher matcher = NEWLINE_TAB_PATTERN.matcher(segmentText);

                    int cursor = 0;

                    // carriage return creates a new block, tab creates a new column
                    while (matcher.find(cursor)) {

                        // calc the column width as the maximum line length
                        // add the rest of the content to the current cursor

                        String final_text = segmentText.substring(cursor, matcher.start());

                        // only add if there is a string
                        if (final_text.length() > 0) {
                            Chunk chunk = createChunk(segment, final_text, fontSize, textColor);
                            block.add(chunk);

                            int curColLength = final_text.length() + lineLength;

                            if (colWidthToRowWidthHeuristic.size() > currentColumn) {
                                if (curColLength > colWidthToRowWidthHeuristic.get(currentColumn)) {
                                    colWidthToRowWidthHeuristic.set(currentColumn, curColLength);
                                }
                            } else {
                                colWidthToRowWidthHeuristic.add(curColLength);
                            }
                        }

                        // new block
                        if (matcher.group().equals("\t")) {

                            block = new Phrase();
                            PdfPCell cell = new PdfPCell(block);
                            cell.setBorder(Rectangle.NO_BORDER);
                            cells.add(cell);

                            // A tab moves to the next column of the same line.
                            currentColumn++;

                        // new row!
                        } else {

                            colsPerRow.add(currentColumn + 1); // our current data row lies, current column is incremented after we add it...

                            // reset state with block
                            currentColumn = 0;

                            // Column lengths stay keyed by column index across lines, so each
                            // column's width is its longest entry on any line.
                            block = new Phrase();
                            PdfPCell cell = new PdfPCell(block);
                            cell.setBorder(Rectangle.NO_BORDER);
                            cells.add(cell);
                        }

                        // Both separators end the column, so the character count restarts.
                        lineLength = 0;
                        cursor = matcher.end();
                    }

                    String final_text = segmentText.substring(cursor);

                    // only add if there is a string
                    if (final_text.length() > 0) {
                        Chunk chunk = createChunk(segment, final_text, fontSize, textColor);
                        block.add(chunk);

                        // this may well have upset our col length count
                        int curColLength = final_text.length() + lineLength;
                        // lineLength carries text from earlier segments in the same column, so
                        // differently styled pieces add up: a bold "Total " followed by a plain
                        // "42" counts as 8 characters.
                        lineLength += final_text.length();

                        if (colWidthToRowWidthHeuristic.size() > currentColumn) {
                            if (curColLength > colWidthToRowWidthHeuristic.get(currentColumn)) {
                                colWidthToRowWidthHeuristic.set(currentColumn, curColLength);
                            }
                        } else {
                            colWidthToRowWidthHeuristic.add(curColLength);
                        }
                    }
                }


                // Closes the last line. Trace for "Name:\tJo\nDate:\tToday": column lengths reach
                // {5, 2}, then {5, 5}; colsPerRow is {2, 2}, giving a two-column table of equal
                // widths holding four cells.
                colsPerRow.add(currentColumn + 1); // see above

                int maxCols = colWidthToRowWidthHeuristic.size();

                textTable = new PdfPTable(maxCols);
                int[] columnWidths = new int[maxCols];

                for (int i = 0; i < colWidthToRowWidthHeuristic.size(); i++) {
                    columnWidths[i] = colWidthToRowWidthHeuristic.get(i);
                }

                textTable.setWidths(columnWidths);
                textTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);

                removeBorder(textTable.getDefaultCell());

                int index = 0;

                for (Integer columns : colsPerRow) {
                    for (int i = 0; i < columns; i++) {
                        PdfPCell cell = cells.get(index++);

                        styleCell(cell, false); // yes its styled as a cell, even though PdfPTable is the top level construct

                        // Settings after styleCell win, so cells end with no padding and no
                        // border, aligned right and top unless the single-cell case below changes
                        // that.
                        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        cell.setVerticalAlignment(Element.ALIGN_TOP);
                        cell.setMinimumHeight(cell.getMinimumHeight() - ROW_SPACING);
                        cell.setPadding(0.0f);
                        cell.setBorder(Rectangle.NO_BORDER);

                        // if it's the last column
                        if (i == (columns - 1)) {
                            // if there are columns remaining
                            if (columns < maxCols) {
                                // The last cell of a short line spans the leftover columns plus
                                // its own: in a three-column table a one-cell line gets colspan 3
                                // and a two-cell line ends with colspan 2.
                                int columnsRemaining = maxCols - columns;
                                cell.setColspan(columnsRemaining + 1);
                            }
                        }

                        // see if this full width single cell
                        if (colsPerRow.size() == 1 && columns == 1) {
                            // Only a block that is one line with one cell takes its placement's
                            // horizontal alignment and sits at the top or bottom of its cell as
                            // the block says.
                            cell.setHorizontalAlignment(textBlockParameters.getFieldPlacement().getCellAlignment());
                            cell.setVerticalAlignment(textBlockParameters
                                    .isTopBlock() ? Element.ALIGN_TOP : Element.ALIGN_BOTTOM);
                        }

                        textTable.addCell(cell);
                    }
                }

                // find the height of the text if it isn't explicitly set
                if (textBlockParameters.getHeight() != null) {
                    textBlockHeight = textBlockParameters.getHeight();
                } else {
                    // Without an explicit height the estimate is rows × LINE_HEIGHT, e.g. three
                    // lines give 36 points.
                    textBlockHeight = textTable.getRows().size() * LINE_HEIGHT;
                }
            }

            // otherwise check for an image
        } else if (!TextUtils.isEmpty(textBlockParameters.getUrl())) {

            // image
            String url = textBlockParameters.getUrl();

            // Images load from the form definitions directory unless the company logo token
            // redirects the lookup to the setup files.
            StorageDirs.Directory directory = StorageDirs.Directory.EXTERNAL_FORM_DEFINITIONS;

            // the company logo token is loaded from the setup files
            if (url.equals("##companyLogo")) {
                // The logo is used only when its preference file exists; otherwise the URL is
                // dropped and the block adds nothing.
                final File logoFile = AppPreferences.getCompanyLogoFile(context);

                if (logoFile != null && logoFile.exists()) {
                    directory = StorageDirs.Directory.SETUP_FILES;
                    url = "companyLogo.png";
                } else {
                    url = null;
                }
            }

            if (url != null) {

                try {
                    Image image = ImageUtil.loadFormImage(context, directory, url);

                    if (image != null) {

                        image.setBorder(Rectangle.NO_BORDER);

                        textTable = new PdfPTable(1);
                        textTable.setWidths(new int[]{FULL_WIDTH_PERCENT});
                        textTable.setWidthPercentage((float) FULL_WIDTH_PERCENT);

                        removeBorder(textTable.getDefaultCell());

                        textTable.addCell(image);

                        // Height is estimated by fitting the image to the block's share of the
                        // header or footer width: 25% of 555 points is 138.75, and a 300 × 120
                        // image then gives (int)(138.75 / 300 × 120) = 55.
                        float widthPercent = textBlockParameters.getPercentageWidth();
                        float availableWidth = document.getPageSize().getWidth() - (2 * DEFAULT_MARGIN);

                        float textWidth = widthPercent / 100f * availableWidth;

                        float actualImageWidth = image.getWidth();
                        float actualImageHeight = image.getHeight();

                        // just fit to width
                        textBlockHeight = (int) ((textWidth / actualImageWidth) * actualImageHeight);
                    } else {
                        Log.e("ExampleApp", "Unable to find image: " + url);
                    }
                } catch (IOException e) {
                    Log.e("ExampleApp", "Unable to draw TextBlock with image.");
                }

            }

        } else {
            Log.e("ExampleApp", "Report Text Block with no text or URL");
        }

        // draw it in the correct cell
        if (textTable != null) {

            int index = textBlockParameters.getFieldPlacement().ordinal();

            // Blocks in one slot stack, so their heights add up, and onEndPage uses the bottom
            // slots' totals to place the footer.
            placementHeights[index] += textBlockHeight;

            // if no text block placed then this is the first so create a new cell
            if (placementTables[index] == null) {
                // The first block fixes the slot's width percentage; a later block with a
                // different width is only logged, and the first width stays.
                placementTables[index] = new PdfPTable(1);
                placementTables[index].setWidths(new int[]{FULL_WIDTH_PERCENT});
                placementTables[index].setWidthPercentage((float) FULL_WIDTH_PERCENT);

                removeBorder(placementTables[index].getDefaultCell());

                placementWidths[index] = textBlockParameters.getPercentageWidth();

            } else {
                if (placementWidths[index] != textBlockParameters.getPercentageWidth()) {
                    Log.e("ExampleApp", "Header/Footer cell with unequal text block widths");
                }
            }

            // The block's table is wrapped in a cell so its own padding can be applied around it
            // before it is stacked into the slot.
            PdfPCell cell = new PdfPCell(textTable);

            applyCellPadding(textBlockParameters, cell);

            placementTables[index].addCell(cell);
            placementTables[index].setHorizontalAlignment(textBlockParameters.getFieldPlacement().getCellAlignment());
        }
    }

    /**
     * Builds a Helvetica chunk whose style bits combine the segment's bold, italic and underline
     * flags with OR, so bold plus italic gives BOLD | ITALIC.
     */
    private Chunk createChunk(StyleParser.StyledSegment segment, String text, Integer fontSize, Integer textColor) {

        Chunk chunk = new Chunk(text);
        int fontStyle = Font.NORMAL;

        if (segment.isBold()) {
            fontStyle |= Font.BOLD;
        }

        if (segment.isItalic()) {
            fontStyle |= Font.ITALIC;
        }

        if (segment.isUnderline()) {
            fontStyle |= Font.UNDERLINE;
        }

        Font font = chunk.getFont();
        font.setFamily("Helvetica");
        font.setStyle(fontStyle);

        // A segment's own style wins over the block's font size and colour.
        if (segment.getSize() != null) {
            // Sizes pass through ScaleUtil.scaleDown, the same scaling used for tab headings.
            font.setSize(ScaleUtil.scaleDown(segment.getSize().intValue()));

        } else if (fontSize != null) {
            font.setSize(ScaleUtil.scaleDown(fontSize.intValue()));
        }

        if (segment.getColor() != null) {
            // Colour integers are read by java.awt.Color(int) as packed RGB values.
            font.setColor(new Color(segment.getColor().intValue()));

        } else if (textColor != null) {
            font.setColor(new Color(textColor.intValue()));
        }

        chunk.setFont(font);
        return chunk;
    }

    /**
     * Copies each padding side that the block sets onto the wrapper cell; unset sides keep
     * PdfPCell's defaults.
     */
    private void applyCellPadding(ReportTextBlockParameters textBlockParameters, PdfPCell textCell) {

        textCell.setBorder(Rectangle.NO_BORDER);

        if (textBlockParameters.getPaddingLeft() != null) {
            textCell.setPaddingLeft((float) textBlockParameters.getPaddingLeft().intValue());
        }

        if (textBlockParameters.getPaddingRight() != null) {
            textCell.setPaddingRight((float) textBlockParameters.getPaddingRight().intValue());
        }

        if (textBlockParameters.getPaddingTop() != null) {
            textCell.setPaddingTop((float) textBlockParameters.getPaddingTop().intValue());
        }

        if (textBlockParameters.getPaddingBottom() != null) {
            textCell.setPaddingBottom((float) textBlockParameters.getPaddingBottom().intValue());
        }
    }

    /**
     * Moves the finished currentRow into currentTable as one borderless row, preceded by a
     * ROW_SPACING spacer when writeSpacing has run since the page started, except for plain cells
     * and summary labels. Field rows then get the row definition's bottom padding as a spacer.
     */
    @Override
    public void writeRow(RowDefinition rowDefinition, CellType cellIdentifier) throws DocumentException {

        if (rowStarted) {

            // not cells, and not summary labels: add a spacer row
            if (cellIdentifier != CellType.CELL && cellIdentifier != CellType.SUMMARY_LABEL) {

                addSpacerRow(ROW_SPACING);
            }
        }

        PdfPCell cell = new PdfPCell(currentRow);

        removeBorder(cell);
        currentTable.addCell(cell);

        // The bottom spacer is added after the row, so it separates this row from whatever comes
        // next.
        if (cellIdentifier == CellType.FIELD) {

            cell.setPaddingTop((float) CELL_VERTICAL_PADDING);
            cell.setPaddingBottom((float) CELL_SPACING);

            if (rowDefinition != null) {
                Integer paddingBottom = rowDefinition.getPaddingBottom();

                if (paddingBottom != null) {
                    addSpacerRow(paddingBottom);
                }
            }

        } else {
            Log.e("ExampleApp", "Header Rows: " + currentTable.getHeaderRows());
        }
    }
}
