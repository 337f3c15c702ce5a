/*
 * Persisted record of one image that has to move between the device and the server for a form
 * instance. Each row holds the direction, the local and remote file names, the form label, the
 * data field the image belongs to, and an upload failure counter. The public column-name constants
 * are what ImageSynchItemDao uses to filter and update rows.
 */
package com.beardedhen.formhatcher.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ImageSynchItem")
public class ImageSynchItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SynchDirection {
        UPLOAD,
        DOWNLOAD
    }

    public static final String ID_COLOUMN = "id";
    /**
     * The database assigns the id on insert; it stays 0 on an object that has not been saved.
     */
    @DatabaseField(columnName = ID_COLOUMN, generatedId = true)
    private int id;

    /**
     * The stored column name differs from the field name, so queries must filter through this
     * constant.
     */
    public static final String FORM_INSTANCE_ID_COLUMN = "items";
    @DatabaseField(columnName = FORM_INSTANCE_ID_COLUMN)
    private int formInstanceId;

    /**
     * The direction is stored in a column whose name differs from the field name; filter through
     * this constant.
     */
    public static final String DIRECTION_COLOUMN = "name";
    @DatabaseField(columnName = DIRECTION_COLOUMN)
    private SynchDirection direction;
    
    @DatabaseField
    private String formLabel;
    
    public static final String IMAGE_ID_COLOUMN = "imageId";
    /**
     * The local file name is stored under the imageId column.
     */
    @DatabaseField(columnName = IMAGE_ID_COLOUMN)
    private String localFilename;
    
    public static final String IMAGE_URL_COLUMN = "url";
    @DatabaseField(columnName = IMAGE_URL_COLUMN)
    private String remoteFilename;
    
    public static final String IMAGE_DATA_FIELD_NAME = "dataFieldName";
    @DatabaseField(columnName = IMAGE_DATA_FIELD_NAME)
    private String dataFieldName;
    
    public static final String UPLOAD_FAILURE_COUNT_COLUMN = "uploadFailureCount";
    /**
     * New items start with no failed uploads.
     */
    @DatabaseField(columnName = UPLOAD_FAILURE_COUNT_COLUMN)
    private int uploadFailureCount = 0;

    /**
     * No-argument constructor used by ORMLite to build objects from query rows.
     */
    public ImageSynchItem() { }
    
    /**
     * Leaves the remote file name and data field name null, so lookups by data field name will not
     * match this item.
     */
    public ImageSynchItem(String formLabel, int instanceId, SynchDirection direction, String localFilename) {
        this.formLabel = formLabel;
        this.formInstanceId = instanceId;
        this.direction = direction;
        this.localFilename = localFilename;
    }
    
    public ImageSynchItem(String formLabel, int instanceId, SynchDirection direction, 
            String localFilename, String remoteFilename, String dataFieldName) {
        this.formLabel = formLabel;
        this.formInstanceId = instanceId;
        this.direction = direction;
        this.localFilename = localFilename;
        this.remoteFilename = remoteFilename;
        this.dataFieldName = dataFieldName;
    }

    public int getId() {
        return id;
    }
    
    public int getFormInstanceId() {
        return formInstanceId;
    }
    
    public SynchDirection getDirection() {
        return direction;
    }

    public String getFormLabel() {
        return formLabel;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    /**
     * Changes only the in-memory count; the row keeps its old value until the object is written
     * back.
     */
    public void incrementUploadFailureCount() {
        uploadFailureCount++;
    }

    public int getUploadFailureCount() {
        return uploadFailureCount;
    }

    public String getRemoteFilename() {
        return remoteFilename;
    }

    public String getDataFieldName() {
        return dataFieldName;
    }
    
}
