/*
 * Stacks a DrawableView over an ImageView so a user can sketch on a blank canvas or annotate a
 * picture loaded from a file. Loading a picture waits for the first layout pass, because the shown
 * copy and the drawing area are sized from this view's width and height. save lays the drawing,
 * scaled to match, over the full-size picture, or uses the drawing alone, optionally adds a text
 * overlay and the subclass transform, and writes PNG. onImageUpdated, isCropped and
 * applyImageTranform are overridable hooks with do-nothing defaults here.
 */
package com.beardedhen.formhatcher.form.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.beardedhen.common.image.BitmapUtils;
import com.beardedhen.formhatcher.form.image.DrawableView.StrokeWidth;
import com.beardedhen.formhatcher.form.image.DrawableView.UndoListener;
import com.formsonmobile.lite.custom.R;

import java.io.FileOutputStream;

/**
 * The edit view where an image can be annotated and cropped
 */
public class ImageEditView extends FrameLayout {

	protected ImageView imageView;
	private DrawableView drawableView;
	/**
	 * Full-size decoded picture, used by save as the base layer; the ImageView shows a separate
	 * copy scaled to this view.
	 */
	protected Bitmap imageBitmap;
	/**
	 * Set by the layout listener; until then setImage only stores the filename.
	 */
	private boolean viewLaidout;
	private String imageFilename = null;

	public ImageEditView(Context context, AttributeSet attrs) {

		super(context, attrs);
		viewLaidout = false;
		setClickable(true);


		// create image view and add to overall layout
		imageView = new ImageView(context);
		imageView.setClickable(false);
		imageView.setVisibility(View.GONE);
		// CENTER shows the scaled copy at its own size in the middle, matching the drawing view's
		// centred gravity so strokes line up over the picture.
		imageView.setScaleType(ScaleType.CENTER);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		addView(imageView, imageParams);


		// create drawable view
		drawableView = new DrawableView(context, attrs);
		drawableView.setClickable(false);
		LayoutParams drawParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		drawParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		addView(drawableView, drawParams);

		// once first laidout, set the image
		ViewTreeObserver observer = getViewTreeObserver();
		// The listener stays registered, so each layout pass calls updateImage again while a
		// filename is set; the full-size decode runs only while imageBitmap is null.
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				if (imageFilename != null) {
					updateImage(imageFilename);
				}
				viewLaidout = true;
			}
		});
	}

	public void disableTouchEvents() {
		drawableView.disableTouchEvents();
	}

	public void setPromptText(final String text) {
		drawableView.setPromptText(text);
	}

	public void setWidth(StrokeWidth width) {
		drawableView.setWidth(width);
	}

	/**
	 * isCropped is always false here, so this reduces to the drawing's state unless a subclass
	 * overrides isCropped.
	 */
	public boolean isUpdated() {
		return drawableView.isUpdated() || isCropped();
	}

	public void setColour(int colour) {
		drawableView.setColour(colour);
	}

	public boolean isCropped() {
		return false;
	}

	public void undo() {
		drawableView.undo();
	}

	public void redo() {
		drawableView.redo();
	}

	public void markUpdated() {
		drawableView.markUpdated();
	}


	/**
	 * Forgets the picture and every stroke, then runs onImageUpdated so subclasses can react.
	 */
	public void clear() {
		imageBitmap = null;
		imageFilename = null;
		imageView.setImageBitmap(null);
		drawableView.clear();
		onImageUpdated();
	}


	public void setImage(String imageFilename) {

		this.imageFilename = imageFilename;
		if (viewLaidout) {
			// view already created, directly update
			updateImage(imageFilename);
		} else {
			// view first being laided out, let the
			// layout update trigger the change.. otherwise
			// getWidth()/getHeight() will be 0
			this.imageFilename = imageFilename;
		}
	}

	protected void onImageUpdated() {
		// stub
	}

	/**
	 * Does nothing if the full-size decode fails; otherwise the drawing area is matched to the
	 * shown copy, given a transparent background so the picture shows through, and its prompt
	 * removed.
	 */
	private void updateImage(final String imageFilename) {

		if (imageBitmap == null) {
			imageBitmap = BitmapUtils.decodeFile(imageFilename);
		}

		if (imageBitmap != null) {
			Bitmap bmp = BitmapUtils.decodeScaled(imageFilename, getWidth(), getHeight(), true);

			if (bmp != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bmp);
				// Sizing the drawing area to the scaled copy keeps strokes over the shown picture
				// and gives getDrawing that copy's aspect ratio.
				drawableView.getLayoutParams().width = bmp.getWidth();
				drawableView.getLayoutParams().height = bmp.getHeight();
			}

			drawableView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			setPromptText(null);
			onImageUpdated();
		}
	}

	public void save(FileOutputStream fos, int sketchWidth, int sketchHeight, boolean cropToFrame) {
		save(fos, sketchWidth, sketchHeight, null, cropToFrame);
	}


	/**
	 * Saves the image onto a file output stream. Optionally overlays text on the image.
	 * @param watermark text to overlay, or null for none
	 */
	public void save(FileOutputStream fos, int sketchWidth, int sketchHeight, String watermark, boolean cropToFrame) {

		Bitmap combinedBitmap;

		// With a picture, the output is the picture's full size, and getDrawing scales the drawing
		// to fit inside it before it is drawn from the top-left corner.
		if (imageBitmap != null) {

			combinedBitmap = Bitmap.createBitmap(
					imageBitmap.getWidth(), imageBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(combinedBitmap);
			canvas.drawBitmap(imageBitmap, 0f, 0f, null);

			canvas.drawBitmap(drawableView.getDrawing(imageBitmap.getWidth(), imageBitmap.getHeight()),
					0f, 0f, null);

		} else {

			// Without a picture, the output is a copy of the drawing, white background included,
			// scaled to fit within sketchWidth by sketchHeight.
			combinedBitmap = Bitmap.createBitmap(
					drawableView.getDrawing(sketchWidth, sketchHeight));

			Canvas canvas = new Canvas(combinedBitmap);
		}

		if (watermark != null) {
			combinedBitmap = BitmapUtils.addTextOverlay(getContext(),
					combinedBitmap,
					watermark,
					R.dimen.text_size_printed_signature_overlay,
					Color.BLACK);
		}

		if (cropToFrame) {
			combinedBitmap = applyImageTranform(combinedBitmap);
		}

		// PNG is lossless, so the quality value 100 has no effect; the stream is not closed here
		// and stays with the caller.
		combinedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	}

	protected Bitmap applyImageTranform(Bitmap sourceBitmap) {
		return sourceBitmap;
	}



	/**
	 * Forwards the enabled state to both child views.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		drawableView.setEnabled(enable);
		imageView.setEnabled(enable);
	}

	public void addUndoListener(UndoListener undoListener) {
		drawableView.addUndoListener(undoListener);
	}
}
