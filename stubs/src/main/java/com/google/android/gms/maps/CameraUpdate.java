// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps; the Maps SDK needs Google Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move (CameraUpdateFactory makes them): the position it gives a map, worked out when it is applied. */
public final class CameraUpdate {

    interface Move {
        CameraPosition positionOn(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
