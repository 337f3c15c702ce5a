package com.beardedhen.common.text;

/**
 * String comparison where either side may be null.
 */
public class NullSafeStrings {

    /**
     * @return true when both are null or both hold the same text
     */
    public static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Same as stringsEqual; case matters, as with String.equals.
     */
    public static boolean equal(String a, String b) {
        return stringsEqual(a, b);
    }
}
