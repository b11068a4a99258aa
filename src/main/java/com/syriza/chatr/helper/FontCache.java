package com.syriza.chatr.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    /**
     * @param context Context
     * @param fontName Font name without extension; ".ttf" is appended and the file is loaded from assets/fonts
     * @return Returns the Typeface for the given fontname
     */
    public static Typeface getTypeface(Context context, String fontName) {
        // The check and the put happen under one lock, so each font is created once even though
        // Hashtable only locks single calls.
        synchronized (typefaceCache){
            if (!typefaceCache.containsKey(fontName)) {
                // Example: "Roboto" loads assets/fonts/Roboto.ttf.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", fontName));
                typefaceCache.put(fontName, typeface);
            }

            return typefaceCache.get(fontName);
        }
    }
}
