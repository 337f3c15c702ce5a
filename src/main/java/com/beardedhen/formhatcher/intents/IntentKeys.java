package com.beardedhen.formhatcher.intents;

/**
 * These are action, extra and permission names shared between senders and receivers. Each value
 * is prefixed with the package name so it does not clash with other apps' extras. A sender and a
 * receiver match only on the exact string, including spellings such as DIMISSED, so changing a
 * value breaks any pairing that still uses the old one.
 */
public interface IntentKeys {

    /**
     * Used with photo-taking and image flows.
     */
    String EXTRA_PHOTO_COUNT = "com.beardedhen.formhatcher.EXTRA_PHOTO_COUNT";
    String EXTRA_IMAGE_ID = "com.beardedhen.formhatcher.EXTRA_IMAGE_ID";

    // FormData update intents
    String ACTION_ALL_FORM_UPLOAD_ERROR = "com.beardedhen.formhatcher.ACTION_ALL_FORM_UPLOAD_ERROR";

    /**
     * Extras carried with the form definition download broadcast.
     */
    String EXTRA_FORM_DEFINITION_LABEL = "com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_LABEL";
    String ACTION_FORM_DEFINITION_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FORM_DEFINITION_DOWNLOADED";
    String EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS = "com.beardedhen.formhatcher.EXTRA_FORM_DEFINITION_DOWNLOAD_STATUS";

    String ACTION_FORM_DEFINITIONS_UPDATED = "com.beardedhen.formhatcher.ACTION_FORM_DEFINITIONS_UPDATED";
    String ACTION_FORM_INSTANCES_UPDATED = "com.beardedhen.formhatcher.ACTION_FORM_INSTANCES_UPDATED";

    /**
     * Form download result. EXTRA_FORM_DOWNLOAD_SUCCESS is sent alongside it.
     */
    String ACTION_FORM_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FORM_DOWNLOADED";
    String EXTRA_FORM_DOWNLOAD_SUCCESS = "com.beardedhen.formhatcher.EXTRA_FORM_DOWNLOAD_SUCCESS";

    /**
     * Sent when form editing ends. The extras tell whether the form was saved as a draft and
     * whether it was just created.
     */
    String ACTION_EDIT_FORM_FINISHED = "com.beardedhen.formhatcher.ACTION_EDIT_FORM_FINISHED";
    String EXTRA_EDIT_FORM_SAVED_AS_DRAFT = "com.beardedhen.formhatcher.EXTRA_EDIT_FORM_SAVED_AS_DRAFT";
    String EXTRA_EDIT_FORM_JUST_CREATED = "com.beardedhen.formhatcher.EXTRA_EDIT_FORM_JUST_CREATED";

    String ACTION_FORM_INSTANCE_EDITED = "com.beardedhen.formhatcher.ACTION_FORM_INSTANCE_EDITED";
    String EXTRA_IS_NEW_FORM = "com.beardedhen.formhatcher.EXTRA_IS_NEW_FORM";

    /**
     * Form list download result, with a success flag and a count.
     */
    String ACTION_FORM_LIST_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FORM_LIST_DOWNLOADED";
    String EXTRA_FORM_LIST_DOWNLOAD_SUCCESS = "com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_SUCCESS";
    String EXTRA_FORM_LIST_DOWNLOAD_COUNT = "com.beardedhen.formhatcher.EXTRA_FORM_LIST_DOWNLOAD_COUNT";

    String EXTRA_SERVER_TIMEOUT = "com.beardedhen.formhatcher.EXTRA_SERVER_TIMEOUT";

    /**
     * Extras describing a file download's source and destination, paired with
     * ACTION_FILE_DOWNLOADED.
     */
    String EXTRA_FILE_DOWNLOAD_URI = "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_URI";
    String EXTRA_FILE_DOWNLOAD_DST_FILE_PATH = "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_PATH";
    String EXTRA_FILE_DOWNLOAD_DST_FILE_NAME = "com.beardedhen.formhatcher.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME";
    String ACTION_FILE_DOWNLOADED = "com.beardedhen.formhatcher.ACTION_FILE_DOWNLOADED";

    String ACTION_SIGNATURE_UPDATED = "com.beardedhen.formhatcher.ACTION_SIGNATURE_UPDATED";

    String EXTRA_SIGNATURE_FILENAME = "com.beardedhen.formhatcher.EXTRA_SIGNATURE_FILENAME";

    // Overlay fragment for signatures
    String EXTRA_SIGNATURE_OVERLAY_LABEL = "com.beardedhen.formhatcher.EXTRA_SIGNATURE_OVERLAY_LABEL";


    String ACTION_TAKE_PHOTO = "com.beardedhen.formhatcher.ACTION_TAKE_PHOTO";

    // Broadcast: Barcode Scanned
    String ACTION_BARCODE_SCANNED = "com.beardedhen.formhatcher.ACTION_BARCODE_SCANNED";

    // Extra for broadcast intent
    String EXTRA_BARCODE = "com.beardedhen.formhatcher.EXTRA_BARCODE";
    /**
     * Lets the receiver match a scan to the request that started it.
     */
    String EXTRA_BARCODE_REQUEST_CODE = "com.beardedhen.formhatcher.EXTRA_BARCODE_REQUEST_CODE";

    String EXTRA_HELP_QUICK_START = "com.beardedhen.formhatcher.EXTRA_HELP_QUICK_START";

    String ACTION_AGGREGATE_SOURCE_CHANGED = "com.beardedhen.formhatcher.ACTION_AGGREGATE_SOURCE_CHANGED";

    // Extras for broadcast intent
    String EXTRA_AGGREGATE_SOURCE_ID = "com.beardedhen.formhatcher.EXTRA_AGGREGATE_SOURCE_ID";
    String EXTRA_SHOW_SETUP = "com.beardedhen.formhatcher.EXTRA_SHOW_SETUP";

    // Definition import broadcast intent
    String ACTION_DEFINITION_IMPORT = "com.beardedhen.formhatcher.ACTION_DEFINITION_IMPORT";

    // Extra for definition import intent
    String EXTRA_DEFINITION_IMPORT_SUCCESS = "com.beardedhen.formhatcher.EXTRA_DEFINITION_IMPORT_SUCCESS";


    // Take Photo
    String EXTRA_TAKE_PHOTO_URI = "com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_URI";
    /**
     * Ties a taken photo back to the field that asked for it.
     */
    String EXTRA_TAKE_PHOTO_FIELD_ID = "com.beardedhen.formhatcher.EXTRA_TAKE_PHOTO_FIELD_ID";

    String ACTION_PHOTO_TAKEN = "com.beardedhen.formhatcher.ACTION_PHOTO_TAKEN";

    // Dropdown change
    String ACTION_DROPDOWN_ITEM_CHANGED = "com.beardedhen.formhatcher.ACTION_DROPDOWN_ITEM_CHANGED";
    /**
     * Identifies the dropdown's source list and its new value.
     */
    String EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME = "com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_SOURCE_LIST_NAME";
    String EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE = "com.beardedhen.formhatcher.EXTRA_DROPDOWN_ITEM_CHANGED_FIELD_VALUE";


    // Image Editing/Sketching
    String ACTION_IMAGE_UPDATED = "com.beardedhen.formhatcher.ACTION_IMAGE_UPDATED";
    /**
     * Extras for image editing and sketching requests.
     */
    String EXTRA_IS_CROPPING_ALLOWED = "com.beardedhen.formhatcher.EXTRA_IS_CROPPING_ALLOWED";
    String EXTRA_IS_NEW_SKETCH = "com.beardedhen.formhatcher.EXTRA_IS_NEW_SKETCH";
    String EXTRA_IMAGE_FILE = "com.beardedhen.formhatcher.EXTRA_IMAGE_FILE";
    String EXTRA_IMAGE_SIZE = "com.beardedhen.formhatcher.EXTRA_IMAGE_SIZE";


    // DialogInterface handling for message fields
    String ACTION_MESSAGE_DIALOG_DIMISSED = "com.beardedhen.formhatcher.ACTION_MESSAGE_DIALOG_DIMISSED";
    /**
     * Identifies which message dialog was dismissed and its outcome.
     */
    String EXTRA_MESSAGE_DIALOG_ID = "com.beardedhen.formhatcher.EXTRA_MESSAGE_DIALOG_ID";
    String EXTRA_MESSAGE_SUCCESS = "com.beardedhen.formhatcher.EXTRA_MESSAGE_SUCCESS";

    // DialogInterface handling for row options in Table fields
    String ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED = "com.beardedhen.formhatcher.ACTION_TABLE_ROW_OPTION_DIALOG_DIMISSED";
    /**
     * Identifies which table row option dialog was dismissed and the option chosen.
     */
    String EXTRA_TABLE_ROW_OPTION_DIALOG_ID = "com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_DIALOG_ID";
    String EXTRA_TABLE_ROW_OPTION_SELECTED = "com.beardedhen.formhatcher.EXTRA_TABLE_ROW_OPTION_SELECTED";

    // Field changed
    String ACTION_FIELD_CHANGED = "com.beardedhen.formhatcher.ACTION_FIELD_CHANGED";
    /**
     * Extras identifying the changed field.
     */
    String EXTRA_FIELD_NAME = "com.beardedhen.formhatcher.EXTRA_FIELD_NAME";
    String EXTRA_FIELD_OPTION_CODE = "com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE";
    String EXTRA_FIELD_ID = "com.beardedhen.formhatcher.EXTRA_FIELD_ID";

    // Form Upload
    String ACTION_FORM_UPLOADED = "com.beardedhen.formhatcher.ACTION_FORM_UPLOADED";
    String ACTION_PHOTOS_REMAINING_UPDATE = "com.beardedhen.formhatcher.ACTION_PHOTOS_REMAINING_UPDATE";

    /**
     * Extras for the form upload broadcast.
     */
    String EXTRA_FORM_ID = "com.beardedhen.formhatcher.EXTRA_FORM_ID";
    String EXTRA_FORM_UPLOAD_SUCCESS = "com.beardedhen.formhatcher.EXTRA_FORM_UPLOAD_SUCCESS";

    /**
     * The signature permission a sender must hold to reach the field change and take-photo
     * receivers, so that only this app's own broadcasts reach them.
     */
    String PERMISSION_INTERNAL_BROADCAST = "com.beardedhen.formhatcher.permission.INTERNAL_BROADCAST";
}
