package com.beardedhen.formhatcher.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.ui.AppDriver;
import com.formsonmobile.lite.custom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCaptureTest {

    @Before
    public void setUp() throws Exception {
        EditScreen.prepare();
    }

    @Test
    public void cameraResultIsResizedStampedAndSavedInTheFormFilesAsTheFieldValue() throws Exception {
        Activity edit = EditScreen.open(1);
        EditScreen.field(edit, PhotoCaptureView.class, "details-site_photo").findViewById(R.id.image_container).performClick();
        // 1600×1200 becomes 600×450, which keeps the 4:3 shape.
        File photo = EditScreen.takePhoto(edit, EditScreen.photo(1600, 1200));
        AppDriver.shot(edit, "photo-capture");

        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(600, saved.getWidth());
        assertEquals(450, saved.getHeight());
        // differs looks in the bottom-right quarter for a red channel far from the blue
        // background's.
        assertTrue("timestamp drawn", differs(saved, 0xff3366cc));

        // Saving the draft stores the form and broadcasts the id that savedFormId reads.
        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();
        FormInstance form = new FormInstanceDao(edit).get(EditScreen.savedFormId());
        String value = form.getFieldValue("details-site_photo");
        assertEquals(photo.getName(), value);
        assertTrue(FormFiles.getFormFile(edit, form, value).isFile());
    }

    @Test
    public void galleryNamesEachPhotoByIndexUpToItsMaximumAndADeletedPhotoFreesASlot() throws Exception {
        Activity edit = EditScreen.open(1);
        PhotoGalleryView gallery = EditScreen.field(edit, PhotoGalleryView.class, "details-more_photos");
        List<File> photos = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each pass fills the first empty slot.
            slot(gallery, null).findViewById(R.id.image_container).performClick();
            photos.add(EditScreen.takePhoto(edit, EditScreen.photo(400, 300)));
        }
        AppDriver.shot(edit, "photo-gallery");

        List<ComponentValueField> slots = gallery.getValueFields(false);
        assertEquals(5, slots.size());
        for (int i = 0; i < 5; i++) {
            // Gallery field names carry the slot index, from (0) to (4).
            assertEquals("details-more_photos(" + i + ")", slots.get(i).getFieldName());
            assertEquals(photos.get(i).getName(), slots.get(i).getFieldValue());
        }
        // A gallery photo's bottom-right quarter stays the plain blue of the photo.
        assertFalse("only site_photo stamps its photos", differs(BitmapFactory.decodeFile(photos.get(1).getPath()), 0xff3366cc));

        slot(gallery, photos.get(0).getName()).findViewById(R.id.photo_clear).performClick();
        AppDriver.idle();
        // Confirms the delete in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_button).performClick();
        AppDriver.idle();
        // The list taken before the delete is checked again. The photos move up one slot and the
        // last slot is left empty.
        assertEquals(5, slots.size());
        assertEquals(photos.get(1).getName(), slots.get(0).getFieldValue());
        assertEquals(null, slots.get(4).getFieldValue());
    }

    /**
     * A null value finds the first empty slot; otherwise the slot showing that file name. Throws
     * if none matches.
     */
    private static PhotoView slot(PhotoGalleryView gallery, String value) {
        ViewGroup slots = (ViewGroup) gallery.findViewById(R.id.photo_gallery);
        for (int i = 0; i < slots.getChildCount(); i++) {
            PhotoView slot = (PhotoView) slots.getChildAt(i);
            if (value == null ? slot.getDisplayedDbValue() == null : value.equals(slot.getDisplayedDbValue())) {
                return slot;
            }
        }
        throw new AssertionError("no slot showing " + value);
    }

    private static boolean differs(Bitmap bitmap, int colour) {
        for (int y = bitmap.getHeight() / 2; y < bitmap.getHeight(); y++) {
            for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Flags a pixel whose red channel differs by more than 100 from the colour's,
                // which JPEG noise alone does not reach.
                if (Math.abs(((p >> 16) & 0xff) - ((colour >> 16) & 0xff)) > 100) {
                    return true;
                }
            }
        }
        return false;
    }
}
