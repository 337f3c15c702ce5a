// Stand-in for com.beardedhen.androidbootstrap.f, the obfuscated Font Awesome name-to-glyph lookup of
// a UI widget library the app uses. Written from its callers only: a(name) gives
// the Font Awesome 4 glyph for a known "fa-..." name and null for any other name. The code points are
// those of Font Awesome 4.7 (the font in src/main/assets/fonts/fontawesome-webfont.ttf).
package com.beardedhen.androidbootstrap;

import java.util.HashMap;
import java.util.Map;

public class f {

    private static final Map<String, String> GLYPHS = new HashMap<String, String>();

    static {
        // Names the code passes
        GLYPHS.put("fa-user", "\uf007");
        GLYPHS.put("fa-cog", "\uf013");
        GLYPHS.put("fa-recycle", "\uf1b8");
        GLYPHS.put("fa-question-circle", "\uf059");
        GLYPHS.put("fa-envelope-o", "\uf003");
        GLYPHS.put("fa-phone", "\uf095");
        GLYPHS.put("fa-long-arrow-down", "\uf175");
        GLYPHS.put("fa-long-arrow-up", "\uf176");
        GLYPHS.put("fa-clock-o", "\uf017");
        GLYPHS.put("fa-lock", "\uf023");
        GLYPHS.put("fa-plus-circle", "\uf055");
        GLYPHS.put("fa-map-marker", "\uf041");
        GLYPHS.put("fa-location-arrow", "\uf124");
        GLYPHS.put("fa-barcode", "\uf02a");
        GLYPHS.put("fa-file", "\uf15b");
        GLYPHS.put("fa-folder", "\uf07b");
        // Title bar (SettingsManager)
        GLYPHS.put("fa-bars", "\uf0c9");
        GLYPHS.put("fa-chevron-left", "\uf053");
        GLYPHS.put("fa-paper-plane", "\uf1d8");
        GLYPHS.put("fa-trash-o", "\uf014");
        GLYPHS.put("fa-files-o", "\uf0c5");
        GLYPHS.put("fa-refresh", "\uf021");
        GLYPHS.put("fa-shopping-cart", "\uf07a");
        GLYPHS.put("fa-exclamation-circle", "\uf06a");
        // Names for string resources and layouts (PIN keypad, home tabs, form and image tools)
        GLYPHS.put("fa-circle", "\uf111");
        GLYPHS.put("fa-circle-o", "\uf10c");
        GLYPHS.put("fa-times", "\uf00d");
        GLYPHS.put("fa-undo", "\uf0e2");
        GLYPHS.put("fa-repeat", "\uf01e");
        GLYPHS.put("fa-pencil", "\uf040");
        GLYPHS.put("fa-crop", "\uf125");
        GLYPHS.put("fa-info-circle", "\uf05a");
        GLYPHS.put("fa-plus", "\uf067");
        GLYPHS.put("fa-ellipsis-v", "\uf142");
        GLYPHS.put("fa-camera", "\uf030");
        GLYPHS.put("fa-times-circle", "\uf057");
        GLYPHS.put("fa-check", "\uf00c");
        GLYPHS.put("fa-minus-circle", "\uf056");
        // Edit toolbar (ToolbarController)
        GLYPHS.put("fa-share-square-o", "\uf045");
        GLYPHS.put("fa-print", "\uf02f");
        GLYPHS.put("fa-qrcode", "\uf029");
        GLYPHS.put("fa-file-pdf-o", "\uf1c1");
    }

    /**
     * Returns the glyph (one character of the Font Awesome font) for an icon name such as
     * "fa-user", or null when the name is not a known icon, e.g. a plain label like "1".
     */
    public static String a(String name) {
        return name == null ? null : GLYPHS.get(name);
    }
}
