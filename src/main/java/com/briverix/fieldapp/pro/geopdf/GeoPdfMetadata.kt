/*
 * Holds what was read about one page of a PDF as a geospatial document and turns it into a React
 * Native bridge map. The data class keeps flat fields, and toWritableMap regroups them into nested
 * viewport, bounds and viewportBounds maps for the JavaScript side.
 */
package com.briverix.fieldapp.pro.geopdf

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Every field but filePath and isGeoPdf has a default, so a non-geo result can be built from those
 * two alone, leaving zeros, empty strings and zoom 13 to 17.
 */
data class GeoPdfMetadata(
    val filePath: String,
    val isGeoPdf: Boolean,
    val pageIndex: Int = 0,
    val pageWidth: Float = 0f,
    val pageHeight: Float = 0f,
    val viewportLeft: Float = 0f,
    val viewportTop: Float = 0f,
    val viewportRight: Float = 0f,
    val viewportBottom: Float = 0f,
    val minLon: Double = 0.0,
    val minLat: Double = 0.0,
    val maxLon: Double = 0.0,
    val maxLat: Double = 0.0,
    val pageMinLon: Double = 0.0,
    val pageMinLat: Double = 0.0,
    val pageMaxLon: Double = 0.0,
    val pageMaxLat: Double = 0.0,
    val wkt: String = "",
    val projectionName: String = "",
    val recommendedMinZoom: Int = 13,
    val recommendedMaxZoom: Int = 17,
    val error: String? = null,
) {
    fun toWritableMap(): WritableMap {
        val map = Arguments.createMap()
        map.putString("filePath", filePath)
        map.putBoolean("isGeoPdf", isGeoPdf)
        map.putInt("pageIndex", pageIndex)
        // The map's number setter takes doubles, so the Float page sizes are widened here.
        map.putDouble("pageWidth", pageWidth.toDouble())
        map.putDouble("pageHeight", pageHeight.toDouble())

        val viewport = Arguments.createMap()
        viewport.putDouble("left", viewportLeft.toDouble())
        viewport.putDouble("top", viewportTop.toDouble())
        viewport.putDouble("right", viewportRight.toDouble())
        viewport.putDouble("bottom", viewportBottom.toDouble())
        map.putMap("viewport", viewport)

        val bounds = Arguments.createMap()
        // The pageMin/pageMax fields go under bounds, while the unprefixed min/max fields go under
        // viewportBounds below.
        bounds.putDouble("minLon", pageMinLon)
        bounds.putDouble("minLat", pageMinLat)
        bounds.putDouble("maxLon", pageMaxLon)
        bounds.putDouble("maxLat", pageMaxLat)
        map.putMap("bounds", bounds)

        val viewportGeo = Arguments.createMap()
        viewportGeo.putDouble("minLon", minLon)
        viewportGeo.putDouble("minLat", minLat)
        viewportGeo.putDouble("maxLon", maxLon)
        viewportGeo.putDouble("maxLat", maxLat)
        map.putMap("viewportBounds", viewportGeo)

        map.putString("wkt", wkt)
        map.putString("projectionName", projectionName)
        map.putInt("recommendedMinZoom", recommendedMinZoom)
        map.putInt("recommendedMaxZoom", recommendedMaxZoom)
        // With no error the key is left out entirely rather than written as null.
        if (error != null) {
            map.putString("error", error)
        }
        return map
    }
}
