package com.elvotec.engage;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Base of the screens with an action bar. The bar is the framework's: getSupportActionBar() returns
 * it. Each screen gives its title (null keeps the one it sets itself) and whether the bar overlays
 * its content.
 */
public abstract class EngageActionBarActivity extends FragmentActivity {

    protected abstract String getActionBarTitle();

    protected abstract boolean hasOverlayActionBar();

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (hasOverlayActionBar()) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);
        String title = getActionBarTitle();
        if (title != null && getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }
}
