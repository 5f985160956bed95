/*
 * A text view whose two attribute-taking constructors apply the typeface that
 * SourceSansProTypeface.parseAttributes returns for the XML attributes. The Context-only
 * constructor has no attributes and keeps the default typeface.
 */
package com.elvotec.engage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(SourceSansProTypeface.parseAttributes(context, attrs));
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(SourceSansProTypeface.parseAttributes(context, attrs));
    }

    public TypefaceTextView(Context context) {
        super(context);
    }
}
