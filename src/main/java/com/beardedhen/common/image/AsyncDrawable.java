/*
 * Shows a placeholder bitmap and holds a weak link to the ImageLoader.BitmapTask that is loading
 * into the view, so the view can find its task without keeping it alive.
 */
package com.beardedhen.common.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {

    private final WeakReference<ImageLoader.BitmapTask> bitmapTaskRef;

    public AsyncDrawable(ImageLoader.BitmapTask bitmapTask, Bitmap bitmap) {
        super(bitmap);
        bitmapTaskRef = new WeakReference<ImageLoader.BitmapTask>(bitmapTask);
    }

    public ImageLoader.BitmapTask getBitmapTask() {
        return bitmapTaskRef.get();
    }
}
