package com.elvotec.engage.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.elvotec.engage.Profile;
import com.elvotec.engage.R;

/**
 * The welcome pages, shown until "get started" is pressed; that sets the welcome flag and goes on
 * to the login screen.
 */
public class WelcomeActivity extends FragmentActivity implements WelcomePageFragment.ViewListener {

    private static final int PAGE_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.welcome_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return WelcomePageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        setContentView(pager);
    }

    @Override
    public void onGetStartedButtonClick() {
        Profile.setWelcomeCompleted(true);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
