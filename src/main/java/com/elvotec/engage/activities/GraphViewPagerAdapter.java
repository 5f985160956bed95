/*
 * Feeds a view pager two GraphFragment pages: speed at position 0 and altitude at position 1,
 * built from the point arrays and style given to the constructor. Each page takes its unit from
 * the signed-in user's measurement setting at the moment the page is created, and the MAX_VALUES
 * style adds a "Max " prefix to the title.
 */
package com.elvotec.engage.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elvotec.engage.R;
import com.elvotec.engage.activities.GraphFragment.GraphFragmentData;
import com.elvotec.engage.activities.GraphFragment.STYLE;
import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.UserInfo;

public class GraphViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must match the cases in getItem; any position from 2 upward reaches the default branch and
     * throws.
     */
    private static final int NUM_PAGES = 2;
    private STYLE style;
    private GraphFragmentData[] speedData;
    private GraphFragmentData[] altData;

    public GraphViewPagerAdapter(FragmentManager fm, STYLE style, GraphFragmentData[] speedData, GraphFragmentData[] altData) {
        super(fm);
        this.style = style;
        this.speedData = speedData;
        this.altData = altData;
    }

    @Override
    public Fragment getItem(int position) {
        GraphFragment fragment;
        String prefix = "";
        if (style == STYLE.MAX_VALUES) {
            prefix = "Max ";
        }
        switch (position) {
            case 0:
                // Metric users get km/h and every other unit gets mph, so with MAX_VALUES and
                // metric the title reads "Max Speed (km/h)".
                String unit = AuthenticationManager.getUserInfo().getMeasurementUnit() == UserInfo.UNIT_TYPE.METRIC ? "km/h" : "mph";
                String titleSuffix = String.format("Speed (%s)", unit);
                // Speed labels show one decimal place, while the altitude page below uses none.
                fragment = GraphFragment.newInstance(
                        style,
                        prefix + titleSuffix,
                        R.color.stat_max_speed,
                        R.color.stat_max_speed_transparent,
                        R.color.white,
                        1,
                        speedData);
                break;
            case 1:
                // Same unit rule as speed: meters for metric and feet otherwise, with whole-number
                // labels.
                unit = AuthenticationManager.getUserInfo().getMeasurementUnit() == UserInfo.UNIT_TYPE.METRIC ? "meters" : "feet";
                titleSuffix = String.format("Altitude (%s)", unit);
                fragment = GraphFragment.newInstance(
                        style,
                        prefix + titleSuffix,
                        R.color.stat_max_alt,
                        R.color.stat_max_alt_transparent,
                        R.color.white,
                        0,
                        altData);
                break;
            default:
                // Shouldn't be here
                throw new IllegalStateException();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }
}
