/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps for Android, not served):
 * a support-v4 Fragment, declared in layouts, whose map is the plain GoogleMap stand-in; its view is
 * an empty map-coloured area.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment showing a map.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return view;
    }
}
