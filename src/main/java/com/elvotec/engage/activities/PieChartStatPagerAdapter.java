/*
 * Feeds a view pager two PieChartStatFragment pages: the time breakdown at position 0 and the
 * trail summary at position 1, each showing percentages with NUM_DECIMAL_PLACES decimals.
 */
package com.elvotec.engage.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PieChartStatPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must match the getItem cases; positions from 2 upward throw IllegalStateException.
     */
    private static final int NUM_PAGES = 2;
    private static final int NUM_DECIMAL_PLACES = 1;
    private PieChartStatFragment.PieChartStat[] trailSummary;
    private PieChartStatFragment.PieChartStat[] timeBreakdown;

    public PieChartStatPagerAdapter(FragmentManager fm, PieChartStatFragment.PieChartStat[] trailSummary, PieChartStatFragment.PieChartStat[] timeBreakdown) {
        super(fm);
        this.trailSummary = trailSummary;
        this.timeBreakdown = timeBreakdown;
    }

    @Override
    public Fragment getItem(int position) {
        PieChartStatFragment fragment;
        switch (position) {
            case 0:
                // The newline splits this title over two lines, and the page's position is passed
                // as its id.
                fragment = PieChartStatFragment.newInstance(0, "Time\nBreakdown", NUM_DECIMAL_PLACES, timeBreakdown);
                break;
            case 1:
                fragment = PieChartStatFragment.newInstance(1, "Trail Summary", NUM_DECIMAL_PLACES, trailSummary);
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
