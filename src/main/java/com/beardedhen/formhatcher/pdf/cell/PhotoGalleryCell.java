/*
 * Renders a photo gallery field by appending one extra cell to the label row from LabelRenderer,
 * holding a nested grid of thumbnails. There is one thumbnail per stored value whose key is the
 * field's full data name followed by "(". The grid has fewer columns as the value column's share
 * of the page shrinks, fills left to right, and pads its last row with blank cells so every row is
 * complete. In a table layout, createCell shows just one image taken from the field's own value.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.text.TextUtils;

import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportVisitor.CellType;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Renderer for nested images within a PhotoGallery field.  Each image appears within a separate cell
 * of the inner table.
 */
public class PhotoGalleryCell extends LabelRenderer {

	/**
	 * Padding around each image inside its cell.
	 */
	private static final float IMAGE_MARGIN = 5;
	/**
	 * Width images are decoded to before being placed in a cell.
	 */
	private static final int THUMB_WIDTH = 200;

	/**
	 * The instance is used to resolve stored file names to image files on storage.
	 */
	private FormInstance instance;
	private int pageWidth;

	public PhotoGalleryCell(Context context, PhotoGallery component, FormInstance instance, Map<String, String> values, int pageWidth) {
		super(context, component, values);
		this.instance = instance;
		this.pageWidth = pageWidth;
	}

	@Override
	public PdfPTable createRow(Document pdfDocument, Long rowIndex) throws DocumentException {
		Rectangle pageSize = pdfDocument.getPageSize();

		Integer labWidth = component.getLayoutWeight(true);
		if(labWidth == null) {
			labWidth = context.getResources().getInteger(R.integer.field_weighting_label);
		}
		Integer valWidth = component.getLayoutWeight(false);
		if(valWidth == null) {
			valWidth = context.getResources().getInteger(R.integer.field_weighting_value);
		}
		double scaleFactor = 1;
		if(!component.isVerticalOrientation()) {
			// In a horizontal layout, scale = (pageWidth / page width) × value share. For example,
			// a 600 pageWidth on a 600-wide page with weights 1 and 2 gives 0.667, so (int)(5 ×
			// 0.667) = 3 columns; a vertical layout always gets 5 columns.
			scaleFactor = (pageWidth / pageSize.getWidth()) * valWidth / (labWidth + valWidth);
		}
		int numColumns = (int)(5 * scaleFactor);
		if(numColumns == 0) {
			numColumns = 1;
		}

		// The outer row already holds the label cells; the image grid is added as its next cell.
		PdfPTable outerTable = super.createRow(pdfDocument, rowIndex);

		//inner table
		List<String> keys = listImageKeys(component, rowIndex);
		int totalImages = keys.size();
		// An empty gallery counts as one image, so the grid still has one row.
		if(totalImages == 0) {
			totalImages = 1;
		}
		// Ceiling division: 5 images in 3 columns give 4/3 + 1 = 2 rows and 6 cells, so one blank
		// filler cell is added below.
		int numRows = (totalImages-1)/numColumns + 1;
		int cellCount = numColumns * numRows;
		float[] columnWidths = new float[numColumns];
		for(int i = 0; i < columnWidths.length; i++) {
			// 100/3 is the integer 33, and every column gets it, so columns share the width
			// equally whatever their number.
			columnWidths[i] = 100/3;
		}
		PdfPTable imageTable = new PdfPTable(numColumns);
		imageTable.setWidthPercentage(100f);
		imageTable.setWidths(columnWidths);
		applyBorder(imageTable.getDefaultCell());
		int cellsAdded = 0;
		PdfPCell cell;
		if(keys.size() == 0) {
			cell = new PdfPCell();
			cell.setBorder(Rectangle.NO_BORDER);
			imageTable.addCell(cell);
			cellsAdded++;
		} else {
			for(String key : keys) {
				// Each matching value is a file name relative to the form instance.
				String fname = values.get(key);

				cell = loadImage(fname, THUMB_WIDTH);
				cell.setBorder(Rectangle.NO_BORDER);

				imageTable.addCell(cell);
				cellsAdded++;
			}
		}
		// fill the rest of the last row with empty cells
		while(cellsAdded < cellCount) {
			cell = new PdfPCell();
			cell.setBorder(Rectangle.NO_BORDER);
			imageTable.addCell(cell);
			cellsAdded++;
		}

		outerTable.addCell(imageTable);
		return outerTable;
	}

	/**
	 * A blank name, a missing file or an undecodable image gives an empty cell; every cell is
	 * still styled as a value cell with at least line height, so the grid keeps its shape.
	 */
	private PdfPCell loadImage(String fname, float width) throws DocumentException {
		File imgFile = null;
		if(!TextUtils.isEmpty(fname)) {
			imgFile = FormFiles.getFormFile(context, instance, fname);
			if(!imgFile.exists()) {
				imgFile = null;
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

			if(img == null) {
				imgCell = new PdfPCell();
			} else {
				img.setBorder(Rectangle.NO_BORDER);
				// The image is fitted to its grid cell, which is narrower than the thumbnail width.
				imgCell = new PdfPCell(img, true);
				imgCell.setPadding(IMAGE_MARGIN);
			}
		} else {
			imgCell = new PdfPCell();
		}
		imgCell.setMinimumHeight(getLineHeight());

		styleCell(imgCell, true);
		return imgCell;
	}

	/**
	 * Only FIELD and CELL kinds show an image, from the field's single value or, if that is empty,
	 * a SketchPad's own file name; other kinds are left to LabelRenderer. The image keeps its
	 * scaled size, centred, rather than being fitted to the cell.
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

			if(imgFile != null) {
				Image img;
				try {
					img = ImageUtil.loadFileToWidth(imgFile, THUMB_WIDTH);
				} catch (MalformedURLException e) {
					throw new DocumentException("Failed to display checkbox image");
				} catch (IOException e) {
					throw new DocumentException("Failed to display checkbox image");
				}

				if(img == null) {
					imgCell = new PdfPCell();
				} else {
					img.setBorder(Rectangle.NO_BORDER);
					imgCell = new PdfPCell(img);
					imgCell.setPadding(IMAGE_MARGIN);
					imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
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


	/**
	 * Collects this row's image keys and sorts them by FormField.getFieldNameForComparing, so the
	 * result does not depend on the map's iteration order.
	 */
	public List<String> listImageKeys(FormComponent component, Long rowIndex) {
		List<String> keys = new ArrayList<String>();
		String prefix = component.getFullDataFieldName(rowIndex) + "(";

		for(String key : values.keySet()) {
			if(key.startsWith(prefix)) {
				keys.add(key);
			}
		}
		// When the first key has no comparable name, the pair compares as equal.
		Collections.sort(keys, new Comparator() {
			public int compare(Object o1, Object o2) {
				return compareFieldNames((String) o1, (String) o2);
			}

			public int compareFieldNames(String e1, String e2) {
				int result = 0;
				String s1 = FormField.getFieldNameForComparing(e1);
				if (s1 != null) {
					String s2 = FormField.getFieldNameForComparing(e2);
					if (e2 != null) {
						result = s1.compareTo(s2);
					}
				}
				return result;
			}
		});
		return keys;
	}
}
