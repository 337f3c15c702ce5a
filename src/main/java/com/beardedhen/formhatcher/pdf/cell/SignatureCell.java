/*
 * Renders PhotoCapture, SketchPad and SignaturePanel fields as an image. createRow appends a value
 * cell to the label row from LabelRenderer, and createCell builds the same cell on its own for
 * FIELD and CELL kinds in a table layout. The file name comes from the field value, falling back
 * to a SketchPad's own image file name. A missing name, missing file or undecodable image leaves a
 * blank boxed cell at line height.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.Label;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Renderer for image fields: PhotoCapture, SketchPad and SignaturePanel
 */
public class SignatureCell extends LabelRenderer {

	/**
	 * Width used for images other than signatures.
	 */
	private static final int IMAGE_WIDTH = 100;
	private static final float IMAGE_MARGIN = 5;

	/**
	 * The instance resolves stored file names to files; pageWidth sizes signature images.
	 */
	private FormInstance instance;
	private int pageWidth;

	public SignatureCell(Context context, Label component, FormInstance instance, Map<String, String> values, int pageWidth) {
		super(context, component, values);
		this.instance = instance;
		this.pageWidth = pageWidth;
	}

	/**
	 * The image cell is added after the label cells, so in a two-column table it lands in the
	 * second column.
	 */
	@Override
	public PdfPTable createRow(Document document, Long rowIndex) throws DocumentException {
		PdfPTable table = super.createRow(document, rowIndex);
		String fname = lookupFieldValue(component, rowIndex);

		// A SketchPad with no stored value still shows its own image file.
		if(TextUtils.isEmpty(fname) && component instanceof SketchPad) {
			fname = ((SketchPad) component).getImageFilename();
		}
		File imgFile = null;
		if(!TextUtils.isEmpty(fname)) {
			imgFile = FormFiles.getFormFile(context, instance, fname);
			if(!imgFile.exists()) {
				imgFile = null;
			}
		}
		// A signature takes the second column's share of pageWidth: 500 with columns 33.3 and 66.7
		// gives about 333; with one column it takes the full pageWidth.
		float width = IMAGE_WIDTH;
		if(component instanceof SignaturePanel) {
			width = pageWidth;
			float[] colWidths = columnWidths();
			if(colWidths.length == 2) {
				width *= colWidths[1] / (colWidths[0] + colWidths[1]);
			}
		}

		PdfPCell imgCell;
		if(imgFile != null) {
			Image img;
			try {
				img = ImageUtil.loadFileToWidth(imgFile, width);
			} catch (MalformedURLException e) {
				throw new DocumentException("Failed to display checkbox image");
			} catch (IOException e) {
				throw new DocumentException("Failed to display checkbox image");
			}
			if(img != null) {
				img.setBorder(Rectangle.NO_BORDER);
				imgCell = new PdfPCell(img);
				imgCell.setPadding(IMAGE_MARGIN);
			} else {
				imgCell = new PdfPCell();
			}
		} else {
			imgCell = new PdfPCell();
		}
		// The minimum height keeps an empty cell as tall as a line of text.
		imgCell.setMinimumHeight(getLineHeight());

		styleCell(imgCell, true);
		table.addCell(imgCell);
		return table;
	}

	/**
	 * Same image lookup and sizing as createRow, but the image is centred, and kinds other than
	 * FIELD and CELL are left to LabelRenderer.
	 */
	@Override
	public PdfPCell createCell(Document document, Long rowIndex, CellType type) throws DocumentException {

		PdfPCell imgCell;
		if(type == CellType.FIELD || type == CellType.CELL) {
			String fname = lookupFieldValue(component, rowIndex);
			if(TextUtils.isEmpty(fname) && component instanceof SketchPad) {
				fname = ((SketchPad) component).getImageFilename();
			}
			File imgFile = null;
			if(!TextUtils.isEmpty(fname)) {
				imgFile = FormFiles.getFormFile(context, instance, fname);
				if(!imgFile.exists()) {
					imgFile = null;
				}
			}
			float width = IMAGE_WIDTH;
			if(component instanceof SignaturePanel) {
				width = pageWidth;
				float[] colWidths = columnWidths();
				if(colWidths.length == 2) {
					width *= colWidths[1] / (colWidths[0] + colWidths[1]);
				}
			}

			if(imgFile != null) {
				Image img;
				try {
					img = ImageUtil.loadFileToWidth(imgFile, width);
				} catch (MalformedURLException e) {
					throw new DocumentException("Failed to display checkbox image");
				} catch (IOException e) {
					throw new DocumentException("Failed to display checkbox image");
				}

				if(img != null) {
					img.setBorder(Rectangle.NO_BORDER);
					imgCell = new PdfPCell(img);
					imgCell.setPadding(IMAGE_MARGIN);
					imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				} else {
					imgCell = new PdfPCell();
				}
			} else {
				imgCell = new PdfPCell();
			}
			imgCell.setMinimumHeight(getLineHeight());

			styleCell(imgCell, true);
		} else {
			imgCell = super.createCell(document, rowIndex, type);
		}

		return imgCell;
	}
}
