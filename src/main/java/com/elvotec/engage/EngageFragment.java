package com.elvotec.engage;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base for app fragments. Subclasses must implement onCleanup; back handling returns false and
 * saved state returns null unless overridden.
 */
public abstract class EngageFragment extends Fragment {

    public abstract void onCleanup();
    public boolean onBackPressed() {
        return false;
    }

    public Bundle getSavedInstanceState() {
        return null;
    }

}
