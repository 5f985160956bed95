package com.elvotec.engage.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;

/**
 * Source Sans Pro faces loaded from assets/fonts, one per style and kept once loaded. A style is
 * an android:textStyle value (0 normal, 1 bold, 2 italic, 3 bold and italic). The assets hold a
 * regular and a bold face; italic styles are slanted from those.
 */
public class SourceSansProTypeface {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    /** The face for the android:textStyle given in attrs, regular when it has none. */
    public static Typeface parseAttributes(Context context, AttributeSet attrs) {
        return obtainTypeface(context, attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.NORMAL));
    }

    public static Typeface obtainTypeface(Context context, int style) {
        Typeface typeface = typefaces.get(style);
        if (typeface == null) {
            String file = (style & Typeface.BOLD) != 0 ? "SourceSansPro-Bold.ttf" : "SourceSansPro-Regular.ttf";
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + file);
            if ((style & Typeface.ITALIC) != 0) {
                typeface = Typeface.create(typeface, Typeface.ITALIC);
            }
            typefaces.put(style, typeface);
        }
        return typeface;
    }
}
