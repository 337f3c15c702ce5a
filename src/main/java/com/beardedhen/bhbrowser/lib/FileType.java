package com.beardedhen.bhbrowser.lib;

/**
 * An enum to represent the accepted object types:
 * DIR or FILE.
 */
public enum FileType {

    /** The entity is a directory. */
    DIR,

    /** the entity is a file. */
    FILE

}
