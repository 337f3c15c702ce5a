package com.beardedhen.formhatcher.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beardedhen.common.text.TextFormatter;
import com.beardedhen.common.text.TextFormatter.TextSize;
import com.formsonmobile.lite.custom.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpHtml {

    /**
     * HelpLinkClient strips this prefix from clicked URLs to tell help pages apart from web
     * addresses.
     */
    public static final String HELP_BASE_URL = "file:///android_asset/help/";
    private static Pattern LINK_PATTERN;
    private static Pattern INDENT_PATTERN;

    static {
        try {
            LINK_PATTERN = Pattern.compile("#www.([0-9a-zA-Z./-]+)");
            // Since ".+" is greedy and stops at line breaks, a span must start and end on one
            // line, and on a line with two spans the capture runs from the first start marker to
            // the last end marker.
            INDENT_PATTERN = Pattern.compile("#indent-start(.+)#indent-end");
        } catch (Exception e) {
            Log.e("BeardedHen", "Error initialising patterns in FormInstance", e);
        }
    }

    public static String buildHelpPage(Context context, String content) {
        return buildStyledHelpPage(context, content, Color.BLACK, Color.WHITE);
    }

    public static String buildStyledHelpPage(Context context, String content, int textColor, int backgroundColor) {
        // Masking with 0xFFFFFF drops the alpha byte so exactly six hex digits remain: Color.WHITE
        // (0xFFFFFFFF) gives "#FFFFFF", Color.BLACK gives "#000000".
        String textColorAsHex = String.format("#%06X", (0xFFFFFF & textColor));
        String backgroundColorAsHex = String.format("#%06X", (0xFFFFFF & backgroundColor));
        // The content is inserted without escaping, so it must already be HTML, such as the output
        // of formatHelpText; the font size resource is used as a pixel value.
        return "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                "<html><head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"> " +
                "<link href=\"./styles/font-awesome.css\" type=\"text/css\" rel=\"stylesheet\"> " +
                "<style> " +
                "li { margin-bottom: 1.5em; } " +
                "</style>" +
                "</head>" +
                "<body style=\"font-size:" +
                context.getResources().getInteger(R.integer.help_font_size)
                + "px\" " +
                "text=\"" + textColorAsHex + "\" " +
                "bgcolor=\"" + backgroundColorAsHex + "\">" +
                content +
                "</body></html>";
    }

    /**
     * Convenience overloads: standard text size, then black text.
     */
    public static String formatHelp(String help) {
        return formatHelpWithStyle(help, TextSize.STANDARD);
    }

    public static String formatHelpWithStyle(String help, TextSize textSize) {
        return formatHelpText(help, textSize, Color.BLACK);
    }

    public static String formatHelpText(String help, TextSize textSize, int textColor) {
        // TextFormatter runs first with the caller's size and colour; the link and indent rewrites
        // below work on its output.
        help = TextFormatter.format(help, textSize, textColor);
        StringBuffer sb = new StringBuffer();

        // Change www.*** to links
        Matcher matcher = LINK_PATTERN.matcher(help);
        StringBuffer linkSb = new StringBuffer();
        boolean result = matcher.find();
        while (result) {
            String link = matcher.group().substring(1);
            matcher.appendReplacement(linkSb, " <a href=\"" + link + "\">" + link + "</a> ");
            result = matcher.find();
        }
        // appendTail copies the text after the last match; with no match it copies the whole
        // string.
        matcher.appendTail(linkSb);
        String linkHelp = linkSb.toString();

        // Change #indent-start ***#indent-end to indented text
        matcher = INDENT_PATTERN.matcher(linkHelp);
        sb = new StringBuffer();
        result = matcher.find();
        while (result) {
            // Captured text is quoted before it goes into the replacement template, so a '$' or
            // backslash in the indented text is kept as written.
            matcher.appendReplacement(sb, " <ul style=\"margin-top:0.5em\"><li>"
                    + Matcher.quoteReplacement(matcher.group(1)) + "</li></ul> ");
            result = matcher.find();
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static HelpLinkClient createLinkClient(Activity activity) {
        return new HelpLinkClient(activity);
    }

    /**
     * Each entry is formatted on its own and placed in its own list item; an empty array gives
     * "<ul></ul>".
     */
    public static String formatHelpList(String[] helpList, TextSize textSize, int textColor) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        for (String help : helpList) {
            sb.append("<li style=\"line-height:100%\">"
                    + formatHelpText(help, textSize, textColor) + "</li>");
        }
        sb.append("</ul>");
        return sb.toString();
    }

    public static class HelpLinkClient extends WebViewClient {
        private Activity activity;

        public HelpLinkClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            String fullUrl = url;
            url = url.replace(HELP_BASE_URL, "");
            if (!url.contains("www.")) {
                webView.loadUrl(fullUrl);
            } else {
                String http = "http://";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(http + url));
                activity.startActivity(browserIntent);
            }
            // Returns true in both branches, telling the WebView the client has handled the load
            // itself.
            return true;
        }
    }
}
