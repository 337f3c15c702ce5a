package com.beardedhen.formhatcher.file;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * StorageDirs is a utility class for accessing important directories
 */
public class StorageDirs {

    public static String PAGE_LOGO_FILE_NAME = "page_logo.png";
    public static String HEADER_LOGO_FILE_NAME = "header_logo.png";

    /**
     * Enumeration of all important directories
     */
    public enum Directory {

        TEMP_REPORTS("/temp/reports/"),
        SETUP_FILES("/setup/"),
        EXTERNAL_REPORTS("/reports/"),
        EXTERNAL_FORM_DEFINITIONS("/form/definitions/"),
        FORM_FILES("/form/files/"),
        DROPBOX_UPLOAD_FILES("/dropbox/");

        private String path;

        Directory(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Returns the File pointing to the directory specified
     *
     * @param mContext      the application's context
     * @param directory     the directory which is required
     * @param subDirectory  the sub directory to be appended to the directory's path
     * @return              a file representing the directory
     */
    public static File getDirectory(Context mContext, Directory directory, String subDirectory) {
        File dir = null;

        if (directory != null) {
            switch (directory) {
                case SETUP_FILES:
                case EXTERNAL_FORM_DEFINITIONS:
                case EXTERNAL_REPORTS:
                case FORM_FILES:
                    // getExternalFilesDir can return null when external storage is unavailable;
                    // string concatenation then yields a path beginning with "null", so the
                    // directory is never null here.
                    dir = new File(mContext.getExternalFilesDir(null) + directory.getPath());
                    break;

                case DROPBOX_UPLOAD_FILES:
                case TEMP_REPORTS:
                    // These entries live under the external cache directory, which the system may
                    // clear, so only regenerable or transient files belong here.
                    dir = new File(mContext.getExternalCacheDir() + directory.getPath());
                    break;
            }
        }

        // With no matching case or a null directory, dir is still null and the subdirectory
        // resolves relative to the working directory.
        if (!TextUtils.isEmpty(subDirectory)) {
            dir = new File(dir, subDirectory + "/");
        }

        if (dir != null) {
            // The result of mkdirs is ignored, so the returned File may not exist if creation
            // failed.
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Deletes all files within the temporary reports directory.
     *
     * @param mCtx  the application's context
     */
    public static void clearTempReports(Context mCtx) {
        // Only direct children are deleted; File.delete fails on non-empty subdirectories, so
        // nested folders survive.
        File dir = getDirectory(mCtx, Directory.TEMP_REPORTS, null);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

}
