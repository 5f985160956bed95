/*
 * A text field whose two attribute-taking constructors apply the typeface that
 * SourceSansProTypeface.parseAttributes returns for the XML attributes. The Context-only
 * constructor has no attributes and keeps the default typeface.
 */
package com.elvotec.engage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TypefaceEditText extends EditText {

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(SourceSansProTypeface.parseAttributes(context, attrs));
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(SourceSansProTypeface.parseAttributes(context, attrs));
    }

    public TypefaceEditText(Context context) {
        super(context);
    }
}
