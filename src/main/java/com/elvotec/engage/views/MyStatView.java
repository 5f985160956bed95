/*
 * Builds a stat tile from XML. The constructor reads colors, text sizes and strings from the
 * MyStatView styled attributes, inflates a header bar with header, main and footer texts, and
 * applies those values once. The setters later replace only text, so color and size stay as read
 * from XML.
 */
package com.elvotec.engage.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotec.engage.R;

public class MyStatView extends LinearLayout {

    private View headerBar;
    private TextView headerText;
    private TextView mainText;
    private TextView footerText;

    public MyStatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyStatView, 0, 0);

        // Obtain attributes (indices into R.styleable.MyStatView)
        int headerBarColor = a.getColor(0, Color.WHITE);

        int textColor = a.getColor(5, Color.BLACK);

        // getDimensionPixelSize converts dp or sp to whole pixels, so the defaults of 10 are raw
        // pixels. setTextSize below uses COMPLEX_UNIT_PX so these values are not scaled a second
        // time.
        int headerTextSize = a.getDimensionPixelSize(1, 10);
        int mainTextSize = a.getDimensionPixelSize(2, 10);
        int footerTextSize = a.getDimensionPixelSize(3, 10);

        // An unset string attribute yields null, which setText shows as empty text.
        String headerTextContent = a.getString(4);
        String mainTextContent = a.getString(6);
        String footerTextContent = a.getString(7);

        // Recycle only after every read, because the TypedArray must not be used once it is
        // recycled.
        a.recycle();

        // Set up views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_my_stat_view, this, true);

        headerBar = findViewById(R.id.header_bar);
        headerBar.setBackgroundColor(headerBarColor);

        headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(headerTextContent);
        headerText.setTextColor(textColor);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);

        mainText = (TextView) findViewById(R.id.main_text);
        mainText.setText(mainTextContent);
        mainText.setTextColor(textColor);
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);

        footerText = (TextView) findViewById(R.id.footer_text);
        footerText.setText(footerTextContent);
        footerText.setTextColor(textColor);
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTextSize);

    }

    public void setHeaderText(CharSequence text){
        headerText.setText(text);
    }

    public void setMainText(CharSequence text){
        mainText.setText(text);
    }

    public void setFooterText(CharSequence text){
        footerText.setText(text);
    }

}
