/*
 * Checks GeoPdfParser rules on tiny one-line PDFs. Each holds one viewport whose Measure maps the
 * LPTS unit square to four GPTS corner points. The tests cover axis order, page bounds beyond the
 * viewport, zoom choice, and tile arithmetic.
 */
package com.briverix.fieldapp.pro

import com.briverix.fieldapp.pro.geopdf.GeoPdfParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoPdfRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Defaults give a US-letter media box with a 36-point margin around the viewport.
     */
    private fun parse(gpts: String, mediaBox: String = "0 0 612 792", bbox: String = "36 36 576 756") =
        tmp.newFile().apply {
            writeText("%PDF-1.7\n<< /MediaBox [$mediaBox] /VP [<< /BBox [$bbox] /Measure << /GPTS [$gpts] /LPTS [0 0 0 1 1 1 1 0] >> >>] >>\n")
        }.let { GeoPdfParser.parse(it.path) }

    @Test
    fun axesAreExchangedForBothPairOrders() {
        // Lat-lon pairs are exchanged in GeoPdfTest's inspection of examples/geo.pdf. Lon-lat pairs are told apart where the longitudes lie beyond +-90: they stay in place.
        val lonLat = parse("100.0 4.60 100.0 4.70 101.0 4.70 101.0 4.60")
        assertEquals(100.0, lonLat.minLon, 1e-9); assertEquals(101.0, lonLat.maxLon, 1e-9)
        assertEquals(4.60, lonLat.minLat, 1e-9); assertEquals(4.70, lonLat.maxLat, 1e-9)
    }

    @Test
    fun pageBoundsExtendTheViewportOverTheMargins() {
        val m = parse("4.60 -74.10 4.70 -74.10 4.70 -74.00 4.60 -74.00", bbox = "36 72 576 756")
        // 36 of 540 points left and right; 72 below and 36 above of 684.
        assertEquals(-74.10 - 36.0 / 540 * 0.1, m.pageMinLon, 1e-6)
        assertEquals(-74.00 + 36.0 / 540 * 0.1, m.pageMaxLon, 1e-6)
        assertEquals(4.60 - 72.0 / 684 * 0.1, m.pageMinLat, 1e-6)
        assertEquals(4.70 + 36.0 / 684 * 0.1, m.pageMaxLat, 1e-6)
        assertEquals(36f, m.viewportLeft); assertEquals(756f, m.viewportTop)
        assertEquals(576f, m.viewportRight); assertEquals(72f, m.viewportBottom)
    }

    @Test
    fun zoomFollowsTheGroundSizeOfThePage() {
        // A page about 0.001° across gets zooms 16 to 20, compared with 10 to 14 for the 0.1°
        // example file.
        val block = parse("4.600 -74.100 4.601 -74.100 4.601 -74.099 4.600 -74.099")
        assertEquals(20, block.recommendedMaxZoom); assertEquals(16, block.recommendedMinZoom)
    }

    @Test
    fun tileMaths() {
        // At zoom 1 the world is 2×2 tiles, and (0, 0) lies on the shared corner, which falls into
        // tile 1,1.
        assertEquals(1 to 1, GeoPdfParser.lonLatToTile(0.0, 0.0, 1))
        assertEquals(1204 to 1994, GeoPdfParser.lonLatToTile(-74.1, 4.7, 12))
        // Gives the tile's north-west corner: 1204/4096 × 360 − 180 = −74.1796875.
        val (lon, lat) = GeoPdfParser.tileToLonLat(1204, 1994, 12)
        assertEquals(-74.1796875, lon, 1e-9)
        assertEquals(4.7407, lat, 1e-4)
        val counts = GeoPdfParser.estimateTileCounts(-74.1, 4.6, -74.0, 4.7, 12, 13)
        assertEquals(mapOf(12 to 6, 13 to 16), counts)
        // A min zoom above the max zoom gives an empty map.
        assertEquals(emptyMap<Int, Int>(), GeoPdfParser.estimateTileCounts(-74.1, 4.6, -74.0, 4.7, 13, 12))
    }
}
