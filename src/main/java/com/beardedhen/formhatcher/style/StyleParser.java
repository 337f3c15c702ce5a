package com.beardedhen.formhatcher.style;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses text marked up with style tags into styled segments
 */
public class StyleParser {

    public static final int FLAG_BOLD = 0x1;

    public static final int FLAG_ITALIC = 0x2;

    public static final int FLAG_UNDERLINE = 0x4;

    /**
     * The tag constants must match the literal alternatives compiled into TAG_PATTERN, or tokens
     * are produced that parse never recognises.
     */
    private static final String TAG_BOLD_OPEN = "[b]";
    private static final String TAG_BOLD_CLOSE = "[/b]";
    private static final String TAG_ITALIC_OPEN = "[i]";
    private static final String TAG_ITALIC_CLOSE = "[/i]";
    private static final String TAG_UNDERLINE_OPEN = "[u]";
    private static final String TAG_UNDERLINE_CLOSE = "[/u]";
    // COLOR SEGMENT => [c:0xFFFFFF][/c]
    private static final String COLOR_TAG_PATTERN = "([\\[]c:0x[A-Fa-f0-9]{6}[\\]])";
    private static final String TAG_COLOR_CLOSE = "[/c]";
    // TEXT SIZE => [s:12pt]what's up doc?[/s]
    private static final String SIZE_TAG_PATTERN = "([\\[]s:\\d+pt[\\]])";
    private static final String TAG_SIZE_CLOSE = "[/s]";
    // TEXT SPACING => [n:2]Here [n]is [n]some text
    private static final String SPACE_TAG_PATTERN = "([\\[]n(:\\d+)?[\\]])";

    private static Pattern TAG_PATTERN = null;

    /**
     * Static Constructor. Initialises the TAG_PATTERN.
     */
    static {
        try {
            // Rewrites e.g. "([b])" into "([\[]b[\]])" and "/" into "[/]", escaping the brackets
            // so each tag matches literally.
            TAG_PATTERN = Pattern.compile(
                    "([b])|([/b])|([i])|([/i])|([u])|([/u])|([/c])|([/s])|("
                            .replace("([", "([\\[]")
                            .replace("])", "[\\]])")
                            .replace("/", "[/]")
                            + COLOR_TAG_PATTERN + ")|(" +
                            SIZE_TAG_PATTERN + ")|(" + SPACE_TAG_PATTERN + ")");
        } catch (Exception e) {
            // If compilation fails TAG_PATTERN stays null and tokenize throws
            // NullPointerException.
            Log.e("FormsOnMobile", "Error initialising style patterns", e);
        }
    }


    /**
     * A segment of text together with its style
     */
    public class StyledSegment {

        /**
         * The body of the StyledSegment
         */
        private String text;

        /**
         * The style flags currently O.Rd for the text
         */
        private int flags;

        /**
         * The color for the fragment, if one was dictated by the opening tag
         */
        private Integer color = null;

        /**
         * The size for the fragment, if one was dictated by the opening tag
         */
        private Integer size = null;

        /**
         * The number of spaces to be added before the segment's text
         */
        private int spacesBefore = 0;

        /**
         * Creates a segment
         *
         * @param text        the text
         * @param flags       the style flags
         * @param color       an integer representing the sRGB color to display the text
         * @param size        the text size in SP to display the text
         * @param spaceBefore the optional field used to decorate Segment with spacing
         */
        public StyledSegment(String text, int flags, Integer color, Integer size, int spaceBefore) {
            this.text = text;
            this.flags = flags;
            this.color = color;
            this.size = size;
            this.spacesBefore = spaceBefore;
        }

        /**
         * Returns the Segment's text, at this point stripped of mark up
         *
         * @return the display text
         */
        public String getText() {
            return text;
        }

        /**
         * Returns a bitmask containing the style flags which represents the formatting applied to
         * the text (currently one or more O.Rd)
         *
         * @return the integer to be used as a bitmask for enabled style configuration
         */
        public int getFlags() {
            return flags;
        }

        /**
         * Helper getter to indicate if the text is bold
         */
        public boolean isBold() {
            return (flags & FLAG_BOLD) != 0x0;
        }

        /**
         * Helper getter to indicate if the text is italic
         */
        public boolean isItalic() {
            return (flags & FLAG_ITALIC) != 0x0;
        }

        /**
         * Helper getter to indicate if the text is underlined
         */
        public boolean isUnderline() {
            return (flags & FLAG_UNDERLINE) != 0x0;
        }

        /**
         * Returns an integer representing the sRGB color to display the text
         *
         * @return the color
         */
        public Integer getColor() {
            return color;
        }

        /**
         * Returns the text size in SP to display the text
         *
         * @return the size
         */
        public Integer getSize() {
            return size;
        }

        /**
         * Returns the number of spaces to decorate the Segment with
         *
         * @return the spaces
         */
        public int getSpacesBefore() {
            return spacesBefore;
        }
    }

    private String text;

    /**
     * Field initialising constructor.
     *
     * @param text the text
     */
    public StyleParser(String text) {
        this.text = text;
    }

    /**
     * Parse the text provided
     *
     * @return parsed StyledSegment
     */
    public List<StyledSegment> parse() {
        List<StyledSegment> styledSegments = new ArrayList<>();
        if (text != null) {
            String[] segments = tokenize(text);
            int flags = 0x0;
            int spacesBefore = 0;
            Stack<Integer> sizes = new Stack<>();
            Stack<Integer> colors = new Stack<>();
            for (String segment : segments) {
                // "[n:3]" adds three spaces, a bare "[n]" adds one; counts accumulate until the
                // next text segment.
                if (segment.matches(SPACE_TAG_PATTERN)) { // spacing option
                    segment = segment.replace("[n", "");
                    segment = segment.replace(":", "");
                    segment = segment.replace("]", "");
                    if (!TextUtils.isEmpty(segment) && TextUtils.isDigitsOnly(segment)) {
                        spacesBefore += Integer.valueOf(segment);
                    } else {
                        ++spacesBefore;
                    }
                } else if (TAG_BOLD_OPEN.equals(segment)) { // bold option
                    // Flags are plain bits, so nested or repeated tags of one kind close at the
                    // first closing tag.
                    flags |= FLAG_BOLD;
                } else if (TAG_BOLD_CLOSE.equals(segment)) {
                    flags &= ~FLAG_BOLD;
                } else if (TAG_ITALIC_OPEN.equals(segment)) { // italic option
                    flags |= FLAG_ITALIC;
                } else if (TAG_ITALIC_CLOSE.equals(segment)) {
                    flags &= ~FLAG_ITALIC;
                } else if (TAG_UNDERLINE_OPEN.equals(segment)) { // underline option
                    flags |= FLAG_UNDERLINE;
                } else if (TAG_UNDERLINE_CLOSE.equals(segment)) {
                    flags &= ~FLAG_UNDERLINE;
                } else if (segment.matches(SIZE_TAG_PATTERN)) { // text size option
                    // The matched pattern guarantees only digits remain, e.g. "[s:12pt]" gives 12,
                    // though a very long number overflows and throws.
                    Integer size = Integer.valueOf(
                            segment.replace("[s:", "").replace("pt]", "")
                    );
                    // add to size stack
                    sizes.push(size);
                } else if (TAG_SIZE_CLOSE.equals(segment)) {
                    // An unmatched closing size tag is ignored.
                    if (!sizes.isEmpty()) {
                        sizes.pop();
                    }
                } else if (segment.matches(COLOR_TAG_PATTERN)) { // color option
                    // Six hex digits always fit an int: "[c:0xFF0000]" gives 16711680, with no
                    // alpha channel.
                    Integer color = Integer.valueOf(
                            segment.replace("[c:0x", "").replace("]", ""), 16); // hex base
                    colors.push(color);
                } else if (TAG_COLOR_CLOSE.equals(segment)) { // color
                    // As with sizes, an unmatched "[/c]" is ignored.
                    if (!colors.isEmpty()) {
                        colors.pop();
                    }
                } else { // value segment
                    // Empty pieces between adjacent tags are skipped, carrying pending spaces to
                    // the next real text.
                    if (!TextUtils.isEmpty(segment)) {
                        Integer color = null;
                        if (colors.size() > 0) {
                            // The innermost open colour and size win, restored to the outer value
                            // on close.
                            color = colors.peek();
                        }
                        Integer size = null;
                        if (sizes.size() > 0) {
                            size = sizes.peek();
                        }
                        styledSegments
                                .add(new StyledSegment(segment, flags, color, size, spacesBefore));
                        spacesBefore = 0;
                    }
                }
            }
        }
        return styledSegments;
    }

    /**
     * Split and tokenize the parsed text
     *
     * @param text the text to be split
     * @return Array of text tokens
     */
    public String[] tokenize(String text) {
        if (text == null) {
            text = "";
        }
        int pos = 0;
        LinkedList<String> tokens = new LinkedList<>();
        Matcher matcher = TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            // Text before every tag is added even when empty, so the result alternates text and
            // tag and always ends with trailing text.
            tokens.add(text.substring(pos, matcher.start()));
            tokens.add(matcher.group());
            pos = matcher.end();
        }
        tokens.add(text.substring(pos));
        return tokens.toArray(new String[tokens.size()]);
    }

}
