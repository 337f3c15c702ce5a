/*
 * Turns Android bitmaps from files, storage directories or app resources into iText images by
 * PNG-encoding them into memory. Scaling is done either while decoding, through BitmapUtils, or
 * afterwards with scaleToFit, which keeps the aspect ratio within the given box. A null bitmap
 * gives a null image rather than an exception, so callers check for null.
 */
package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtil {

	private static final int PNG_QUALITY = 80;

	/**
	 * The bitmap is reduced while decoding, so the embedded PNG is smaller as well as the
	 * displayed size.
	 */
	public static Image loadScaledFile(File imgFile, int width, int height) throws IOException, BadElementException {
		Bitmap bitmap = BitmapUtils.decodeScaled(imgFile.getAbsolutePath(), width, height, true);
		return encodeBitmap(bitmap);
	}

	/**
	 * Scales an image file to a target width, keeping its aspect ratio, and returns null when its
	 * size cannot be read.
	 */
	public static Image loadFileToWidth(File imgFile, float width) throws IOException, BadElementException {
		Bitmap bitmap = BitmapUtils.decodeFile(imgFile.getAbsolutePath());

		//determine size
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the pixel size without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;

		Image img = null;
		// Height keeps the aspect ratio: a 1600 × 1200 image at width 200 gives a ratio of 8 and a
		// height of 150; a zero dimension is logged and yields null.
		if (imgWidth != 0 && imgHeight != 0) {
			final float scaleRatio = imgWidth / width;
			float height = imgHeight / scaleRatio;

			img = scaleBitmap(bitmap, (int)width, (int)height);
		} else {
			Log.e("ExampleSoft", "Failed to scaleBitmap, width or height = 0");
		}
		return img;
	}

	/**
	 * The file is loaded at full size from the resolved directory, with no scaling.
	 */
	public static Image loadFormImage(Context context, StorageDirs.Directory imageDir, String filename) throws IOException, BadElementException {
		File dir = StorageDirs.getDirectory(context, imageDir, null);
		String filepath = dir.getAbsolutePath() + File.separator + filename;
		Bitmap bitmap = BitmapUtils.decodeFile(filepath);
		return encodeBitmap(bitmap);
	}

	/**
	 * scaleToFit changes only the displayed size; the embedded image keeps all its pixels.
	 */
	public static Image scaleBitmap(Bitmap bitmap, int width, int height) throws IOException, BadElementException {
		Image img = encodeBitmap(bitmap);
		if(img != null) {
			img.scaleToFit(width, height);
		}
		return img;
	}

	/**
	 * Encodes the bitmap as PNG in memory; Image.getInstance detects the format from those bytes.
	 */
	public static Image encodeBitmap(Bitmap bitmap) throws IOException, BadElementException {
		Image img = null;
		if (bitmap != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value here.
			bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, byteStream);
			byte[] bytes = byteStream.toByteArray();
			img = Image.getInstance(bytes);
		}
		return img;
	}

	/**
	 * The resource must be a bitmap drawable, or the cast throws ClassCastException.
	 */
	public static Image loadResourceScaled(Context context, int imageId, int width, int height) throws BadElementException, IOException {
		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imageId);
		return scaleBitmap(drawable.getBitmap(), width, height);
	}

	public static Image loadResource(Context context, int imageId) throws BadElementException, IOException {
		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imageId);
		return encodeBitmap(drawable.getBitmap());
	}
}
