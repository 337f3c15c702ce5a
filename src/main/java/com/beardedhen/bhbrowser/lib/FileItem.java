/*
 * Carries the name and flags of one listing entry, and picks an icon for it as either a CSS class
 * name or an Android drawable id. Both icon methods use the same rule: an entry that is not known
 * gets a generic icon, and a known entry gets a file or folder icon depending on isFile.
 */
package com.beardedhen.bhbrowser.lib;

import com.beardedhen.bhbrowser.R;

import java.io.Serializable;

/**
 * A simple model class representing a single directory or file in the current path.
 */
public class FileItem implements Serializable {

    private final String name;

    /**
     * When false, the file flag is ignored for icon choice.
     */
    private boolean known;

    private boolean file;

    private boolean hidden;

    public FileItem(String name, boolean known, boolean isFile, boolean isHidden) {
        this.name = name;
        this.known = known;
        this.file = isFile;
        this.hidden = isHidden;
    }

    public String getName() {
        return name;
    }

    public boolean isKnown() {
        return known;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * For example, known=true with isFile=false gives "fa-folder", while known=false gives
     * "fa-question-circle" whatever isFile says.
     */
    public String getIconClass() {
        String val = "fa-question-circle";

        if (isKnown()) {
            if (isFile()) {
                val = "fa-file";
            }
            else {
                val = "fa-folder";
            }
        }

        return val;
    }

    /**
     * This mirrors getIconClass but returns a drawable resource id, with text_default as the
     * fallback.
     */
    public int getIconResId() {
        int val = R.drawable.text_default;

        if (isKnown()) {
            if (isFile()) {
                val = R.drawable.file;
            }
            else {
                val = R.drawable.folder;
            }
        }

        return val;
    }
}
