/*
 * Shows a titled pie chart with one legend row per slice. newInstance packs the title, decimal
 * count and PieChartStat items into the arguments, and onCreate unpacks them. onCreateView walks
 * the stats once, both collecting percent and color pairs for PieChartView and inflating a legend
 * row with a swatch, name and formatted percent. Slices and rows follow the array's order.
 */
package com.elvotec.engage.activities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotec.engage.R;
import com.elvotec.engage.views.PieChartView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieChartStatFragment extends Fragment {
    /**
     * The stats arrive as varargs and are stored as a single parcelable array, which onCreate
     * copies back into a typed array.
     */
    public static PieChartStatFragment newInstance(int id, String title, int numDecimalPlaces, PieChartStat... stats) {
        PieChartStatFragment fragment = new PieChartStatFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putInt("decimals", numDecimalPlaces);
        args.putParcelableArray("stats", stats);
        fragment.setArguments(args);
        return fragment;
    }

    private static final int LINE_THICKNESS = 2;
    private String title;
    private PieChartStat[] stats;
    private int numDecimalPlaces;

    /**
     * One slice: a name for the legend, a percentage, and a color int used both for the slice and
     * as the background of the legend swatch.
     */
    public static class PieChartStat implements Parcelable, Comparable<PieChartStat> {
        public String name;
        public float percent;
        public int color;

        public PieChartStat(String name, float percent, int color) {
            this.name = name;
            this.percent = percent;
            this.color = color;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeFloat(percent);
            dest.writeInt(color);
        }

        public PieChartStat(Parcel in) {
            name = in.readString();
            percent = in.readFloat();
            color = in.readInt();
        }

        public static final Creator<PieChartStat> CREATOR = new Creator<PieChartStat>() {
            @Override
            public PieChartStat createFromParcel(Parcel source) {
                return new PieChartStat(source);
            }

            @Override
            public PieChartStat[] newArray(int size) {
                return new PieChartStat[size];
            }
        };

        @Override
        public int compareTo(PieChartStat another) {
            return Float.compare(percent, another.percent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.title = args.getString("title");
        this.numDecimalPlaces = args.getInt("decimals");
        // Arguments restored from a parcel hold a plain Parcelable[], so the stats are copied
        // into a PieChartStat[]. An element of another type throws; stats then become null and
        // the fragment shows an empty chart with no rows.
        try {
            Parcelable[] stats = args.getParcelableArray("stats");
            this.stats = Arrays.copyOf(stats, stats.length, PieChartStat[].class);
        } catch (ClassCastException | ArrayStoreException e) {
            e.printStackTrace();
            this.stats = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pie_chart_stat, container, false);
        LinearLayout vertStats = (LinearLayout) v.findViewById(R.id.stat_list);

        TextView tv = (TextView) v.findViewById(R.id.pie_chart_title);
        tv.setText(title);

        // Percent and color pairs are collected in array order for the chart; when stats is null
        // the list stays empty and no legend rows are added.
        List<Pair<Float, Integer>> percentages = new ArrayList<>();
        if (stats != null) {
            for (PieChartStat stat : stats) {
                percentages.add(new Pair<>(stat.percent, stat.color));
                // Each row is inflated against vertStats for its layout params, but it is attached
                // only by the addView below because attachToRoot is false.
                LinearLayout statLayout = (LinearLayout) inflater.inflate(R.layout.fragment_pie_chart_stat_view, vertStats, false);
                View color = statLayout.findViewById(R.id.stat_color);
                TextView label = (TextView) statLayout.findViewById(R.id.stat_label);
                TextView value = (TextView) statLayout.findViewById(R.id.stat_value);
                label.setText(stat.name);
                // With one decimal place, 42.37 shows as "42.4%". The "%%" prints a literal
                // percent sign, and the default locale decides the decimal separator.
                value.setText(String.format("%." + numDecimalPlaces + "f%%", stat.percent));
                color.setBackgroundColor(stat.color);
                vertStats.addView(statLayout);
            }
        }
        PieChartView chart = (PieChartView) v.findViewById(R.id.pie_chart);
        chart.setPercentages(percentages);
        chart.setStrokeWidth(LINE_THICKNESS);
        return v;
    }
}
