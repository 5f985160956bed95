// Stand-in for the GraphView 3 LineGraphView: a View that draws its series as lines in onDraw, with
// optional data point dots (and their 1-based index above each), the area under the line filled in
// the colour given to setBackgroundColor, and vertical labels made by the CustomLabelFormatter.
// The label lists and y bounds are computed by public getters, so a test can read what is drawn.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Extends View directly and draws title, grid, labels and lines in one onDraw. GraphView's
 * LineGraphView is instead a LinearLayout-based GraphView with separate label and content child
 * views. There is no viewport, scrolling or scaling here.
 */
public class LineGraphView extends android.view.View {
    /** Vertical labels drawn when the y range is not empty (one label when it is). */
    public static final int NUM_VERTICAL_LABELS = 5;
    /** Horizontal labels drawn when the x range is not empty (one label when it is). */
    public static final int NUM_HORIZONTAL_LABELS = 4;

    private final String title;
    private final GraphViewStyle style = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawDataPoints;
    private boolean drawDataPointIndex;
    private boolean drawBackground;
    private float dataPointsRadius = 10f;
    private int fillColor = 0x64acdaff;
    private boolean showHorizontalLabels = true;
    private CustomLabelFormatter labelFormatter;
    private boolean manualYAxis;
    private double manualMaxY;
    private double manualMinY;

    public LineGraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
    }

    public GraphViewStyle getGraphViewStyle() { return style; }

    public void addSeries(GraphViewSeries s) { series.add(s); invalidate(); }

    public void setDrawDataPoints(boolean draw) { drawDataPoints = draw; invalidate(); }

    public void setDataPointsRadius(float radius) { dataPointsRadius = radius; invalidate(); }

    public void setDrawDataPointIndex(boolean draw) { drawDataPointIndex = draw; invalidate(); }

    /** Fill the area under each line with the colour given to setBackgroundColor. */
    public void setDrawBackground(boolean draw) { drawBackground = draw; invalidate(); }

    /** Sets the colour filled under the line (see setDrawBackground), not the view background. */
    @Override
    public void setBackgroundColor(int color) { fillColor = color; invalidate(); }

    public void setShowHorizontalLabels(boolean show) { showHorizontalLabels = show; invalidate(); }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) { labelFormatter = formatter; invalidate(); }

    public void setManualYAxis(boolean manual) { manualYAxis = manual; invalidate(); }

    /** Sets the y bounds used while the manual y axis is on, and turns it on. */
    public void setManualYAxisBounds(double max, double min) {
        // Swaps the two bounds when max is below min, so (0, 10) gives max 10 and min 0; GraphView
        // stores them as given.
        manualMaxY = Math.max(max, min);
        manualMinY = Math.min(max, min);
        manualYAxis = true;
        invalidate();
    }

    // ---- test hooks ----

    public String getTitle() { return title; }

    public List<GraphViewSeries> getSeries() { return Collections.unmodifiableList(new ArrayList<GraphViewSeries>(series)); }

    public int getFillColor() { return fillColor; }

    public boolean isDrawBackground() { return drawBackground; }

    public boolean isDrawDataPoints() { return drawDataPoints; }

    public boolean isDrawDataPointIndex() { return drawDataPointIndex; }

    public float getDataPointsRadius() { return dataPointsRadius; }

    public boolean isShowHorizontalLabels() { return showHorizontalLabels; }

    public boolean isManualYAxis() { return manualYAxis; }

    public CustomLabelFormatter getCustomLabelFormatter() { return labelFormatter; }

    public double getMinX() { return bound(true, false); }

    public double getMaxX() { return bound(true, true); }

    /** The manual minimum when the manual y axis is on, else the smallest y in the data (0 without data). */
    public double getMinY() { return manualYAxis ? manualMinY : bound(false, false); }

    public double getMaxY() { return manualYAxis ? manualMaxY : bound(false, true); }

    /** The vertical labels as drawn, top (max y) to bottom (min y). */
    public List<String> getVerticalLabels() {
        List<String> labels = new ArrayList<String>();
        for (double v : steps(getMaxY(), getMinY(), NUM_VERTICAL_LABELS)) labels.add(format(v, false));
        return labels;
    }

    /** The horizontal labels as drawn, left to right; empty when they are hidden. */
    public List<String> getHorizontalLabels() {
        List<String> labels = new ArrayList<String>();
        if (showHorizontalLabels) {
            for (double v : steps(getMinX(), getMaxX(), NUM_HORIZONTAL_LABELS)) labels.add(format(v, true));
        }
        return labels;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = style.getTextSize();
        paint.setTextSize(textSize);
        paint.setTypeface(style.getTypeface());

        List<String> vLabels = getVerticalLabels();
        float labelWidth = 0;
        for (String l : vLabels) labelWidth = Math.max(labelWidth, paint.measureText(l));
        labelWidth += textSize / 2;

        float edge = drawDataPoints ? dataPointsRadius : 0;
        float left = labelWidth + edge;
        float right = getWidth() - edge - 1;
        float top = textSize + edge + (title.length() > 0 ? textSize : 0) + (drawDataPointIndex ? textSize : 0);
        float bottom = getHeight() - textSize / 2 - edge - (showHorizontalLabels ? textSize : 0);
        float graphWidth = right - left;
        float graphHeight = bottom - top;
        if (graphWidth <= 0 || graphHeight <= 0) return;

        if (title.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getHorizontalLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, getWidth() / 2f, textSize, paint);
        }

        // Grid lines and vertical labels.
        double[] yValues = steps(getMaxY(), getMinY(), NUM_VERTICAL_LABELS);
        for (int i = 0; i < yValues.length; i++) {
            float y = yValues.length == 1 ? top + graphHeight / 2 : top + graphHeight * i / (yValues.length - 1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0x40808080);
            canvas.drawLine(left, y, right, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getVerticalLabelsColor());
            Paint.Align align = style.getVerticalLabelsAlign();
            paint.setTextAlign(align);
            float x = align == Paint.Align.LEFT ? 0 : align == Paint.Align.CENTER ? labelWidth / 2 : labelWidth - textSize / 4;
            canvas.drawText(vLabels.get(i), x, y + textSize / 3, paint);
        }

        // Horizontal labels.
        if (showHorizontalLabels) {
            double[] xValues = steps(getMinX(), getMaxX(), NUM_HORIZONTAL_LABELS);
            List<String> hLabels = getHorizontalLabels();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getHorizontalLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xValues.length; i++) {
                float x = xValues.length == 1 ? left + graphWidth / 2 : left + graphWidth * i / (xValues.length - 1);
                canvas.drawText(hLabels.get(i), x, bottom + edge + textSize, paint);
            }
        }

        double minX = getMinX(), maxX = getMaxX(), minY = getMinY(), maxY = getMaxY();
        for (GraphViewSeries s : series) {
            GraphViewDataInterface[] values = s.getValues();
            if (values.length == 0) continue;
            float[] xs = new float[values.length];
            float[] ys = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                xs[i] = maxX == minX ? left + graphWidth / 2
                        : (float) (left + (values[i].getX() - minX) / (maxX - minX) * graphWidth);
                ys[i] = maxY == minY ? top + graphHeight / 2
                        : (float) (bottom - (values[i].getY() - minY) / (maxY - minY) * graphHeight);
            }
            GraphViewSeries.GraphViewSeriesStyle ss = s.getStyle();

            if (drawBackground) {
                Path fill = new Path();
                fill.moveTo(xs[0], bottom);
                for (int i = 0; i < xs.length; i++) fill.lineTo(xs[i], ys[i]);
                fill.lineTo(xs[xs.length - 1], bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawPath(fill, paint);
            }

            Path line = new Path();
            line.moveTo(xs[0], ys[0]);
            for (int i = 1; i < xs.length; i++) line.lineTo(xs[i], ys[i]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ss.getThickness());
            paint.setColor(ss.getColor());
            canvas.drawPath(line, paint);

            if (drawDataPoints) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < xs.length; i++) {
                    paint.setColor(ss.getDataPointsColor());
                    canvas.drawCircle(xs[i], ys[i], dataPointsRadius, paint);
                    if (drawDataPointIndex) {
                        paint.setColor(style.getVerticalLabelsColor());
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(String.valueOf(i + 1), xs[i], ys[i] - dataPointsRadius - textSize / 4, paint);
                    }
                }
            }
        }
    }

    private double bound(boolean x, boolean max) {
        boolean any = false;
        double result = 0;
        for (GraphViewSeries s : series) {
            for (GraphViewDataInterface d : s.getValues()) {
                double v = x ? d.getX() : d.getY();
                if (!any || (max ? v > result : v < result)) result = v;
                any = true;
            }
        }
        return result;
    }

    /** count values evenly from first to last; a single value when they are equal. */
    private static double[] steps(double first, double last, int count) {
        if (first == last) return new double[] {first};
        double[] out = new double[count];
        for (int i = 0; i < count; i++) out[i] = first + (last - first) * i / (count - 1);
        return out;
    }

    private String format(double value, boolean isValueX) {
        String label = labelFormatter == null ? null : labelFormatter.formatLabel(value, isValueX);
        // The fallback is DecimalFormat "0.##" in the US locale, so a label reads the same on
        // every device: 2.5 gives "2.5" and 1234.567 gives "1234.57". GraphView instead uses the
        // default locale's NumberFormat, with fraction digits chosen from the axis range.
        return label != null ? label : new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
