// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): the Maps SDK is a renderer
// that needs Google Play services. This one shows a plain view and keeps its map in memory (GoogleMap).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Hands the fragment's one map to the callback at once; the first time, the map then loads
     * (its camera-idle listener and map-loaded callback run).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        callback.onMapReady(map);
        map.load();
    }
}
