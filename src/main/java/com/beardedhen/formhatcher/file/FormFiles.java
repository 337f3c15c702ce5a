package com.beardedhen.formhatcher.file;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.text.FileUtils;
import com.beardedhen.formhatcher.db.FormInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FormFiles {

    public static final String PNG_EXTENSION = ".png";
    private static final String NEW_FORM_DIR_NAME = "new";

    /**
     * Creates a new File for storing Form assets, named with a UUID using the File extension
     * specified (it can be empty).
     *
     * @param mCtx          the application's context
     * @param fileExtension the File's requested extension
     * @param form          the Form instance for which the File is associated
     * @return              the new blank File
     */
    public static File createNewFormFile(Context mCtx, String fileExtension, FormInstance form)
            throws IOException {
        // A random UUID keeps names unique within the form directory, so repeated calls never
        // collide with existing assets.
        String randomName = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(fileExtension)) {
            // The extension is appended verbatim, so callers pass it with its leading dot, for
            // example ".png".
            randomName += fileExtension;
        }
        File mFile = getFormFile(mCtx, form, randomName);
        if (mFile != null) {
            // Throws if the form directory could not be created; returns false without error if
            // the file already exists.
            mFile.createNewFile();
        }
        return mFile;
    }

    /**
     * Converts the given filename to a File associated with the given Form. If the Form instance
     * doesn't yet have an ID, the File is placed in the 'new' form directory.
     *
     * @param mCtx      the application's context
     * @param form      the Form instance to which the given filename belongs
     * @param fileName  the String representing the full filename to be converted
     * @return          the File which corresponds to the given filename along with the form
     *                  instance (null if no form instance is given)
     */
    public static File getFormFile(Context mCtx, FormInstance form, String fileName) {
        File mFile = null;
        if (form != null) {
            String dirName;
            if (form.getId() != null) {
                // Forms without an ID share the single 'new' directory, so unsaved forms' assets
                // mix until renameNewFormDirectory runs.
                dirName = Integer.toString(form.getId());
            } else {
                dirName = NEW_FORM_DIR_NAME;
            }
            File mDir = StorageDirs.getDirectory(mCtx, StorageDirs.Directory.FORM_FILES, dirName);
            mFile = new File(mDir, fileName);
        }
        return mFile;
    }

    /**
     * Renames the directory of 'new' form files (added before a Form is saved) to match the
     * Form instance's ID
     *
     * @param mCxt  the application's context
     * @param form  the Form instance (its ID must be known)
     */
    public static void renameNewFormDirectory(Context mCxt, FormInstance form) throws IOException {
        if (form != null && form.getId() != null) {
            File mNewFormDir = StorageDirs.getDirectory(mCxt, StorageDirs.Directory.FORM_FILES,
                    NEW_FORM_DIR_NAME);
            // getDirectory creates mFormDir before the rename, so renameTo onto an existing
            // directory can fail on some filesystems; failure is only logged.
            File mFormDir = StorageDirs.getDirectory(mCxt, StorageDirs.Directory.FORM_FILES,
                    Integer.toString(form.getId()));
            if (mNewFormDir.exists()) {
                if (!mNewFormDir.renameTo(mFormDir)) {
                    Log.w("FormsOnMobile", "Failed to rename new form directory");
                }
            }
        }
    }

    /**
     * Deletes the directory representing the specified form.
     *
     * @param mCxt  the application's context
     * @param fId   the id of the form
     * @throws IOException
     */
    public static void deleteFormFiles(Context mCxt, Integer fId) throws IOException {
        // A null ID targets the shared 'new' directory, discarding assets of any unsaved form.
        String dirName = (fId != null) ? Integer.toString(fId) : NEW_FORM_DIR_NAME;
        File mFormDir = StorageDirs.getDirectory(mCxt, StorageDirs.Directory.FORM_FILES, dirName);
        // delete all files in form directory
        if (mFormDir != null && mFormDir.exists()) {
            File[] files = mFormDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Only direct files are removed, and the final directory delete fails silently
                    // if anything remains inside.
                    files[i].delete();
                }
            }
            mFormDir.delete();
        }
    }

    /**
     * Returns a file which is a copy of the given src file placed within the temporary reports
     * directory. If a prefix is specified, then the copy will be named with the prefix followed by
     * the original's extension, else it keeps the original's name.
     *
     * @param mCxt      the application's context
     * @param src       the source file
     * @param prefix    the optional prefix which will be used for the file's new name
     * @return          the copy of the src in the temp reports directory
     * @throws IOException
     */
    public static File copyToTempReports(Context mCxt, File src, String prefix) throws IOException {
        File dst = null;
        if (src != null && src.exists()) {
            String path = src.getAbsolutePath();
            // With a prefix "logo" and source "a/b.png" the copy is named "logo.png", assuming
            // getExtension includes the dot; an existing file of that name is overwritten.
            String name = (TextUtils.isEmpty(prefix)) ? src.getName() : prefix + FileUtils.getExtension(path);
            File mTempReportsDir =
                    StorageDirs.getDirectory(mCxt, StorageDirs.Directory.TEMP_REPORTS, null);
            dst = new File(mTempReportsDir, name);
            dst.createNewFile();
            FileUtils.copyFile(src, dst);
        }
        return dst;
    }

    /**
     * Creates a copy of the Form's file beside the original, with "_temp" appended to its name.
     *
     * @param mCxt  the current application's context
     * @param formFile   the Uri pointing to the Form's primary file
     * @return            the Uri pointing to the temporary copy of the given file
     */
    public static Uri createTempCopy(Context mCxt, Uri formFile)
            throws IOException {
        Uri uri = null;
        if (formFile != null && formFile.getPath() != null) {
            String path = formFile.getPath();
            File original = new File(path);
            // The temp copy sits beside the original: "/x/form.xml" becomes "/x/form_temp.xml".
            String base = FileUtils.removeExtension(path);
            String ext = FileUtils.getExtension(path);
            base += "_temp";
            // When the path has no extension the suffix is appended to the whole path.
            String tempName = (ext != null) ? base + ext : base;
            File temp = new File(tempName);
            FileUtils.copyFile(original, temp);
            uri = Uri.fromFile(temp);
        }
        return uri;
    }

    /**
     * Copies the file with the given filename from the exernal form definitions directory to the
     * form file directory.
     *
     * @param mCtx      the application's context
     * @param fName     the filename of the file to be copied
     * @param form      the Form which is associated with the file
     * @return          the File object corresponding to the newly copied destination file
     * @throws IOException
     */
    public static File copyDefinitionToForm(Context mCtx, String fName, FormInstance form)
            throws IOException {
        File mNewFile = null;
        if (!TextUtils.isEmpty(fName)) {
            // fName is resolved inside the definitions directory; a name containing path
            // separators reaches outside it.
            File mExDefDir = StorageDirs.
                    getDirectory(mCtx, StorageDirs.Directory.EXTERNAL_FORM_DEFINITIONS, null);
            File original = new File(mExDefDir, fName);
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(original);
                byte[] buf = new byte[1024];
                String path = original.getAbsolutePath();
                String ext = FileUtils.getExtension(path);
                // The destination is created only after the source opened, so a missing definition
                // throws FileNotFoundException without leaving an empty form file.
                mNewFile = FormFiles.createNewFormFile(mCtx, ext, form);
                out = new FileOutputStream(mNewFile);
                int read;
                // read returns -1 at end of stream; a zero return would also stop the loop early.
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
            } finally {
                if (in != null) {
                    // If in.close throws, out is never closed.
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
        return mNewFile;
    }

}
