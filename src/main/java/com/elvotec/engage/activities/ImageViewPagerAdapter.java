package com.elvotec.engage.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.net.URL;

/**
 * One ImageViewFragment a page, for a trip's photos.
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {

    private final URL[] urls;

    public ImageViewPagerAdapter(FragmentManager fm, URL[] urls) {
        super(fm);
        this.urls = urls;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageViewFragment.newInstance(urls[position]);
    }

    @Override
    public int getCount() {
        return urls.length;
    }
}
