// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** Keeps a copy, as the map does: callers may recycle the bitmap once this returns. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(image.getConfig(), false), 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
