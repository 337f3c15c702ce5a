/*
 * Shows a component's photos as a horizontal RecyclerView, one PhotoView per value field, and
 * keeps the value fields in step with photos being taken or dismissed. bindValueFields builds the
 * list, its adapter and styling, and snapshots the file names the fields held at that moment.
 * Photo events arrive through the base class callbacks, which update a field, add or remove slots
 * and refresh the adapter. setEditable later compares the snapshot with the current fields and
 * deletes files no longer referenced. photoCount is shared between the adapter constructor and
 * addEmptySlot to number new slots.
 */
package com.beardedhen.formhatcher.view;

import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.PhotoGallery;
import com.formsonmobile.lite.custom.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryView extends BroadcastingFormView<PhotoGallery> {

    private RecyclerView recyclerView;

    private PhotoAdapter adapter;

    /**
     * File names held by the value fields when bindValueFields last ran; setEditable deletes any
     * of these that no field holds any more.
     */
    private List<String> fieldValues;

    /**
     * Index used in the data field name of the next empty slot; set to the field count by the
     * adapter constructor and incremented by addEmptySlot.
     */
    private int photoCount = 0;

    private boolean moreAllowed = true;

    public PhotoGalleryView(android.support.v4.app.FragmentActivity activity,
                            PhotoGallery component,
                            FormInstance instance,
                            ValueChangeListener listener) {
        super(activity, component, instance, listener, null);
    }

    @Override
    protected int getLayoutId() {
        return component.isVerticalOrientation() ? R.layout.photo_gallery_vertical_field :
                R.layout.photo_gallery_horizontal_field;
    }

    @Override
    public void bindValueFields(boolean enabled, List<ComponentValueField> valueFields) {

        super.bindValueFields(enabled, valueFields);

        recyclerView = (RecyclerView) findViewById(R.id.photo_gallery);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // With reverse layout on a horizontal list, item 0 is placed at the end edge and later
        // items run back toward the start.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps this list itself rather than a copy, so slots added or removed later
        // show after notifyDataSetChanged; its constructor also resets photoCount to the list
        // size.
        adapter = new PhotoAdapter(getListIndex(), valueFields);

        recyclerView.setAdapter(adapter);

        // TextUtils.isEmpty also treats a null label as empty, so a missing label is hidden too.
        if (TextUtils.isEmpty(component.getLabel(getContext()))) {
            label.setVisibility(View.GONE);
        }

        ViewGroup root = (ViewGroup) findViewById(R.id.edit_field_container);
        applyComponentStyle(this, root, root, component);
        // Taken last, after the fields are bound, so setEditable has a baseline of file names to
        // compare against.
        snapshotFieldValues();
    }

    private void snapshotFieldValues() {

        fieldValues = new ArrayList<>(valueFields.size());

        for (ComponentValueField valueField : valueFields) {
            fieldValues.add(valueField.getFieldValue());
        }
    }

    @Override
    public void setEditable(boolean enabled) {
        // delete the files that no value field refers to any more
        for (String filename : fieldValues) {

            // Empty slots were snapshotted as null and are skipped. Example: snapshot [a.png,
            // b.png] with current values [a.png, null] deletes only b.png.
            if (filename != null) {

                boolean unreferenced = true;

                for (ComponentValueField valueField : valueFields) {
                    if (filename.equals(valueField.getFieldValue())) {
                        unreferenced = false;
                        break;
                    }
                }

                if (unreferenced) {
                    File image = new File(filename);
                    if (image.exists()) {
                        image.delete();
                    }
                }
            }
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    @Override
    protected void onPhotoTaken(String fieldId, Uri uri) {

        // Null when no field has this id, in which case the event is ignored.
        ComponentValueField field = findValueField(fieldId);

        if (field != null) {
            // Only the last path segment is stored, e.g. a uri path of /x/y/abc.png stores
            // abc.png.
            field.setFieldValue(new File(uri.getPath()).getName());
            // Adds a trailing empty slot so another photo can be taken, subject to the limits
            // checked in addEmptySlot.
            addEmptySlot();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onImageUpdated(String fieldId) {

        findValueField(fieldId);

        // Re-binds every item so the updated image is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onFileDownloaded(String filename) {
    }

    @Override
    protected void onMessageDismissed(String fieldId) {

        ComponentValueField field = findValueField(fieldId);

        if (field != null) {
            // Removing a field can free room under getMaxPhotos: with a maximum of 3 and three
            // filled fields there is no empty slot, and after one is removed addEmptySlot appends
            // one.
            valueFields.remove(field);
            addEmptySlot();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends an empty slot only when enabled, below getMaxPhotos, and the list is empty or the last
     * slot already has a value, so at most one empty slot trails.
     */
    private boolean addEmptySlot() {

        boolean emptySlotCreated = false;
        if (isEnabled() && component.getMaxPhotos() > valueFields.size()
                && (valueFields.isEmpty()
                || valueFields.get(valueFields.size() - 1).getFieldValue() != null)) {

            // Example: bound with two fields, photoCount starts at 2, so this slot's name uses
            // index 2 and the next one 3.
            Long listIndex = getListIndex();
            valueFields.add(new ComponentValueField(
                    component.getFullDataFieldName(listIndex, photoCount), null));
            emptySlotCreated = true;
            photoCount++;
        }

        return emptySlotCreated;
    }

    @Override
    public String getDisplayedDbValue() {
        return null;
    }

    /**
     * Adapter over the value-field list; each position is bound to a PhotoView, whose files are
     * cleared when its view is recycled.
     */
    private class PhotoAdapter extends RecyclerView.Adapter {

        private final Long listIndex;

        private List<ComponentValueField> values;

        public PhotoAdapter(Long listIndex, List<ComponentValueField> values) {
            this.listIndex = listIndex;
            this.values = values;
            photoCount = values.size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // The view type argument is ignored because every item is a PhotoView.
            PhotoView photoView = new PhotoView(activity);

            return new PhotoViewHolder(photoView);
        }

        public void bindPhoto(PhotoViewHolder holder, int position) {

            holder.photoView.bind(activity,
                    instance,
                    component,
                    listIndex,
                    true,
                    true,
                    values.get(position));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindPhoto((PhotoViewHolder) holder, i);
        }


        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleHolder((PhotoViewHolder) holder);
        }

        /**
         * Clears the PhotoView's files before handing the holder back to the default recycling.
         */
        public void recycleHolder(PhotoViewHolder holder) {

            PhotoView view = holder.getPhotoView();

            if (view != null) {
                view.clearFiles();
            }

            super.onViewRecycled(holder);
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder {

            public PhotoView photoView;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                photoView = (PhotoView) itemView;
            }

            public PhotoView getPhotoView() {
                return photoView;
            }
        }
    }
}
