package com.beardedhen.common.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the icon marks of help and support texts into HTML. A mark is "#" and a Font Awesome
 * icon name, e.g. "#fa-phone", and becomes the icon of the page's font-awesome.css in the given
 * colour and size. All other text and markup, including the "#www." and "#indent-start" marks that
 * HelpHtml handles afterwards, pass through as they are, so a whole page can be formatted too.
 */
public class TextFormatter {

    /**
     * Only lowercase letters, digits and hyphens belong to a name. E.g. "#fa-arrow-up." matches
     * "fa-arrow-up" and keeps the dot, while "#fa-Phone" is left as text.
     */
    private static final Pattern ICON_PATTERN = Pattern.compile("#(fa-[a-z0-9-]+)");

    public enum TextSize {
        /**
         * STANDARD adds no class, so the icon keeps the size of the text around it.
         */
        STANDARD(""),
        LARGE(" fa-lg");

        private final String iconClass;

        TextSize(String iconClass) {
            this.iconClass = iconClass;
        }
    }

    /**
     * For example "Call #fa-phone us" with LARGE and blue gives
     * "Call &lt;i class="fa fa-phone fa-lg" style="color:#0000FF"&gt;&lt;/i&gt; us".
     */
    public static String format(String text, TextSize size, int color) {
        // Alpha is left out, e.g. 0xFF3366CC gives "#3366CC".
        String colorAsHex = String.format("#%06X", (0xFFFFFF & color));
        Matcher matcher = ICON_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String icon = "<i class=\"fa " + matcher.group(1) + size.iconClass + "\" style=\"color:" + colorAsHex + "\"></i>";
            // Quoted so the HTML is inserted literally; appendReplacement would otherwise read "$"
            // and "\" as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(icon));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }
}
