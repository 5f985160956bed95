/*
 * Robolectric tests that render the app's views against its real resources under the app theme. A
 * pie chart fragment is attached and drawn into a bitmap whose pixels are checked. Stat layouts
 * are inflated to check their attribute-driven colours, text sizes and shared typefaces, and
 * resource arrays are checked for matching lengths and fixed entries. Every test reads resources
 * through the one themed activity that setUp builds, so setUp must run first.
 */
package com.elvotec.engage.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotec.engage.R;
import com.elvotec.engage.activities.PieChartStatFragment;
import com.elvotec.engage.activities.PieChartStatFragment.PieChartStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesAndViewsTest {

    private FragmentActivity activity;
    private Resources res;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        // The theme is set before any test inflates a layout, so theme attributes used in the
        // layouts resolve against the app's own style.
        activity.setTheme(R.style.AppTheme);
        res = activity.getResources();
    }

    @Test
    public void pieChartStatFragmentListsTheStatsAndDrawsTheirSlices() {
        PieChartStatFragment fragment = PieChartStatFragment.newInstance(0, "Time", 1,
                new PieChartStat("On lift", 75, Color.RED), new PieChartStat("On trail", 25, Color.BLUE));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit now, so the fragment's view exists when getView is called below; without
        // it the commit would still be pending.
        activity.getSupportFragmentManager().executePendingTransactions();

        LinearLayout rows = (LinearLayout) fragment.getView().findViewById(R.id.stat_list);
        assertEquals(2, rows.getChildCount());
        // The first row belongs to the 75 stat; with the two values summing to 100, it shows as
        // 75.0%.
        assertEquals("75.0%", ((TextView) rows.getChildAt(0).findViewById(R.id.stat_value)).getText().toString());

        View chart = fragment.getView().findViewById(R.id.pie_chart);
        // Gives the chart explicit 100 by 100 bounds matching the bitmap, so the pixel coordinates
        // checked below are predictable.
        chart.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Clockwise from twelve o'clock: the first 270 degrees are red, the top left quarter blue
        assertEquals(Color.RED, bitmap.getPixel(75, 75));
        // (25, 75) lies in the bottom left quarter, between 180 and 270 degrees clockwise from the
        // top, so it is still inside the red slice.
        assertEquals(Color.RED, bitmap.getPixel(25, 75));
        assertEquals(Color.BLUE, bitmap.getPixel(25, 25));
        // (2, 2) is about 68 pixels from the centre (50, 50), outside a circle that fits the
        // 100-pixel box, so the bitmap's transparent zero is left there.
        assertEquals(0, bitmap.getPixel(2, 2));
    }

    @Test
    public void layoutsApplyTheStatAttributesAndTheSourceSansFaces() {
        View stats = LayoutInflater.from(activity).inflate(R.layout.fragment_activities, null);
        MyStatView speed = (MyStatView) stats.findViewById(R.id.speed_view);
        TextView main = (TextView) speed.findViewById(R.id.main_text);
        assertEquals("Max speed", ((TextView) speed.findViewById(R.id.header_text)).getText().toString());
        assertEquals(res.getColor(R.color.stat_max_speed),
                ((ColorDrawable) speed.findViewById(R.id.header_bar).getBackground()).getColor());
        assertEquals(res.getColor(R.color.text_dark), main.getCurrentTextColor());
        // 32sp is converted to pixels with the device's display metrics; the one-pixel tolerance
        // covers rounding of the text size.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, res.getDisplayMetrics()),
                main.getTextSize(), 1);
        // Without the colour attributes: a white bar and black text
        MyStatView bare = new MyStatView(activity, null);
        assertEquals(Color.WHITE, ((ColorDrawable) bare.findViewById(R.id.header_bar).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) bare.findViewById(R.id.main_text)).getCurrentTextColor());

        TextView title = (TextView) LayoutInflater.from(activity).inflate(R.layout.fragment_graph, null)
                .findViewById(R.id.title);
        Typeface bold = SourceSansProTypeface.obtainTypeface(activity, Typeface.BOLD);
        // This checks for the same instance, not merely an equal one, so the layout's title must
        // use exactly the typeface that obtainTypeface hands out for bold.
        assertSame(bold, title.getTypeface());
        assertNotSame(bold, SourceSansProTypeface.obtainTypeface(activity, Typeface.NORMAL));
    }

    @Test
    public void arraysResolveAndTheSdkLayoutIdIsPinned() {
        // Each drawer label needs an icon at the same index, so the label and icon arrays must be
        // the same length; the same holds for the offline drawer.
        assertEquals(res.getStringArray(R.array.drawer_items).length, res.obtainTypedArray(R.array.drawer_item_icons).length());
        assertEquals(res.getStringArray(R.array.offline_drawer_items).length,
                res.obtainTypedArray(R.array.offline_drawer_item_icons).length());
        TypedArray icons = res.obtainTypedArray(R.array.weather_icons);
        assertEquals(res.getStringArray(R.array.weather_names).length, icons.length());
        assertEquals(R.drawable.partly_cloudy_day, icons.getResourceId(8, 0));
        assertEquals(res.getColor(R.color.stat_on_stationary), res.getIntArray(R.array.welcome_description_colors)[1]);
        // The SDK library's layout id and the app's must be the same number, because the app's
        // merged resources give activity_test a single id.
        assertEquals(com.elvotec.mobilesdk.hudconnectivity.R.layout.activity_test, R.layout.activity_test);
    }
}
