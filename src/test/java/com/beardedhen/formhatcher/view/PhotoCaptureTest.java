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

import java.io.File;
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
        File photo = EditScreen.takePhoto(edit, EditScreen.photo(1600, 1200));
        AppDriver.shot(edit, "photo-capture");

        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(600, saved.getWidth());
        assertEquals(450, saved.getHeight());
        assertTrue("timestamp drawn", differs(saved, 0xff3366cc));

        edit.findViewById(R.id.save_draft_button).performClick();
        AppDriver.idle();
        FormInstance form = new FormInstanceDao(edit).get(EditScreen.savedFormId());
        String value = form.getFieldValue("details-site_photo");
        assertEquals(photo.getName(), value);
        assertTrue(FormFiles.getFormFile(edit, form, value).isFile());
    }

    @Test
    public void galleryKeepsEachPhotoUnderTheNextIndexUnstamped() throws Exception {
        Activity edit = EditScreen.open(1);
        PhotoGalleryView gallery = EditScreen.field(edit, PhotoGalleryView.class, "details-more_photos");
        emptySlot(gallery).findViewById(R.id.image_container).performClick();
        File first = EditScreen.takePhoto(edit, EditScreen.photo(400, 300));
        emptySlot(gallery).findViewById(R.id.image_container).performClick();
        File second = EditScreen.takePhoto(edit, EditScreen.photo(400, 300));
        AppDriver.shot(edit, "photo-gallery");

        List<ComponentValueField> slots = gallery.getValueFields(false);
        assertEquals("details-more_photos(1)", slots.get(1).getFieldName());
        assertEquals(first.getName(), slots.get(0).getFieldValue());
        assertEquals(second.getName(), slots.get(1).getFieldValue());
        assertFalse("only site_photo stamps its photos", differs(BitmapFactory.decodeFile(second.getPath()), 0xff3366cc));
    }

    private static PhotoView emptySlot(PhotoGalleryView gallery) {
        ViewGroup slots = (ViewGroup) gallery.findViewById(R.id.photo_gallery);
        for (int i = 0; i < slots.getChildCount(); i++) {
            PhotoView slot = (PhotoView) slots.getChildAt(i);
            if (slot.getDisplayedDbValue() == null) {
                return slot;
            }
        }
        throw new AssertionError("no empty slot");
    }

    private static boolean differs(Bitmap bitmap, int colour) {
        for (int y = bitmap.getHeight() / 2; y < bitmap.getHeight(); y++) {
            for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(((p >> 16) & 0xff) - ((colour >> 16) & 0xff)) > 100) {
                    return true;
                }
            }
        }
        return false;
    }
}
