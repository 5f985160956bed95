// Stand-in for the Google Maps v2 SupportMapFragment: a support Fragment whose view is an empty
// FrameLayout and whose getMap() returns a stand-in GoogleMap (which keeps its camera across recreation).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

public class SupportMapFragment extends Fragment {
    private static final String ARG_OPTIONS = "MapOptions";
    private static final String STATE_CAMERA = "camera";

    private GoogleMap map;
    private CameraPosition restoredCamera;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment f = new SupportMapFragment();
        Bundle args = new Bundle();
        args.putBundle(ARG_OPTIONS, (options == null ? new GoogleMapOptions() : options).toBundle());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoredCamera = GoogleMapOptions.getCamera(savedInstanceState.getBundle(STATE_CAMERA));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (map != null) {
            Bundle camera = new Bundle();
            GoogleMapOptions.putCamera(camera, map.getCameraPosition());
            outState.putBundle(STATE_CAMERA, camera);
        }
    }

    /** Never null: the map is made from the fragment's options on first use. */
    public GoogleMap getMap() {
        // The library's getMap returns null until the map is ready, while here the map is built
        // even before onCreateView.
        if (map == null) {
            Bundle args = getArguments();
            GoogleMapOptions options = GoogleMapOptions.fromBundle(args == null ? null : args.getBundle(ARG_OPTIONS));
            if (restoredCamera != null) options.camera(restoredCamera);
            map = new GoogleMap(options);
        }
        return map;
    }
}
