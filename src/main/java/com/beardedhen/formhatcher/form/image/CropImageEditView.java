/*
 * Shows a bitmap with a crop window laid over it and turns that window into a cropped bitmap. The
 * view measures itself to fit the bitmap centre-inside and saves that size, which onLayout then
 * writes into its layout params. The overlay's bitmap rectangle is kept in step on image update,
 * size change, measure and crop-mode change. The crop edges are static Edge coordinates in view
 * pixels: getCroppedImage and getActualCropRect scale them to bitmap pixels, and
 * applyImageTranform uses getCroppedImage. Before display, an image can be rotated according to
 * its EXIF orientation.
 */
package com.beardedhen.formhatcher.form.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beardedhen.common.image.BitmapUtils;
import com.edmodo.cropper.util.ImageViewUtil;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;

public class CropImageEditView extends ImageEditView
{
	private CropOverlayView	cropOverlayView;
	/**
	 * Starting overlay settings, a fixed 3:5 ratio; onImageUpdated and setCroppingMode later
	 * replace the ratio with the view's own width and height.
	 */
	private int	            mGuidelines		= 2;
	private boolean	        mFixAspectRatio	= true;
	private int	            mAspectRatioX	= 3;
	private int	            mAspectRatioY	= 5;

	/**
	 * Size computed in onMeasure and applied to the layout params in onLayout; zero until a bitmap
	 * has been measured.
	 */
	private int	            mLayoutWidth;
	private int	            mLayoutHeight;

	public CropImageEditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		cropOverlayView = new CropOverlayView(context);
		cropOverlayView.setInitialAttributeValues(mGuidelines, mFixAspectRatio, mAspectRatioX, mAspectRatioY);
		// The overlay stays hidden until setCroppingMode(true).
		cropOverlayView.setVisibility(View.GONE);
		cropOverlayView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(cropOverlayView, params);
	}

	@Override
	protected void onImageUpdated()
	{
		super.onImageUpdated();

		if (imageBitmap != null && imageBitmap.getWidth() > 0)
		{
			int w = getWidth();
			int h = getHeight();

			// The overlay covers the whole view and takes its aspect ratio from it, so a 600x400
			// view gives a 600:400 (3:2) crop window, which is then reset.
			cropOverlayView.getLayoutParams().width = w;
			cropOverlayView.getLayoutParams().height = h;

			Rect rect = new Rect(0, 0, w, h);
			cropOverlayView.setBitmapRect(rect);

			cropOverlayView.setAspectRatioX(w);
			cropOverlayView.setAspectRatioY(h);

			cropOverlayView.resetCropOverlayView();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (imageBitmap != null)
		{
			Rect rect = ImageViewUtil.getBitmapRectCenterInside(imageBitmap, this);
			cropOverlayView.setBitmapRect(rect);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		// With a zero dimension, the measurement from super stands and the overlay is left
		// untouched.
		if (widthSize == 0 || heightSize == 0)
			return;

		if (imageBitmap != null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (heightSize == 0)
				heightSize = imageBitmap.getHeight();

			// Calculate the max allowed view ratio given the current size and image
			// dimensions.
			double viewToDrawableRatio = Double.POSITIVE_INFINITY;
			// A ratio is set only in a dimension where the view is smaller than the bitmap. For a
			// 2000x1000 bitmap in a 1000x800 view, the ratios are 0.5 and 0.8; the smaller one
			// wins, giving a 1000x500 image size.
			if (widthSize < imageBitmap.getWidth())
				viewToDrawableRatio = (double) widthSize / (double) imageBitmap.getWidth();

			double heightRatio = Double.POSITIVE_INFINITY;
			if (heightSize < imageBitmap.getHeight())
				heightRatio = (double) heightSize / (double) imageBitmap.getHeight();

			// Set the new image dimensions.
			int imageWidthSize = 0;
			int imageHeightSize = 0;

			if (viewToDrawableRatio == Double.POSITIVE_INFINITY && heightRatio == Double.POSITIVE_INFINITY)
			{
				imageWidthSize = imageBitmap.getWidth();
				imageHeightSize = imageBitmap.getHeight();
			}
			else if (viewToDrawableRatio <= heightRatio)
			{
				imageHeightSize = (int) (viewToDrawableRatio * imageBitmap.getHeight());
				imageWidthSize = widthSize;
			}
			else
			{
				imageWidthSize = (int) (imageBitmap.getWidth() * heightRatio);
				imageHeightSize = heightSize;
			}

			// Determine to max size image we can fit onto the screen.
			int onMeasureWidth = getOnMeasureSpec(widthMode, widthSize, imageWidthSize);
			int onMeasureHeight = getOnMeasureSpec(heightMode, heightSize, imageHeightSize);

			mLayoutWidth = onMeasureWidth;
			mLayoutHeight = onMeasureHeight;

			Rect rect = ImageViewUtil.getBitmapRectCenterInside(imageBitmap.getWidth(), imageBitmap.getHeight(), mLayoutWidth, mLayoutHeight);
			cropOverlayView.setBitmapRect(rect);

			setMeasuredDimension(mLayoutWidth, mLayoutHeight);
		}
		else
		{
			// With no bitmap, the overlay may use the whole measured area.
			cropOverlayView.setBitmapRect(new Rect(0, 0, widthSize, heightSize));
			setMeasuredDimension(widthSize, heightSize);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// Writing the saved size into the layout params makes the parent re-lay out this view at
		// the bitmap-fitted size.
		if (mLayoutWidth > 0 && mLayoutHeight > 0)
		{
			// Resize this view to the measured layout size.
			ViewGroup.LayoutParams cpLayoutParams = getLayoutParams();
			cpLayoutParams.width = mLayoutWidth;
			cpLayoutParams.height = mLayoutHeight;
			setLayoutParams(cpLayoutParams);
		}
	}

	public void setImageBitmap(Bitmap b)
	{
		Log.e("cropper", "setImageBitmap " + b.getWidth() + " x " + b.getHeight());
		imageBitmap = b;
		imageView.setImageBitmap(imageBitmap);
		imageView.invalidate();

		// Reset the crop window once the overlay exists.
		if (cropOverlayView != null)
		{
			cropOverlayView.resetCropOverlayView();
		}

	}

	// rotate the bitmap based on the exif orientation
	public void setImageBitmap(Bitmap b, ExifInterface exif)
	{
		if (b != null)
		{

			Log.e("cropper", "setImageBitmap + exif " + b.getWidth() + " x " + b.getHeight());

			if (exif == null)
			{
				setImageBitmap(b);
			}
			else
			{
				Matrix mat = new Matrix();

				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int rotation = -1;
				switch (orientation)
				{
					case ExifInterface.ORIENTATION_NORMAL:

						rotation = -1;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:

						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:

						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:

						rotation = 270;
						break;
				}

				if (rotation == -1)
				{
					setImageBitmap(b);
				}
				else
				{
					mat.postRotate(rotation);
					Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);

					setImageBitmap(rotatedBitmap);

					b.recycle();
				}
			}
		}
	}

	public Bitmap getCroppedImage(Bitmap bitmap)
	{
		// The scale maps overlay pixels to bitmap pixels: with an overlay 500 wide and a bitmap
		// 2000 wide, scaleX is 4, so a left edge at 50 cuts from x 200. A zero overlay size falls
		// back to a scale of 1.
		float overlayWidth = cropOverlayView.getWidth();
		float originalWidth = (float) bitmap.getWidth();
		float scaleX = overlayWidth > 0 ? originalWidth / overlayWidth : 1f;

		float overlayHeight = cropOverlayView.getHeight();
		float originalHeight = (float) bitmap.getHeight();
		float scaleY = overlayHeight > 0 ? originalHeight / overlayHeight : 1f;

		// Cut out the region under the crop window, then scale it to the source size
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, (int) (Edge.LEFT.getCoordinate() * scaleX), (int) (Edge.TOP.getCoordinate()
		        * scaleY), (int) (scaleX * Edge.getWidth()), (int) (scaleY * Edge.getHeight()));

		// The cut region is enlarged back to the full source dimensions, so the output always has
		// the input bitmap's size.
		newBitmap = BitmapUtils.scaleBitmap(newBitmap, bitmap.getWidth(), bitmap.getHeight());

		return newBitmap;
	}

	@Override
	protected Bitmap applyImageTranform(Bitmap bitmap)
	{
		return getCroppedImage(bitmap);
	}
	
	/**
	 * Maps the crop window to bitmap coordinates by using where the image actually sits in
	 * imageView: for a 1000x500 bitmap in a 500x500 view, the rectangle is (0,125)-(500,375) and
	 * the scale is 2, so a crop at (50,150) starts at (100,50). The result is clamped to the
	 * bitmap's bounds.
	 */
	public RectF getActualCropRect() {
        final Rect bitmapRect = ImageViewUtil.getBitmapRectCenterInside(imageBitmap, imageView);

        // Scale factor between the source image's dimensions and the displayed dimensions.
        final float scaleFactorWidth = imageBitmap.getWidth() / (float) bitmapRect.width();
        final float scaleFactorHeight = imageBitmap.getHeight() / (float) bitmapRect.height();
       
        final float cropLeft = Edge.LEFT.getCoordinate() - bitmapRect.left;
        final float cropTop = Edge.TOP.getCoordinate() - bitmapRect.top;
        final float cropWidth = Edge.getWidth();
        final float cropHeight = Edge.getHeight();
        
        final float left = cropLeft * scaleFactorWidth;
        final float top = cropTop * scaleFactorHeight;
        
        final float leftAdjust = Math.max(0, left);
        final float topAdjust = Math.max(0, top);
        final float rightAdjust = Math.min(imageBitmap.getWidth(), (scaleFactorWidth * cropWidth) + left);
        final float bottomAdjust = Math.min(imageBitmap.getHeight(), (scaleFactorHeight * cropHeight) + top);
        
        return new RectF(leftAdjust, topAdjust, rightAdjust, bottomAdjust);
    }

	public void setFixedAspectRatio(boolean fixAspectRatio)
	{
		cropOverlayView.setFixedAspectRatio(fixAspectRatio);
	}

	public void setGuidelines(int guidelines)
	{
		cropOverlayView.setGuidelines(guidelines);
	}

	/**
	 * The overlay receives both values at once; they shape the crop window only while a fixed
	 * aspect ratio is on.
	 */
	public void setAspectRatio(int aspectRatioX, int aspectRatioY)
	{
		mAspectRatioX = aspectRatioX;
		cropOverlayView.setAspectRatioX(mAspectRatioX);

		mAspectRatioY = aspectRatioY;
		cropOverlayView.setAspectRatioY(mAspectRatioY);
	}

	private static int getOnMeasureSpec(int measureSpecMode, int measureSpecSize, int desiredSize)
	{

		int spec;
		if (measureSpecMode == View.MeasureSpec.EXACTLY)
		{
			// Must be this size
			spec = measureSpecSize;
		}
		else if (measureSpecMode == View.MeasureSpec.AT_MOST)
		{
			// Can't be bigger than...
			spec = Math.min(desiredSize, measureSpecSize);
		}
		else
		{
			// Be whatever you want
			spec = desiredSize;
		}

		return spec;
	}

	public void setCroppingMode(boolean visible)
	{
		cropOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);

		if (visible)
		{
			// The crop window starts out covering the whole view, with a view-shaped ratio, and
			// each edge is then snapped to the image view's bounds.
			int w = getWidth();
			int h = getHeight();
			Rect rect = new Rect(0, 0, w, h);

			cropOverlayView.setBitmapRect(rect);

			cropOverlayView.setAspectRatioX(getWidth());
			cropOverlayView.setAspectRatioY(getHeight());

			Edge.LEFT.snapToView(imageView);
			Edge.RIGHT.snapToView(imageView);
			Edge.TOP.snapToView(imageView);
			Edge.BOTTOM.snapToView(imageView);
		}
	}

	@Override
	public boolean isCropped()
	{
		// Compares the crop window's span with this view's size: a 600-wide view with a crop
		// 599.95 wide differs by 0.05 and counts as uncropped.
		int imageWidth = getWidth();
		int imageHeight = getHeight();

		float totalWidth = Edge.getWidth();
		float totalHeight = Edge.getHeight();

		float diffWidth = imageWidth - totalWidth;
		float diffHeight = imageHeight - totalHeight;

		// Only a shortfall over 0.1 px counts. Values from Edge.getWidth() and Edge.getHeight() at or
		// above the view size give false.
		return diffWidth > 0.1f || diffHeight > 0.1f;
	}	
}
