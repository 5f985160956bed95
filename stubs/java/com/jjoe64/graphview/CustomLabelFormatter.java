// Stand-in for the GraphView 3 label formatter: turns an axis value into label text.
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    /** Returns the label, or null to use the default format. */
    String formatLabel(double value, boolean isValueX);
}
