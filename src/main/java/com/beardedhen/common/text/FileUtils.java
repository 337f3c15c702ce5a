package com.beardedhen.common.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name and copy helpers. An extension is the part from the last dot of the last path
 * segment, so a dot in a directory name does not count.
 */
public class FileUtils {

    private static int extensionIndex(String path) {
        int dot = path.lastIndexOf('.');
        // lastIndexOf gives -1 when there is no separator, so any dot then counts. E.g. "a.b/c"
        // gives -1, while ".hidden" is all extension.
        return dot > path.lastIndexOf(File.separatorChar) ? dot : -1;
    }

    /**
     * @return the extension with its dot, e.g. ".png", or null when there is none
     */
    public static String getExtension(String path) {
        int dot = extensionIndex(path);
        return dot < 0 ? null : path.substring(dot);
    }

    /**
     * "/x/form.xml" gives "/x/form"; a path without an extension is returned unchanged.
     */
    public static String removeExtension(String path) {
        int dot = extensionIndex(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * Copies src over dst, creating or replacing dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // If dst cannot be opened, the outer finally still closes in.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
            } finally {
                // out is closed first. If that throws, in is still closed by the outer finally.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * @return true when the file is null, missing or holds no bytes
     */
    public static boolean isEmpty(File file) {
        return file == null || !file.exists() || file.length() == 0;
    }
}
