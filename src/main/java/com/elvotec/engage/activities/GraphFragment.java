/*
 * Shows a titled line graph. A caller builds the fragment through newInstance, which packs the
 * style, title, color resource ids, label precision and points into the argument bundle. onCreate
 * unpacks them into fields. onCreateView then inflates the layout, colors the title and, when
 * points were restored, builds a LineGraphView inside the graph container. Points travel as
 * GraphFragmentData, a PointF that both the graph library and the Parcel machinery can read. The
 * style chooses between marking each data point and filling the area under the line.
 */
package com.elvotec.engage.activities;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.elvotec.engage.R;
import com.elvotec.engage.views.SourceSansProTypeface;
import com.elvotec.engage.views.TypefaceTextView;

import java.util.Arrays;
import java.util.Locale;

public class GraphFragment extends Fragment {
    /**
     * The style is saved as its ordinal and turned back into a constant with STYLE.values() in
     * onCreate, so reordering STYLE's constants changes how saved arguments are read. The varargs
     * points are stored as one parcelable array; passing no points stores an empty array.
     */
    public static GraphFragment newInstance(STYLE style, String title, int lineColorRes, int lineFillColorRes, int labelColorRes, int labelNumDecimals, GraphFragmentData... data) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putInt("style", style.ordinal());
        args.putString("title", title);
        args.putInt("lineColorRes", lineColorRes);
        args.putInt("lineFillColorRes", lineFillColorRes);
        args.putInt("labelColorRes", labelColorRes);
        args.putInt("decimals", labelNumDecimals);
        args.putParcelableArray("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String TAG = GraphFragment.class.getSimpleName();
    private static final int LINE_THICKNESS = 2;
    private STYLE style;
    private String title;
    private int lineColorRes;
    private int lineFillColorRes;
    private int labelColorRes;
    private int labelNumDecimals;
    private GraphFragmentData[] data;

    /**
     * Chooses the graph look in onCreateView: MAX_VALUES draws a dot and its index at each point,
     * and ALL_VALUES fills the area below the line.
     */
    public enum STYLE {
        MAX_VALUES,
        ALL_VALUES
    }

    /**
     * One graph point. Extending PointF supplies the float x and y fields, getX and getY widen
     * them to double for the graph library, and the Parcelable methods let an array of points
     * travel in the fragment's arguments.
     */
    public static class GraphFragmentData extends PointF implements GraphViewDataInterface, Parcelable {
        public GraphFragmentData(float x, float y) {
            super(x, y);
        }


        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(x);
            dest.writeFloat(y);
        }

        public GraphFragmentData(Parcel in) {
            x = in.readFloat();
            y = in.readFloat();
        }

        /**
         * Used by the Bundle to rebuild the points when restored arguments are unparcelled.
         */
        public static final Creator<GraphFragmentData> CREATOR = new Creator<GraphFragmentData>() {
            @Override
            public GraphFragmentData createFromParcel(Parcel source) {
                return new GraphFragmentData(source);
            }

            @Override
            public GraphFragmentData[] newArray(int size) {
                return new GraphFragmentData[size];
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.style = STYLE.values()[args.getInt("style")];
        this.title = args.getString("title");
        this.lineColorRes = args.getInt("lineColorRes");
        this.lineFillColorRes = args.getInt("lineFillColorRes");
        this.labelColorRes = args.getInt("labelColorRes");
        this.labelNumDecimals = args.getInt("decimals");
        // Arguments restored from a parcel hold a plain Parcelable[], so the data are copied into
        // a GraphFragmentData[]. An element of another type throws; data is then null and
        // onCreateView leaves the graph out, showing only the title.
        try {
            Parcelable[] data = args.getParcelableArray("data");
            this.data = Arrays.copyOf(data, data.length, GraphFragmentData[].class);
        } catch (ClassCastException | ArrayStoreException e) {
            e.printStackTrace();
            this.data = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_graph, container, false);

        // Graph title
        TypefaceTextView tv = (TypefaceTextView) v.findViewById(R.id.title);
        tv.setText(title);
        tv.setTextColor(getResources().getColor(labelColorRes));

        // Graph data
        if (data != null) {
            // Line graph
            ViewGroup graphViewContainer = (ViewGroup) v.findViewById(R.id.graph_container);
            LineGraphView graphView = new LineGraphView(getActivity(), "");
            GraphViewStyle graphViewStyle = graphView.getGraphViewStyle();

            graphViewStyle.setVerticalLabelsColor(getResources().getColor(labelColorRes));
            graphViewStyle.setHorizontalLabelsColor(getResources().getColor(labelColorRes));
            graphViewStyle.setVerticalLabelsAlign(Paint.Align.CENTER);
            graphViewStyle.setTextSize(getResources().getDimensionPixelSize(R.dimen.activities_stat_graph_label_size));
            graphViewStyle.setTypeface(SourceSansProTypeface.obtainTypeface(getActivity(), Typeface.NORMAL));

            switch (style) {
                case MAX_VALUES:
                    graphView.setDrawDataPoints(true);
                    graphView.setDataPointsRadius(getResources().getDimensionPixelSize(R.dimen.activities_stat_graph_datapoint_size));
                    graphView.setDrawDataPointIndex(true);
                    break;
                case ALL_VALUES:
                    graphView.setDrawBackground(true);
                    break;
            }
            // The line is drawn in the line color at LINE_THICKNESS, with the label color as the
            // series' second color; the fill color becomes the graph background.
            GraphViewSeries.GraphViewSeriesStyle graphViewSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle(getResources().getColor(lineColorRes), getResources().getColor(labelColorRes), LINE_THICKNESS);
            graphView.setBackgroundColor(getResources().getColor(lineFillColorRes));
            // Horizontal labels are hidden, which leaves the vertical axis labels that the
            // formatter below produces.
            graphView.setShowHorizontalLabels(false);
            graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    // Builds a pattern such as "%.1f" from labelNumDecimals, so with 1 decimal
                    // 12.345 prints as "12.3" and with 0 it prints "12". The fixed Canadian locale
                    // keeps the period as the decimal separator whatever the device locale is.
                    return String.format(Locale.CANADA, "%." + labelNumDecimals + "f", value);
                }
            });
            // A lone point would give the axis equal top and bottom, so the bounds are set by hand
            // from y to twice y. A point at 10 spans the axis from 10 to 20, while a point at 0
            // leaves both bounds at 0.
            if (data.length == 1) {
                graphView.setManualYAxis(true);
                graphView.setManualYAxisBounds(data[0].y * 2, data[0].y);
            }
            GraphViewSeries series = new GraphViewSeries("", graphViewSeriesStyle, data);
            graphView.addSeries(series);
            graphViewContainer.addView(graphView);
        }

        return v;
    }
}
