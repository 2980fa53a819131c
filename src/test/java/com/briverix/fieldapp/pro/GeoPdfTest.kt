/*
 * Runs GeoPdfConverterModule through the script bridge against the example files. It covers
 * inspection of the georeferenced page, rejection of plain or missing files, and conversion to an
 * MBTiles SQLite database, checking its metadata, tile coverage and rendered colours. It also
 * covers cancelling a running conversion.
 */
package com.briverix.fieldapp.pro

import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.graphics.Color
import com.briverix.fieldapp.pro.geopdf.GeoPdfParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class GeoPdfTest : AppTest() {
    private val geoPdf get() = "$root/examples/geo.pdf"

    @Test
    fun inspectReadsTheGeoreferencingOfTheExamplePage() {
        val m = resolveMap("GeoPdfConverterModule.inspectGeoPdf ${json(geoPdf)}")
        assertTrue(m.getBoolean("isGeoPdf"))
        val bounds = m.getJSONObject("bounds")
        // The page bounds reach past the 0.1° viewport by its margins, about 0.0067° of longitude
        // and 0.005° of latitude on each side.
        assertEquals(-74.1067, bounds.getDouble("minLon"), 1e-3)
        assertEquals(-73.9933, bounds.getDouble("maxLon"), 1e-3)
        assertEquals(4.595, bounds.getDouble("minLat"), 1e-3)
        assertEquals(4.705, bounds.getDouble("maxLat"), 1e-3)
        val viewport = m.getJSONObject("viewportBounds")
        assertEquals(-74.10, viewport.getDouble("minLon"), 1e-9)
        assertEquals(-74.00, viewport.getDouble("maxLon"), 1e-9)
        assertEquals(4.60, viewport.getDouble("minLat"), 1e-9)
        assertEquals(4.70, viewport.getDouble("maxLat"), 1e-9)
        // Recommended zooms are 10 to 14, and tileEstimates must have exactly one key per zoom in
        // that range.
        assertEquals(10, m.getInt("recommendedMinZoom"))
        assertEquals(14, m.getInt("recommendedMaxZoom"))
        assertEquals((10..14).map { "$it" }.toSet(), m.getJSONObject("tileEstimates").keys().asSequence().toSet())
        assertEquals("WGS 84", m.getString("projectionName"))
        assertTrue(m.getString("wkt").startsWith("GEOGCS[\"WGS 84\""))

        // Both a PDF without georeferencing and a missing file reject with NOT_A_GEOPDF.
        assertTrue(reject("GeoPdfConverterModule.inspectGeoPdf ${json("$root/examples/plain.pdf")}").startsWith("NOT_A_GEOPDF"))
        assertTrue(reject("GeoPdfConverterModule.inspectGeoPdf ${json("$root/examples/none.pdf")}").startsWith("NOT_A_GEOPDF"))
    }

    @Test
    fun conversionWritesTilesWhereThePageLies() {
        val options = JSONObject().put("filePath", geoPdf).put("minZoom", 12).put("maxZoom", 13).put("format", "png").put("outputFileName", "bogota")
        // A plain call runs to completion and returns every printed line, including progress
        // events.
        val lines = run("call GeoPdfConverterModule.convertGeoPdfToMbtiles [$options]")
        assertTrue(events(lines, "onGeoPdfConversionProgress").isNotEmpty())
        val result = JSONObject(lines.first { it.startsWith("resolve ") }.substringAfter("convertGeoPdfToMbtiles "))
        val file = File(player.app.filesDir, "SQLite/bogota.mbtiles")
        assertEquals("file://${file.absolutePath}", result.getString("outputFilePath"))

        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val meta = HashMap<String, String>()
            db.rawQuery("SELECT name, value FROM metadata", null).use { while (it.moveToNext()) meta[it.getString(0)] = it.getString(1) }
            assertEquals("png", meta["format"])
            assertEquals("12", meta["minzoom"])
            assertEquals("13", meta["maxzoom"])
            for (z in 12..13) {
                // The viewport's north-west and south-east corners span the XYZ tile range that
                // must be present.
                val (x0, y0) = GeoPdfParser.lonLatToTile(-74.1, 4.7, z)
                val (x1, y1) = GeoPdfParser.lonLatToTile(-74.0, 4.6, z)
                val rows = HashSet<Pair<Int, Int>>()
                db.rawQuery("SELECT tile_column, tile_row FROM tiles WHERE zoom_level = ?", arrayOf("$z")).use {
                    while (it.moveToNext()) rows.add(it.getInt(0) to it.getInt(1))
                }
                // MBTiles rows use TMS numbering, flipped from XYZ: row = 2^z − 1 − y. For
                // example, y 1994 at z 12 is row 2101.
                for (x in x0..x1) for (y in y0..y1) assertTrue("z$z $x/$y", rows.contains(x to (1 shl z) - 1 - y))
            }
            // The page's red block lies at its centre, lon -74.05 lat 4.65: in the upper right of
            // that tile, crossed by the page's green diagonal.
            val (cx, cy) = GeoPdfParser.lonLatToTile(-74.05, 4.65, 13)
            // The same TMS flip is applied for the centre tile.
            db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = 13 AND tile_column = ? AND tile_row = ?",
                arrayOf("$cx", "${(1 shl 13) - 1 - cy}")).use { c ->
                assertTrue(c.moveToFirst())
                val blob = c.getBlob(0)
                val tile = BitmapFactory.decodeByteArray(blob, 0, blob.size)
                val pixels = IntArray(tile.width * tile.height).also { tile.getPixels(it, 0, tile.width, 0, 0, tile.width, tile.height) }
                // Red here means red above 200 and green below 90; more than an eighth of the tile
                // must be red.
                val red = pixels.count { Color.red(it) > 200 && Color.green(it) < 90 }
                assertTrue("$red", red > pixels.size / 8)
                val w = tile.width
                // The pixel 10 in from the right on row 40, near the top right, must be red.
                assertTrue(Color.red(pixels[40 * w + w - 10]) > 200 && Color.green(pixels[40 * w + w - 10]) < 90)
                // A pixel about ten rows up from the bottom and ten pixels in from the right must
                // be strongly green, where the diagonal crosses.
                assertTrue(Color.green(pixels[pixels.size - 10 * w - 10]) > 200)
            }
        }
    }

    @Test
    fun cancelledConversionRejectsAndLeavesNoFile() {
        // Zooms 14 to 17 make a long conversion, leaving time to cancel.
        val options = JSONObject().put("filePath", geoPdf).put("minZoom", 14).put("maxZoom", 17).put("outputFileName", "big")
        // Started with call& so the test carries on while it runs; the loop then waits in 20 ms
        // steps, up to 60 s, for the first progress event.
        run("call& GeoPdfConverterModule.convertGeoPdfToMbtiles [$options]")
        var lines = emptyList<String>()
        val end = System.currentTimeMillis() + 60_000
        while (events(lines, "onGeoPdfConversionProgress").isEmpty()) {
            assertTrue("no progress within 60 s", System.currentTimeMillis() < end)
            lines = run("wait 20")
        }
        // After cancelling, the test waits 3 s for the pending call to reject with
        // CONVERSION_FAILED, and no partial .mbtiles file may remain.
        lines = run("call GeoPdfConverterModule.cancelConversion", "wait 3000")
        assertTrue(lines.toString(), lines.any { it.startsWith("reject GeoPdfConverterModule.convertGeoPdfToMbtiles CONVERSION_FAILED") })
        assertFalse(File(player.app.filesDir, "SQLite/big.mbtiles").exists())
    }
}
