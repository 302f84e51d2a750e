// Stand-in for Google Maps' UrlTileProvider (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * A tile provider that names each tile's address. The stand-in map draws nothing, so no tile is
 * fetched: getTile answers NO_TILE, and tests read getTileUrl.
 */
public abstract class UrlTileProvider implements TileProvider {

    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        return NO_TILE;
    }
}
