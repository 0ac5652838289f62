/*
 * Defines an osmdroid satellite tile source with zoom levels 0 to 19 and 256-pixel tiles, fetched
 * from Cfg.tilesBase.
 */
package com.quaterel.ui

import com.quaterel.core.Cfg
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/** Satellite imagery tiles from Esri's World Imagery service. */
object MapTiles {
    val satellite: ITileSource = object : OnlineTileSourceBase(
        "EsriWorldImagery", 0, 19, 256, "",
        arrayOf(Cfg.tilesBase),
    ) {
        // Paths are ordered zoom/y/x with no extension. Zoom 5, y 12, x 17 gives base + "5/12/17".
        override fun getTileURLString(pMapTileIndex: Long) =
            baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
                MapTileIndex.getY(pMapTileIndex) + "/" +
                MapTileIndex.getX(pMapTileIndex)
    }
}
