/*
 * Drives the image viewer from the edit screen of a new site_inspection form and checks the saved
 * bitmaps pixel by pixel. One test opens the sketch field, changes pen colour and size, draws a
 * stroke and confirms. The other fills a gallery slot with a camera photo, crops it by dragging
 * the overlay's corner and confirms. Both tests read the saved file from the request intent's
 * EXTRA_IMAGE_FILE extra and compare it with the value the field now holds.
 */
package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beardedhen.formhatcher.config.AppPreferences;
import com.beardedhen.formhatcher.view.EditScreen;
import com.beardedhen.formhatcher.view.PhotoGalleryView;
import com.beardedhen.formhatcher.view.PhotoView;
import com.beardedhen.formhatcher.view.SketchFieldView;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap, Canvas and BitmapFactory produce real pixels, which every
 * colour check below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test: a fresh database, the shipped definitions copied and loaded, the
        // fake media provider registered for the camera step, and AsyncTask work run inline.
        EditScreen.prepare();
    }

    @Test
    public void sketchOnTheDefinitionsBackgroundIsDrawnWithTheNextPenAndSaved() throws Exception {
        // Opens a new form with its site name filled and switches to the tab at index 1, where the
        // details- fields are looked up.
        Activity edit = EditScreen.open(1);
        SketchFieldView sketch = EditScreen.field(edit, SketchFieldView.class, "details-site_sketch");
        // Kept so the assertNotEquals below proves that confirming replaced the field's value.
        String background = sketch.getValueFields(false).get(0).getFieldValue();
        sketch.findViewById(R.id.edit_field_container).performClick();
        Intent request = shadowOf(edit).getNextStartedActivity();
        // The default passed here is true, so the assertion fails both when the extra is absent
        // and when it allows cropping.
        assertFalse(request.getBooleanExtra("com.beardedhen.formhatcher.EXTRA_IS_CROPPING_ALLOWED", true));

        Activity viewer = AppDriver.start(request);
        // One tap each on pen colour and pen size; the assertions after confirming expect colour 1
        // and size 2 to be stored.
        viewer.findViewById(R.id.photo_viewer_pen_colour).performClick();
        viewer.findViewById(R.id.photo_viewer_pen_size).performClick();
        EditScreen.draw(viewer.findViewById(R.id.photo_viewer_image));
        AppDriver.shot(viewer, "image-viewer-sketch");
        viewer.findViewById(R.id.photo_viewer_confirm).performClick();
        AppDriver.idle();
        // Confirming must close the viewer by itself.
        assertTrue(viewer.isFinishing());
        // Read back through the edit activity's context, so the pen choice is checked as stored
        // preferences and not as viewer state.
        assertEquals(1, (int) AppPreferences.getCurrentPenColour(edit));
        assertEquals(2, (int) AppPreferences.getCurrentPenSize(edit));

        String value = sketch.getValueFields(false).get(0).getFieldValue();
        assertNotEquals(background, value);
        File drawn = (File) request.getSerializableExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_FILE");
        // The field stores only the saved file's name, not its path.
        assertEquals(value, drawn.getName());
        Bitmap saved = BitmapFactory.decodeFile(drawn.getPath());
        assertEquals(300, saved.getWidth());
        // has ignores alpha, so only the RGB part of this colour must match somewhere in the
        // image.
        assertTrue("the plan copied from the definitions folder", has(saved, 0xffcfd8dc));
        assertTrue("blue stroke on the plan", has(saved, edit.getResources().getColor(R.color.pen_blue)));
    }

    @Test
    public void galleryPhotoIsCroppedToTheFrameDrawnOverIt() throws Exception {
        Activity edit = EditScreen.open(1);
        PhotoGalleryView gallery = EditScreen.field(edit, PhotoGalleryView.class, "details-more_photos");
        // The empty slot starts the camera request, which takePhoto answers with a 400 by 300
        // photo; the filled slot is then tapped to open the viewer.
        slot(gallery, true).findViewById(R.id.image_container).performClick();
        EditScreen.takePhoto(edit, EditScreen.photo(400, 300));
        slot(gallery, false).findViewById(R.id.image_container).performClick();
        Intent request = shadowOf(edit).getNextStartedActivity();
        // The photo is wider than it is tall, and the request must name the landscape viewer.
        assertEquals(ImageViewerActivityLandscape.class.getName(), request.getComponent().getClassName());

        Activity viewer = AppDriver.start(request);
        viewer.findViewById(R.id.photo_viewer_crop).performClick();
        AppDriver.idle();
        // The frame starts on the photo shown; the user drags its top-left corner a tenth of the way in.
        ViewGroup editView = (ViewGroup) viewer.findViewById(R.id.photo_viewer_image);
        // The first child shows the bitmap; its drawable bounds are mapped through the image
        // matrix into view pixels, then offset into the overlay's coordinates, the space the Edge
        // values are compared in.
        ImageView shown = (ImageView) editView.getChildAt(0);
        CropOverlayView overlay = overlay(editView);
        RectF image = new RectF(shown.getDrawable().getBounds());
        shown.getImageMatrix().mapRect(image);
        image.offset(shown.getLeft() - overlay.getLeft(), shown.getTop() - overlay.getTop());
        // Edge values are static enum state, read globally rather than from the overlay; a
        // tolerance of one pixel allows for rounding.
        assertEquals(image.top, Edge.TOP.getCoordinate(), 1);
        assertEquals(image.bottom, Edge.BOTTOM.getCoordinate(), 1);
        // Starts exactly on the frame's corner so the overlay grabs it; for an image rectangle 400
        // wide and 300 tall at the origin, the target is (40, 30).
        drag(overlay, Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(),
                image.left + image.width() / 10, image.top + image.height() / 10);
        AppDriver.shot(viewer, "image-viewer-crop");
        viewer.findViewById(R.id.photo_viewer_confirm).performClick();
        AppDriver.idle();
        assertTrue(viewer.isFinishing());

        File cropped = (File) request.getSerializableExtra("com.beardedhen.formhatcher.EXTRA_IMAGE_FILE");
        // The crop replaces the gallery's first value with the cropped file's name.
        assertEquals(cropped.getName(), gallery.getValueFields(false).get(0).getFieldValue());
        Bitmap saved = BitmapFactory.decodeFile(cropped.getPath());
        // The photo's top quarter is red: a tenth of it lies above the frame, so a sixth of the result is red.
        assertTrue("red kept at the top", red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 12)));
        // Worked: in the 300-row source, red covers rows 0 to 75 and the frame keeps rows 30 to
        // 300, so red is 45 of 270 rows; a twelfth down lands in red, a fifth down in blue.
        assertFalse("blue from a fifth down", red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 5)));
    }

    /**
     * Compares the red byte with the blue byte; for the photo's colours 0xffcc3333 gives true and
     * 0xff3366cc false, with room for JPEG drift.
     */
    private static boolean red(int pixel) {
        return ((pixel >> 16) & 0xff) > (pixel & 0xff);
    }

    /**
     * Returns the first child with a null displayed value when empty is true, or a non-null one
     * when false; every child is cast to PhotoView.
     */
    private static PhotoView slot(PhotoGalleryView gallery, boolean empty) {
        ViewGroup slots = (ViewGroup) gallery.findViewById(R.id.photo_gallery);
        for (int i = 0; i < slots.getChildCount(); i++) {
            PhotoView slot = (PhotoView) slots.getChildAt(i);
            if ((slot.getDisplayedDbValue() == null) == empty) {
                return slot;
            }
        }
        throw new AssertionError("no such slot");
    }

    /**
     * Returns the first CropOverlayView among the direct children, failing the test when there is
     * none.
     */
    private static CropOverlayView overlay(ViewGroup editView) {
        for (int i = 0; i < editView.getChildCount(); i++) {
            if (editView.getChildAt(i) instanceof CropOverlayView) {
                return (CropOverlayView) editView.getChildAt(i);
            }
        }
        throw new AssertionError("no crop overlay");
    }

    /**
     * Coordinates are in the view's own space; down, a move to the midpoint, a move to the target
     * and an up, 10 ms apart, all sharing the down time t.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
        AppDriver.idle();
    }

    /**
     * Scans row by row and returns at the first pixel whose low 24 bits equal the colour's; an
     * empty bitmap gives false.
     */
    private static boolean has(Bitmap bitmap, int colour) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if ((bitmap.getPixel(x, y) & 0xffffff) == (colour & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }
}
