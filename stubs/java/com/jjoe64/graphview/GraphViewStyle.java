// Stand-in for the GraphView 3 style: label colours, alignment, text size and typeface.
package com.jjoe64.graphview;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Unlike GraphView's style, this one has no grid colour or label-count setters; the view here
 * draws a fixed grey grid and fixed label counts.
 */
public class GraphViewStyle {
    private int verticalLabelsColor = 0xffffffff;
    private int horizontalLabelsColor = 0xffffffff;
    private Paint.Align verticalLabelsAlign = Paint.Align.LEFT;
    private float textSize = 30f;
    private Typeface typeface;

    public void setVerticalLabelsColor(int color) { verticalLabelsColor = color; }

    public void setHorizontalLabelsColor(int color) { horizontalLabelsColor = color; }

    public void setVerticalLabelsAlign(Paint.Align align) { verticalLabelsAlign = align; }

    public void setTextSize(float textSize) { this.textSize = textSize; }

    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    public int getVerticalLabelsColor() { return verticalLabelsColor; }

    public int getHorizontalLabelsColor() { return horizontalLabelsColor; }

    public Paint.Align getVerticalLabelsAlign() { return verticalLabelsAlign; }

    public float getTextSize() { return textSize; }

    /** Null means the default typeface. */
    public Typeface getTypeface() { return typeface; }
}
