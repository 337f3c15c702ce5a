package com.beardedhen.common.text;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Makes the initial letter of every word into upper case
     *
     * @param text a string
     * @return same string with all words starting with a Capital
     */
    public static String capitalizeWords(String text) {

        // Only letters directly after whitespace or at the start are raised: "o'neil" gives
        // "O'neil" and "a-b" gives "A-b". A null text throws.
        char[] seq = text.toCharArray();
        boolean start = true;

        for (int i = 0; i < seq.length; i++) {
            if (Character.isLetter(seq[i])) {
                if (start) {
                    seq[i] = Character.toUpperCase(seq[i]);
                }
                start = false;
            } else {
                // Punctuation ends a word but does not start a new one; only whitespace does.
                start = Character.isWhitespace(seq[i]);
            }
        }

        return new String(seq);
    }

    public static boolean containsAnyChar(String text, char[] arr) {

        // Null or empty inputs give false rather than throwing.
        if (text == null || arr == null || arr.length <= 0) {
            return false;
        }

        for (char ch : arr) {
            if (text.contains(String.valueOf(ch))) {
                return true;
            }
        }

        return false;
    }

    public static boolean equalsAny(String text, String[] arr) {

        if (text == null || arr == null || arr.length <= 0) {
            return false;
        }

        for (String str : arr) {
            if (text.equals(str)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMatch(String toMatch, String regex) {

        boolean match = false;

        try {
            // An invalid pattern or a null input is caught here and reported as no match.
            match = Pattern.compile(regex).matcher(toMatch).matches();
        } catch (RuntimeException e) {
            String message = "invalid pattern used for isMatch check: " + toMatch + " - " + regex;
            Log.e("BeardedHen", message);
        }

        return match;
    }

    public static boolean isDigits(String string) {
        // The whole string must be digits, so "" gives false and a null string throws.
        return string.matches("[0-9]+");
    }

    public static boolean isInteger(String string) {
        // Accepts one optional leading minus only, so "-12" passes and "+12" fails.
        return string.matches("[-]?[0-9]+");
    }

    public static boolean isDecimal(String string) {

        string = string.trim();

        if (string.equals(".")) {
            return false;
        }

        // Every part is optional, so "", "1.", ".5" and "  3 " after trimming all pass; a lone "."
        // was rejected above.
        return string.matches("[0-9]*[\\.]?[0-9]*");
    }

    /**
     * Takes array and combines into a single string
     *
     * <p><b>Example 1:</b> [a, b, c, d, e] becomes<br/>
     * "a, b, c, d & e"<br/><br/>
     *
     * <b>Example 2:</b> [a] becomes "a"
     *
     * @param names the String[] of names
     * @return an ordered String of names in the following format - "x, y & z"
     */
    public static String joinNames(String[] names) {

        if (names == null || names.length == 0) {
            return "";
        }

        if (names.length == 1) {
            return names[0];
        }

        StringBuilder concat = new StringBuilder();

        for (int i = 0; i < names.length; i++) {
            concat.append(names[i]);
            // The last two names are joined by " & " and every earlier pair by ", ": [a, b, c]
            // gives "a, b & c".
            if (i == names.length - 2) {
                concat.append(" & ");
            } else if (i < names.length - 2) {
                concat.append(", ");
            }
        }

        return concat.toString();
    }

    /**
     * Perform a null check on a string
     *
     * @param string the string to check
     * @return an empty String if the param is null, or the string param otherwise
     */
    public static String nullToEmpty(String string) {
        return (string == null) ? "" : string;
    }

    public static boolean isValidEmail(String email) {

        String EMAIL_REGEX = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+" +
                "(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})";
        Pattern p = Pattern.compile(EMAIL_REGEX);
        Matcher m = p.matcher(email);

        return m.matches();
    }

    public static boolean areValidEmails(String emails) {

        String[] addresses = emails.split("[;,]");
        boolean ok = false;

        // Stops at the first invalid address; the result is true only if every address is valid.
        for (String address : addresses) {
            ok = isValidEmail(address);
            if (!ok) {
                break;
            }
        }

        return ok;
    }


}
