// Stand-in for the GraphView 3 series: a description, a style and the data points.
package com.jjoe64.graphview;

/**
 * Unlike GraphView's series, this one has no appendData or resetData, so the points given to the
 * constructor never change.
 */
public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        private final int color;
        private final int dataPointsColor;
        private final int thickness;

        /** color: the line; dataPointsColor: the data point dots; thickness: line width in pixels. */
        public GraphViewSeriesStyle(int color, int dataPointsColor, int thickness) {
            this.color = color;
            this.dataPointsColor = dataPointsColor;
            this.thickness = thickness;
        }

        public int getColor() { return color; }

        public int getDataPointsColor() { return dataPointsColor; }

        public int getThickness() { return thickness; }
    }

    private final String description;
    private final GraphViewSeriesStyle style;
    private final GraphViewDataInterface[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
        this.description = description;
        this.style = style != null ? style : new GraphViewSeriesStyle(0xff0077cc, 0xff0077cc, 3);
        this.values = values != null ? values.clone() : new GraphViewDataInterface[0];
    }

    public String getDescription() { return description; }

    public GraphViewSeriesStyle getStyle() { return style; }

    public GraphViewDataInterface[] getValues() { return values.clone(); }
}
