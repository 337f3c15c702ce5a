/*
 * Converts colour strings from definitions into ARGB integers, resolving a fixed set of named
 * colours from a static map before falling back to Android's Color.parseColor.
 */
package com.beardedhen.formhatcher.form;

import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DefinitionUtils {
    /**
     * Filled once by the static block; it is public and mutable, so entries added elsewhere are
     * also recognised by getFormColour.
     */
    public static Map<String, Integer> fomColourMap = new HashMap<String, Integer>();

    static {
        fomColourMap.put("fomLightBlue", Integer.valueOf(0xff33B5E5));
        fomColourMap.put("fomBlue", Integer.valueOf(0xff0099CC));
        fomColourMap.put("fomLightPurple", Integer.valueOf(0xffAA66CC));
        fomColourMap.put("fomPurple", Integer.valueOf(0xff9933CC));
        fomColourMap.put("fomLightGreen", Integer.valueOf(0xff99CC00));
        fomColourMap.put("fomGreen", Integer.valueOf(0xff669900));
        fomColourMap.put("fomYellow", Integer.valueOf(0xffffbb33));
        fomColourMap.put("fomGold", Integer.valueOf(0xffff8800));
        fomColourMap.put("fomPink", Integer.valueOf(0xffff4444));
        fomColourMap.put("fomRed", Integer.valueOf(0xffcc0000));
    }

    public static Integer getFormColour( String colourCode) {
        Integer colour = null;
        if (colourCode != null) {
            if (fomColourMap.containsKey(colourCode)) {
                colour =  fomColourMap.get(colourCode);
            } else {
                // Any code not in the map goes to Color.parseColor, so an unparseable code raises
                // its IllegalArgumentException to the caller.
                colour = Color.parseColor(colourCode);
            }
        }
        return colour;

    }

    public static Integer getTextColour( String colourCode) {
        Integer colour = null;
        try {
            if (colourCode != null) {
                colour = Color.parseColor(colourCode);
            }
        } catch (IllegalArgumentException e) {
            Log.e("FormsOnMobile", "Colour parse error: "+ colourCode, e);
            colour = 0xffff8888;
        }
        return colour;


    }
}
