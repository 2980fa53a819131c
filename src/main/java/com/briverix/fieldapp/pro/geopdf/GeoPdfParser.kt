/*
 * Reads a PDF as raw bytes, finds the page box, the bounding box, the ground control points and a
 * WKT projection, and turns them into geographic bounds and a zoom range. parse streams the file
 * in chunks and keeps the first accepted match of each pattern in local variables. It then orders
 * and widens the control-point ranges and returns a GeoPdfMetadata, or a result with isGeoPdf
 * false and an error. lonLatToTile and tileToLonLat convert between degrees and Web Mercator tile
 * indices, and estimateTileCounts uses lonLatToTile to count the tiles per zoom level over a box.
 */
package com.briverix.fieldapp.pro.geopdf

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

object GeoPdfParser {

    private const val TAG = "GeoPdfParser"
    /**
     * Each read fills at most this many bytes, so one scanned string holds at most this plus the
     * overlap.
     */
    private const val CHUNK_SIZE = 1024 * 1024 // 1MB
    /**
     * The tail of each read is carried into the next scan, so a match that straddles a read
     * boundary is still found if its part in the earlier read fits in this many bytes.
     */
    private const val OVERLAP_SIZE = 64 * 1024  // 64KB

    /**
     * Parses a GeoPDF file to extract geospatial metadata (GCPs, projections, MediaBox).
     */
    fun parse(filePath: String): GeoPdfMetadata {
        val file = File(filePath)
        // A missing or unreadable file returns an error result instead of throwing.
        if (!file.exists() || !file.canRead()) {
            return GeoPdfMetadata(filePath, false, error = "Archivo no encontrado o no legible")
        }

        try {
            val fis = FileInputStream(file)
            val buffer = ByteArray(CHUNK_SIZE)
            var bytesRead: Int
            var previousOverlap = ByteArray(0)

            // These defaults describe a 612 by 792 page whose box has its top edge first; the
            // MediaBox and BBox searches keep running only while the values still equal these
            // defaults.
            var mediaWidth = 612f
            var mediaHeight = 792f
            var cropX0 = 0f
            var cropY0 = 792f
            var cropX1 = 612f
            var cropY1 = 0f

            // These stay null or empty until a match is accepted, and after that they are not
            // searched for again.
            var gpts: List<Double>? = null
            var lpts: List<Float>? = null
            var wkt = ""
            var spatialReferenceName = ""

            // Patterns for parsing
            val mediaBoxPattern = Regex("""/MediaBox\s*\[\s*([0-9.\-]+)\s+([0-9.\-]+)\s+([0-9.\-]+)\s+([0-9.\-]+)\s*\]""")
            // Each of the four captures may hold stray signs or dots, such as "1-2", which
            // toFloatOrNull rejects so the fallback value is used.
            val cropBoxPattern = Regex("""/BBox\s*\[\s*([0-9.\-]+)\s+([0-9.\-]+)\s+([0-9.\-]+)\s+([0-9.\-]+)\s*\]""")
            // This captures the whole run of numbers and whitespace, which is split into values
            // later.
            val gptsPattern = Regex("""/GPTS\s*\[\s*([0-9.\-\s]+)\s*\]""")
            val lptsPattern = Regex("""/LPTS\s*\[\s*([0-9.\-\s]+)\s*\]""")
            // The lazy match with DOT_MATCHES_ALL spans newlines and ends at the first "]"
            // directly followed by ")".
            val wktPattern = Regex("""/WKT\s*\((PROJCS\[.*?\]|GEOGCS\[.*?\])\)""", RegexOption.DOT_MATCHES_ALL)
            // The Registration array is a second source for the control points, used only when no
            // GPTS array was accepted.
            val lgidictPattern = Regex("""/Registration\s*\[\s*([0-9.\-\s]+)\s*\]""")

            // use closes the stream at the end of the file, on break and on an exception.
            fis.use { stream ->
                while (stream.read(buffer).also { bytesRead = it } != -1) {
                    // Combine overlap buffer with current chunk to avoid missing split patterns
                    val chunkString = (previousOverlap + buffer.copyOf(bytesRead)).toString(Charset.forName("ISO-8859-1"))

                    // 1. Extract MediaBox
                    if (mediaWidth == 612f && mediaHeight == 792f) {
                        // Width and height are absolute differences, so the corners may come in
                        // either order; an unparseable number falls back to 0, 0, 612 or 792.
                        val match = mediaBoxPattern.find(chunkString)
                        if (match != null) {
                            val x0 = match.groupValues[1].toFloatOrNull() ?: 0f
                            val y0 = match.groupValues[2].toFloatOrNull() ?: 0f
                            val x1 = match.groupValues[3].toFloatOrNull() ?: 612f
                            val y1 = match.groupValues[4].toFloatOrNull() ?: 792f
                            mediaWidth = Math.abs(x1 - x0)
                            mediaHeight = Math.abs(y1 - y0)
                        }
                    }

                    // 2. Extract CropBox/BBox
                    if (cropX0 == 0f && cropX1 == 612f) {
                        val match = cropBoxPattern.find(chunkString)
                        if (match != null) {
                            // The BBox values keep their given order, and later steps take min and
                            // max; unparseable numbers fall back to the current page size.
                            cropX0 = match.groupValues[1].toFloatOrNull() ?: 0f
                            cropY0 = match.groupValues[2].toFloatOrNull() ?: mediaHeight
                            cropX1 = match.groupValues[3].toFloatOrNull() ?: mediaWidth
                            cropY1 = match.groupValues[4].toFloatOrNull() ?: 0f
                        }
                    }

                    // 3. Extract GPTS
                    if (gpts == null) {
                        // A GPTS array with fewer than eight numbers is ignored, so a later chunk
                        // can still supply one.
                        val match = gptsPattern.find(chunkString)
                        if (match != null) {
                            val valuesStr = match.groupValues[1].trim()
                            val values = valuesStr.split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }
                            if (values.size >= 8) {
                                gpts = values
                            }
                        }
                    }

                    // 4. Extract LPTS
                    if (lpts == null) {
                        val match = lptsPattern.find(chunkString)
                        if (match != null) {
                            val valuesStr = match.groupValues[1].trim()
                            val values = valuesStr.split(Regex("\\s+")).mapNotNull { it.toFloatOrNull() }
                            if (values.size >= 8) {
                                lpts = values
                            }
                        }
                    }

                    // 5. Extract WKT Projection info
                    if (wkt.isEmpty()) {
                        // ISO-8859-1 maps every byte to exactly one char, so binary data never
                        // fails to decode and the WKT text is read as raw bytes.
                        val match = wktPattern.find(chunkString)
                        if (match != null) {
                            wkt = match.groupValues[1]
                            // Find project title inside WKT
                            val titleMatch = Regex("""(?:PROJCS|GEOGCS)\["([^"]+)"""").find(wkt)
                            // The name is the first quoted string after PROJCS[ or GEOGCS[, or a
                            // fixed label when there is none.
                            spatialReferenceName = titleMatch?.groupValues?.get(1) ?: "Proyección Personalizada"
                        }
                    }

                    // 6. Fallback to /Registration marker
                    if (gpts == null) {
                        // This runs on the same chunk right after the GPTS search, and only if
                        // that search accepted nothing.
                        val match = lgidictPattern.find(chunkString)
                        if (match != null) {
                            val valuesStr = match.groupValues[1].trim()
                            val values = valuesStr.split(Regex("\\s+")).mapNotNull { it.toDoubleOrNull() }
                            if (values.size >= 8) {
                                gpts = values
                            }
                        }
                    }

                    // Save overlap
                    val overlapSize = Math.min(OVERLAP_SIZE, bytesRead)
                    previousOverlap = buffer.copyOfRange(bytesRead - overlapSize, bytesRead)

                    // If we have what we need, stop early for performance
                    if (gpts != null && lpts != null && wkt.isNotEmpty() && cropX0 != 0f) {
                        break
                    }
                }
            }

            // Without control points the result is marked as not a GeoPDF, but it still carries
            // the page size.
            if (gpts == null || gpts.size < 8) {
                return GeoPdfMetadata(
                    filePath = filePath,
                    isGeoPdf = false,
                    pageWidth = mediaWidth,
                    pageHeight = mediaHeight,
                    error = "El archivo PDF no contiene etiquetas geoespaciales válidas (/GPTS o /LGIDict)."
                )
            }

            // Split GCP values into those at even and those at odd positions
            val evenValues = mutableListOf<Double>()
            val oddValues = mutableListOf<Double>()
            // Stepping by two splits [a, b, c, d] into even a, c and odd b, d.
            for (i in gpts.indices step 2) {
                evenValues.add(gpts[i])
                // With an odd count, the trailing value lands only in evenValues.
                if (i + 1 < gpts.size) {
                    oddValues.add(gpts[i + 1])
                }
            }

            // gpts holds at least eight values here, so each list has at least four and the 0.0
            // defaults never apply.
            var gcpMinLon = evenValues.minOrNull() ?: 0.0
            var gcpMaxLon = evenValues.maxOrNull() ?: 0.0
            var gcpMinLat = oddValues.minOrNull() ?: 0.0
            var gcpMaxLat = oddValues.maxOrNull() ?: 0.0

            // GeoPDF lists latitude first: exchange both ranges unless the even values leave the
            // latitude range while the odd ones stay inside it
            if (!((gcpMinLon < -90 || gcpMaxLon > 90) && (gcpMinLat >= -90 && gcpMaxLat <= 90) &&
                (gcpMinLon >= -180 && gcpMaxLon <= 180))) {
                // Even values 4.6 to 4.7 with odd values -74.1 to -74.0 are swapped, giving
                // longitude -74.1 to -74.0. Even values -120 to -119 with odd values 35 to 36 are
                // kept. Even values that are all within ±90 are always swapped.
                val tmpMinLon = gcpMinLat
                val tmpMaxLon = gcpMaxLat
                gcpMinLat = gcpMinLon
                gcpMaxLat = gcpMaxLon
                gcpMinLon = tmpMinLon
                gcpMaxLon = tmpMaxLon
            }

            // Extend the GCP bounds over the page margins outside the BBox
            val bboxWidth = Math.abs(cropX1 - cropX0)
            val bboxHeight = Math.abs(cropY0 - cropY1)
            // The left and bottom margins run from the page origin to the box's low edge. The
            // right and top margins run from the box's high edge to the page size and are floored
            // at zero.
            val leftMargin = Math.min(cropX0, cropX1)
            val rightMargin = (mediaWidth - Math.max(cropX0, cropX1)).coerceAtLeast(0f)
            val topMargin = (mediaHeight - Math.max(cropY0, cropY1)).coerceAtLeast(0f)
            val bottomMargin = Math.min(cropY0, cropY1).coerceAtLeast(0f)

            val lonDiff = gcpMaxLon - gcpMinLon
            val latDiff = gcpMaxLat - gcpMinLat

            val minLonGeo: Double
            val maxLonGeo: Double
            val minLatGeo: Double
            val maxLatGeo: Double
            // An empty box or a zero or negative degree range would divide by zero or invert the
            // bounds, so the control-point bounds are then used unchanged.
            if (bboxWidth > 0f && bboxHeight > 0f && lonDiff > 0.0 && latDiff > 0.0) {
                // Horizontal margins scale the lon range and vertical margins scale the lat range.
                // For example, lonDiff 0.1 with a right margin of 36/540 adds about 0.00667.
                maxLonGeo = gcpMaxLon + rightMargin / bboxWidth * lonDiff
                minLatGeo = gcpMinLat - bottomMargin / bboxHeight * latDiff
                maxLatGeo = gcpMaxLat + topMargin / bboxHeight * latDiff
                minLonGeo = gcpMinLon - leftMargin / bboxWidth * lonDiff
            } else {
                minLonGeo = gcpMinLon
                maxLonGeo = gcpMaxLon
                minLatGeo = gcpMinLat
                maxLatGeo = gcpMaxLat
            }

            val spanX = Math.abs(maxLonGeo - minLonGeo)
            val spanY = Math.abs(maxLatGeo - minLatGeo)
            // This is the cosine of the middle latitude, floored at 0.01 so that near the poles
            // the extent and the logarithm stay finite.
            val latitudeFactor = cos(Math.toRadians((minLatGeo + maxLatGeo) / 2.0)).coerceAtLeast(0.01)

            // Ground meters per rendered pixel, compared with the Web Mercator resolution at zoom 0 (156543.03 m/px)
            val groundExtent = Math.max(spanX * 111320.0 * latitudeFactor, spanY * 111320.0).coerceAtLeast(10.0)
            // The larger page side, at least 100, times 2.1 gives the rendered pixel count; for
            // example 0.1 degrees at the equator is 11132 m, and over 792 × 2.1 = 1663.2 px that
            // is about 6.69 m/px.
            val metersPerPx = groundExtent / (Math.max(mediaWidth, mediaHeight).coerceAtLeast(100f) * 2.1)
            // With that value, log2(156543.03 / 6.69) is about 14.5, which truncates to 14; the
            // result is always clamped to 14..22.
            val optimumZoomLevel = (ln(latitudeFactor * 156543.03 / metersPerPx) / ln(2.0)).toInt().coerceIn(14, 22)

            // Min zoom level, four below the optimum
            val minZoomLevel = (optimumZoomLevel - 4).coerceAtLeast(0)

            // Final assembly
            return GeoPdfMetadata(
                filePath,
                true,
                0,
                pageWidth = mediaWidth,
                pageHeight = mediaHeight,
                viewportLeft = Math.min(cropX0, cropX1),
                viewportTop = Math.max(cropY0, cropY1),
                viewportRight = Math.max(cropX0, cropX1),
                viewportBottom = Math.min(cropY0, cropY1),
                minLon = gcpMinLon,
                minLat = gcpMinLat,
                maxLon = gcpMaxLon,
                maxLat = gcpMaxLat,
                pageMinLon = minLonGeo,
                pageMinLat = minLatGeo,
                pageMaxLon = maxLonGeo,
                pageMaxLat = maxLatGeo,
                wkt = wkt,
                projectionName = if (spatialReferenceName.isEmpty()) {
                    if (wkt.contains("MAGNA", ignoreCase = true) || wkt.contains("Colombia", ignoreCase = true)) {
                        "MAGNA-SIRGAS (Colombia)"
                    } else if (wkt.contains("UTM", ignoreCase = true)) {
                        "UTM WGS84"
                    } else {
                        "WGS 84 / Geográficas"
                    }
                } else spatialReferenceName,
                recommendedMinZoom = minZoomLevel,
                recommendedMaxZoom = optimumZoomLevel
            )
        } catch (e: Exception) {
            // Any exception during reading or parsing is logged and returned as an error result,
            // whose message may be null.
            Log.e(TAG, "Error parsing GeoPDF: ${e.message}", e)
            return GeoPdfMetadata(filePath, false, error = e.message)
        }
    }

    /**
     * Converts a given latitude/longitude to a tile index (x, y) at a specific zoom level.
     */
    fun lonLatToTile(lon: Double, lat: Double, zoom: Int): Pair<Int, Int> {
        // n is the tile count per axis, so zoom 1 has a 2 by 2 grid.
        val n = Math.pow(2.0, zoom.toDouble())
        // Longitude maps linearly onto 0..n; lon 0 at zoom 1 gives x 1, and lon 180 gives x 2
        // because the result is not clamped.
        val xTile = floor((lon + 180.0) / 360.0 * n).toInt()
        val latRad = Math.toRadians(lat)
        // This is the Mercator y scaled to 0..n with north at 0; lat 0 at zoom 1 gives y 1, and
        // latitudes beyond about ±85.05 fall outside 0..n-1.
        val yTile = floor((1.0 - asinh(tan(latRad)) / Math.PI) / 2.0 * n).toInt()
        return Pair(xTile, yTile)
    }

    /**
     * Converts a tile index (x, y) at a specific zoom level back to lat/lon coordinates.
     */
    fun tileToLonLat(x: Int, y: Int, zoom: Int): Pair<Double, Double> {
        // This returns the northwest corner of the tile, so x 1, y 1 at zoom 1 gives lon 0, lat 0.
        val n = Math.pow(2.0, zoom.toDouble())
        val lon = x / n * 360.0 - 180.0
        val yRad = Math.PI * (1.0 - 2.0 * y / n)
        val lat = Math.toDegrees(atan(sinh(yRad)))
        return Pair(lon, lat)
    }

    /**
     * Counts tiles required to cover the bounds within the given zoom levels range.
     */
    fun estimateTileCounts(
        minLon: Double,
        minLat: Double,
        maxLon: Double,
        maxLat: Double,
        minZoom: Int,
        maxZoom: Int
    ): Map<Int, Int> {
        // An empty map is returned when minZoom is greater than maxZoom.
        val counts = mutableMapOf<Int, Int>()
        for (z in minZoom..maxZoom) {
            // y grows southward, so the north-west and south-east corners are converted and then
            // ordered with min and max.
            val p1 = lonLatToTile(minLon, maxLat, z) // Top-Left (Lon W, Lat N)
            val p2 = lonLatToTile(maxLon, minLat, z) // Bottom-Right (Lon E, Lat S)
            
            val minXTile = Math.min(p1.first, p2.first)
            val maxXTile = Math.max(p1.first, p2.first)
            val minYTile = Math.min(p1.second, p2.second)
            val maxYTile = Math.max(p1.second, p2.second)
            
            // Both ranges are inclusive, so a box inside one tile counts 1, and corners at tiles
            // (3,5) and (4,7) count 2 × 3 = 6.
            val count = (maxXTile - minXTile + 1) * (maxYTile - minYTile + 1)
            counts[z] = count
        }
        return counts
    }
}
