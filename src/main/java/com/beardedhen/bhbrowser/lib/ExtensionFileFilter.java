/*
 * Filters directory listings by file extension and hidden status, for use with File.list or
 * File.listFiles. The constructor copies the allowed extensions once, and each accept call checks
 * the candidate against them.
 */
package com.beardedhen.bhbrowser.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ExtensionFileFilter implements FilenameFilter {

    private final List<String> extensions = new ArrayList<String>();

    private final boolean showHidden;

    public ExtensionFileFilter(List<String> fileExtensions, boolean shouldShowHidden) {
        extensions.addAll(fileExtensions);
        showHidden = shouldShowHidden;
    }

    @Override
    public boolean accept(File dir, String filename) {
        File file = new File(dir, filename);
        // Anything that is not a regular file, such as a directory, passes the extension test, so
        // folders stay visible.
        boolean matchesExtension = !file.isFile() || matchesExtension(filename);
        boolean isHidden = file.isHidden() && ! showHidden;
        return matchesExtension && ! isHidden;
    }

    private boolean matchesExtension(final String fullName) {

        // An empty extension list means no restriction, so every file matches.
        if (extensions.isEmpty()) {
            return true;
        }

        int lastIndexOfDot = fullName.lastIndexOf('.');

        // A file name with no dot matches nothing once extensions are set.
        if (lastIndexOfDot != -1) {

            // Takes the text after the last dot and lowercases it. For example, "Photo.JPG" gives
            // "jpg" and "a.tar.gz" gives "gz". Stored extensions are compared as given, so they
            // only match when supplied in lowercase.
            String extension = fullName.substring(lastIndexOfDot + 1, fullName.length()).toLowerCase();

            for (String ext : extensions) {

                if (extension.toLowerCase().equals(ext)) {
                    return true;
                }
            }
        }

        return false;
    }
}
