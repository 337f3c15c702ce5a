package com.beardedhen.formhatcher.pdf.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.formhatcher.file.StorageDirs;
import com.c.b.d_2;
import com.c.b.v;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtil {

	private static final int PNG_QUALITY = 80;

	public static v loadScaledFile(File imgFile, int width, int height) throws IOException, d_2 {
		Bitmap bitmap = BitmapUtils.decodeScaled(imgFile.getAbsolutePath(), width, height, true);
		return encodeBitmap(bitmap);
	}

	/**
	 * Returns null when the bounds can't be read; the height keeps the aspect ratio, so a 400x300
	 * image at width 200 becomes 200x150.
	 */
	public static v loadFileToWidth(File imgFile, float width) throws IOException, d_2 {
		// The image is decoded a second time with bounds only, because the sizes are read from the
		// file and not from this bitmap.
		Bitmap bitmap = BitmapUtils.decodeFile(imgFile.getAbsolutePath());

		//determine size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;

		v img = null;
		if (imgWidth != 0 && imgHeight != 0) {
			final float scaleRatio = imgWidth / width;
			float height = imgHeight / scaleRatio;

			// Width and height are truncated to whole units before the image is scaled.
			img = scaleBitmap(bitmap, (int)width, (int)height);
		} else {
			Log.e("ExampleSoft", "Failed to scaleBitmap, width or height = 0");
		}
		return img;
	}

	public static v loadFormImage(Context context, StorageDirs.Directory imageDir, String filename) throws IOException, d_2 {
		File dir = StorageDirs.getDirectory(context, imageDir, null);
		String filepath = dir.getAbsolutePath() + File.separator + filename;
		Bitmap bitmap = BitmapUtils.decodeFile(filepath);
		return encodeBitmap(bitmap);
	}

	public static v scaleBitmap(Bitmap bitmap, int width, int height) throws IOException, d_2 {
		v img = encodeBitmap(bitmap);
		if(img != null) {
			img.d(width, height);
		}
		return img;
	}

	/**
	 * Returns null for a null bitmap; PNG is lossless, so the quality value has no effect.
	 */
	public static v encodeBitmap(Bitmap bitmap) throws IOException, d_2 {
		v img = null;
		if (bitmap != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, byteStream);
			byte[] bytes = byteStream.toByteArray();
			img = v.a(bytes);
		}
		return img;
	}

	public static v loadResourceScaled(Context context, int imageId, int width, int height) throws d_2, IOException {
		// The cast requires the resource to be a bitmap drawable, so any other drawable type
		// throws ClassCastException.
		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imageId);
		return scaleBitmap(drawable.getBitmap(), width, height);
	}

	public static v loadResource(Context context, int imageId) throws d_2, IOException {
		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imageId);
		return encodeBitmap(drawable.getBitmap());
	}
}
