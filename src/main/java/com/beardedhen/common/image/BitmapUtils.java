package com.beardedhen.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility methods for manipulating Bitmaps.
 */
public class BitmapUtils {

    /**
     * JPEG quality (0-100) used when no quality is given; PNG ignores it.
     */
    private static final int DEFAULT_QUALITY = 80;


    /**
     * Decodes an image file as ARGB_8888 without scaling or dithering.
     */
    public static Bitmap decodeFile(String path) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // No density scaling or dithering, so pixel dimensions match the file.
        opts.inScaled = false;
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Scale an image which has the same aspect-ratio to the requested width.
     * @param path local path to image
     * @param maxWidth desired maximum width in physical pixels
     * @param scaleUp whether to scale up the bitmap to fill the maxWidth
     * @return a new Bitmap
     */
    public static Bitmap decodeScaledWidth(String path, int maxWidth, boolean scaleUp) {
        return decodeScaled(path, maxWidth, 0, scaleUp);
    }

    /**
     * Scale an image which has the same aspect-ratio to the requested width.
     * @param path local path to image
     * @param maxWidth desired maximum width in physical pixels
     * @param scaleUp whether to scale up the bitmap to fill the maxWidth
     * @return a new Bitmap
     */
    public static Bitmap decodeScaledToWidth(String path, int maxWidth, boolean scaleUp) {
        // Same as decodeScaledWidth; a height of 0 means only width limits the size.
        return decodeScaled(path, maxWidth, 0, scaleUp);
    }

    /**
     * Scale an image which has the same aspect-ratio to the requested height.
     * @param path local path to image
     * @param height desired maximum height in physical pixels
     * @param scaleUp whether to scale up the bitmap to fill the maxHeight
     * @return a new Bitmap
     */
    public static Bitmap decodeScaledHeight(String path, int height, boolean scaleUp) {
        return decodeScaled(path, 0, height, scaleUp);
    }

    /**
     * Scale an image which can be bounded by the specified width or height
     * @param path local path to image
     * @param maxWidth desired maximum width in physical pixels
     * @param maxHeight desired maximum height in physical pixels
     * @param scaleUp whether to scale up the bitmap to fill the maxWidth and maxHeight
     * @return a new Bitmap
     */
    public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight, boolean scaleUp) {

        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            opts.inScaled = false;
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Retrieve width and height
            BitmapFactory.decodeFile(path, opts);
            final int width = opts.outWidth;
            final int height = opts.outHeight;

            // The check passes if either dimension is known; a failed bounds decode leaves both at
            // -1.
            if (width > 0 || height > 0) {

                // Calculate inSampleSize
                int inSampleSize = calculateInSampleSize(opts, maxWidth, maxHeight);

                // Read the image stripped and scaled
                opts = new BitmapFactory.Options();
                opts.inSampleSize = inSampleSize;

                Bitmap scaledBitmap = BitmapFactory.decodeFile(path, opts);
                // Without scaleUp the result is only power-of-two subsampled and may still exceed
                // the limits. With scaleUp a null decode falls through to return null.
                if (scaleUp) {
                    if (scaledBitmap != null) {
                        // Use the maximum height or width - whichever is smaller.
                        return scaleBitmap(scaledBitmap, maxWidth, maxHeight);
                    }
                } else {
                    return scaledBitmap;
                }
            } else {
                Log.e("BeardedHen", "Failed to scaleBitmap, width or height = 0");
            }
        }

        return null;
    }

    /**
     * Returns the largest power of two that keeps both halved sides above their limits. For
     * example, 4000x3000 with a 1000x1000 limit: 2000/2 and 1500/2 both exceed 1000, giving 2; at
     * 4, 375 fails, so 2 is returned and the image decodes to 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options opts, int maxWidth, int maxHeight) {

        final int imageHeight = opts.outHeight;
        final int imageWidth = opts.outWidth;

        int inSampleSize = 1;

        if (imageHeight > maxHeight || imageWidth > maxWidth) {

            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Both sides must stay above their limits. A limit of 0 on one side makes that test
            // depend only on the other side, and a 0x0 limit loops until the quotients reach 0.
            while ((halfHeight / inSampleSize) > maxHeight
                    && (halfWidth / inSampleSize) > maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Scales an image up to the desired width and/or height
     * @param bitmap the source bitmap
     * @param width desired width in physical pixels
     * @param height desired height in physical pixels
     * @return a new Bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {

        if (bitmap != null) {
            final int imageWidth = bitmap.getWidth();
            final int imageHeight = bitmap.getHeight();

            // By default the height fits; when both are given, the smaller ratio wins so the image
            // fits inside the box.
            float scaleRatio = (float)height / imageHeight;
            float widthRatio = (float)width / imageWidth;

            if (width != 0 && height != 0) {
                if (scaleRatio > widthRatio) {
                    scaleRatio = widthRatio;
                }
            } else if (width != 0) {
                scaleRatio = widthRatio;
            }

            // The result is truncated; for example, 1000x750 at ratio 0.8 gives 800x600.
            final int newWidth = (int)(imageWidth * scaleRatio);
            final int newHeight = (int)(imageHeight * scaleRatio);

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } else {
            return null;
        }
    }

    /**
     * Scales a bitmap intended bounded by width or height, whilst maintaining aspect-ratio.
     * @param path the local path to the large original image
     * @param width desired maximum width in physical pixels
     * @param height desired maximum height in physical pixels
     * @throws java.io.FileNotFoundException if the path is invalid
     */
    public static void resizeAndSave(String path, int width, int height) throws FileNotFoundException {
        resizeAndSaveWithQuality(path, width, height, DEFAULT_QUALITY);
    }

    /**
     * Scales a bitmap intended bounded by width or height, whilst maintaining aspect-ratio.
     * @param path the local path to the large original image
     * @param width desired maximum width in physical pixels
     * @param height desired maximum height in physical pixels
     * @param quality quality of the saved image (0-100%)
     * @throws java.io.FileNotFoundException if the path is invalid
     */
    public static void resizeAndSaveWithQuality(String path, int width, int height, int quality) throws FileNotFoundException {

        // Decodes with scaleUp, so the saved image is resized to fit width by height.
        Bitmap bitmap = decodeScaled(path, width, height, true);
        if (bitmap != null) {

            try {
                // Insert correct orientation if defined
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                int degreesToRotate = 0;

                // The cases fall through deliberately: 270 gives -270, 180 gives -180 and 90 gives
                // -90. The sign is flipped below to give a clockwise rotation.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degreesToRotate -= 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degreesToRotate -= 90;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degreesToRotate -= 90;
                        break;
                }

                if (degreesToRotate != 0) {
                    Log.i("BeardedHen", "Rotating " + degreesToRotate + "degrees: " + path);
                    bitmap = rotateBitmap(bitmap, degreesToRotate * -1);
                }
            } catch (IOException e) {
                // An unreadable EXIF header leaves the bitmap unrotated; it is still saved.
                Log.e("BeardedHen", "Unable to read exif info from file " + path, e);
            }

            // Overwrites the original file, using PNG or JPEG by extension.
            FileOutputStream fos = new FileOutputStream(path);
            try {
                bitmap.compress(getCompressFormat(path), quality, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("BeardedHen", "Unable to close file " + path, e);
                }
            }

        }
    }

    /**
     * Returns null for an empty path, so the getters return 0 or false.
     */
    private static BitmapFactory.Options readOptions(String path) {
        BitmapFactory.Options opts = null;
        if (!TextUtils.isEmpty(path)) {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
        }

        return opts;
    }

    /**
     * Gets the image height of a file.
     * @param path local path to image
     * @return height in physical pixels
     */
    public static int getImageHeight(String path) {
        BitmapFactory.Options opts = readOptions(path);
        return opts != null ? opts.outHeight : 0;
    }

    /**
     * Gets the image width of a file.
     * @param path local path to image
     * @return width in physical pixels
     */
    public static int getImageWidth(String path) {
        BitmapFactory.Options opts = readOptions(path);
        return opts != null ? opts.outWidth : 0;
    }

    /**
     * States if the height is greater than the width.
     * @param path local path to image
     * @return whether portrait-orientation
     */
    public static boolean isPortrait(String path) {
        BitmapFactory.Options opts = readOptions(path);
        return opts != null && (opts.outHeight > opts.outWidth);
    }

    /**
     * Adds a watermark text to a photo.
     * @param mutableBitmap the source bitmap
     * @param watermarkText the watermark to insert on the bottom right of the image
     * @param widthRatio fraction of the image width the text should span; values above 0.9 are clamped to 0.9
     * @return a bitmap with watermark applied
     */
    public static Bitmap addWatermark(Bitmap mutableBitmap, String watermarkText, float widthRatio, int textColor) {

        if (!TextUtils.isEmpty(watermarkText)) {
            // Capped so the text spans at most 90% of the bitmap width.
            float widthFraction = widthRatio > 0.9F ? 0.9F : widthRatio;

            // Create a mutable bitmap
            Bitmap newBitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();

            paint.setTextSize(fitTextSize(paint, mutableBitmap.getWidth() * widthFraction, watermarkText));
            paint.setColor(textColor);

            // Insert the original mutableBitmap
            canvas.drawBitmap(mutableBitmap, 0, 0, null);

            // Insert the watermark text
            Rect textBounds = new Rect();
            paint.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);

            float textLength = textBounds.width();
            float textHeight = textBounds.height();

            // The right margin is width/20, about 5%. y is the baseline, so descenders can sit
            // near the bottom edge.
            float x = canvas.getWidth() - textLength - (mutableBitmap.getWidth() / 20); // 5% margin from right
            float y = canvas.getHeight() - textHeight;

            canvas.drawText(watermarkText, x, y, paint);

            return newBitmap;
        } else {
            return mutableBitmap;
        }
    }

    /**
     * Adds a watermark text to a photo.
     * @param context Android application context
     * @param mutableBitmap the source bitmap
     * @param watermarkText the watermark to insert on the bottom right of the image
     * @param textSizeResId the dimension resource id of the text size
     * @return a bitmap with watermark applied
     */
    public static Bitmap addTextOverlay(Context context, Bitmap mutableBitmap, String watermarkText, int textSizeResId, int textColor) {

        if (!TextUtils.isEmpty(watermarkText)) {

            // Create a mutable bitmap
            Bitmap newBitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();

            // textSizeResId is a dimension resource id resolved to pixels, not a raw dp value.
            paint.setTextSize(context.getResources().getDimensionPixelSize(textSizeResId));
            paint.setColor(textColor);

            // Insert the original mutableBitmap
            canvas.drawBitmap(mutableBitmap, 0, 0, null);

            // Insert the watermark text
            Rect textBounds = new Rect();
            paint.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);

            float textLength = textBounds.width();
            float textHeight = textBounds.height();

            float x = canvas.getWidth() - textLength - (mutableBitmap.getWidth() / 20); // 5% margin from right
            float y = canvas.getHeight() - textHeight;

            canvas.drawText(watermarkText, x, y, paint);

            return newBitmap;
        } else {
            return mutableBitmap;
        }
    }

    /**
     * Measures at 48px and scales linearly. For example, text 240px wide at 48px with maxLength
     * 480 gives a size of 96. Text with zero measured width divides by zero.
     */
    private static float fitTextSize(Paint paint, float maxLength, String text) {
        final float baseTextSize = 48f;
        paint.setTextSize(baseTextSize);

        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        return baseTextSize * maxLength / textBounds.width();
    }

    /**
     * Encode a bitmap to a base-64 encoded string using {@link #DEFAULT_QUALITY} as the
     * compression factor.
     * @param path the local path to the image
     * @return a Base64 encoded string
     */
    public static String encodeBase64Default(String path) {
        return encodeBase64(path, DEFAULT_QUALITY);
    }

    /**
     * Decodes a base-64 encoded string and writes the bytes to a file.
     * @param base64Bitmap the bitmap represent as in encoded String
     * @param path where the image file should be written on the device
     */
    public static void decodeBase64ToFile(String base64Bitmap, String path) throws IOException {

        // Flag 0 is Base64.DEFAULT; the bytes are written as they are, without decoding them as an
        // image.
        byte[] bytes = Base64.decode(base64Bitmap, Base64.DEFAULT);
        FileOutputStream fos = null;

        try {
            File f = new File(path);
            fos = new FileOutputStream(f);
            fos.write(bytes);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static Bitmap.CompressFormat getCompressFormat(String path) {
        // Any extension other than .png, case-insensitive, is written as JPEG.
        return path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * Encode a bitmap to a base-64 encoded string with a compression factor.
     * @param path the local path to the image
     * @param quality the quality factor to use when compressing the image
     * @return a Base64 encoded string
     */
    public static String encodeBase64(String path, int quality) {
        String base64Bitmap = null;

        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = null;
            try {

                // Decodes at full size; the bitmap is recycled in finally to free its pixels
                // promptly.
                bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    Bitmap.CompressFormat compressFormat = getCompressFormat(path);
                    ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

                    bitmap.compress(compressFormat, quality, byteOutStream);

                    base64Bitmap = Base64.encodeToString(byteOutStream.toByteArray(), Base64.DEFAULT);
                }

            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        return base64Bitmap;
    }

    /**
     * orientation is in degrees, positive meaning clockwise. The result is a new bitmap, and the
     * source is not recycled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(orientation);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
}
