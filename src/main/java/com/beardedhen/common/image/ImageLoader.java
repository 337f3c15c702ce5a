/*
 * Loads remote images into ImageViews on background tasks. load puts an AsyncDrawable into the
 * view; it holds the placeholder and a weak link to a new BitmapTask, so the view records which
 * task owns it. shouldLoad reads that drawable back first: a task already fetching the same URL is
 * kept, and any other task is cancelled. The task downloads over HTTP and decodes through
 * FlushedInputStream. It sets the result only if the view still points at that same task.
 */
package com.beardedhen.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Allows remote images to be loaded onto ImageViews with asynchronous network operations.
 */
public class ImageLoader {

    public void load(String url, ImageView imageView, Bitmap placeholder) {

        if (shouldLoad(url, imageView)) {
            BitmapTask bitmapTask = new BitmapTask(imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(bitmapTask, placeholder);
            // The drawable must be set before execute, so that later shouldLoad calls and the
            // task's applyBitmap can find this task through the view.
            imageView.setImageDrawable(asyncDrawable);
            bitmapTask.execute(url);
        }
    }

    /**
     * Ensures that the BitmapTask attached to the ImageView is not loading the same URL.
     * If it is, then the call is ignored and "false" is returned.
     */
    private boolean shouldLoad(String url, ImageView imageView) {

        boolean shouldLoad = true;
        BitmapTask bitmapTask = getBitmapTask(imageView);

        if (bitmapTask != null) {
            // url is only assigned once doInBackground starts. A second call for the same URL
            // before then sees null, cancels this task and starts a new one.
            boolean bound = bitmapTask.url != null;
            if (bound && bitmapTask.url.equals(url)) {
                shouldLoad = false;
            } else {
                // The replaced task can no longer be reached from the view, so its result is
                // dropped even if it finishes.
                bitmapTask.cancel(true);
            }
        }

        return shouldLoad;
    }

    /**
     * Returns null when the view is null, when it shows anything but an AsyncDrawable, or when the
     * task has been garbage collected.
     */
    private BitmapTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable)drawable).getBitmapTask();
            }
        }

        return null;
    }

    /**
     * Makes skip keep going until n bytes are passed or the stream ends, instead of stopping at
     * the first call that skips nothing.
     */
    private static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;

            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // A zero skip can mean a stall or the end, and reading one byte tells them apart.
                // For example, with n = 10, a skip of 4, then 0, then one byte read gives 5 so
                // far.
                if (bytesSkipped == 0L)  {
                    int bytes = read();
                    if (bytes < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * An AsyncTask for downloading a Bitmap from a URL and placing it in an ImageView.
     */
    class BitmapTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private String url;

        public BitmapTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        /**
         * Download the bitmap at the specified url
         */
        protected Bitmap downloadBitmap(String... params) {
            url = params[0];
            return fetchBitmap(params[0]);
        }

        private Bitmap fetchBitmap(String bitmapUrl) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(bitmapUrl);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                final int statusCode = response.getStatusLine().getStatusCode();

                // Any status other than 200 yields null, and applyBitmap still sets that null on
                // the view, which clears the placeholder.
                if (statusCode != HttpStatus.SC_OK) {
                    Log.w("BeardedHen", "Error " + statusCode + " while retrieving bitmap from " + bitmapUrl);
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    FlushedInputStream inputStream = null;
                    try {
                        inputStream = new FlushedInputStream(entity.getContent());
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // This runs even when decoding throws, so the stream is closed and the
                        // rest of the entity is consumed.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                // Network failures and decode failures both land here, and aborting the request
                // ends the connection before null is returned.
                httpGet.abort();
                Log.w("BeardedHen", "Error while retrieving bitmap from " + bitmapUrl, e);
            }

            return null;
        }

        protected void applyBitmap(Bitmap bitmap) {

            if (isCancelled()) {
                bitmap = null;
            }

            // If the view has been collected, getBitmapTask returns null, the identity check fails
            // and nothing is set.
            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                BitmapTask bitmapTask = getBitmapTask(imageView);

                // Only set the Bitmap if caller's task has not been replaced
                if (this == bitmapTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
