/*
 * Exposes GeoPDF inspection and MBTiles conversion to JavaScript, running each request on a new
 * Thread that settles the Promise. Both entry points first turn the given string into a local
 * path, copying content URIs into a cache file that their finally block deletes. They then parse
 * it with GeoPdfParser and reject if it is not a GeoPDF. Conversion keeps its GeoPdfRenderer in a
 * volatile field so that cancelConversion, called on another thread, can reach it. Progress goes
 * to JS as onGeoPdfConversionProgress events.
 */
package com.briverix.fieldapp.pro.geopdf

import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID

/**
 * GeoPdfConverterModule — inspects GeoPDF files and converts them to MBTiles.
 */
class GeoPdfConverterModule(
    internal val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "GeoPdfConverterModule"
        const val MODULE_NAME = "GeoPdfConverterModule"
    }

    /**
     * Volatile so the reference written by the worker thread is seen by the thread that calls
     * cancelConversion.
     */
    @Volatile private var activeRenderer: GeoPdfRenderer? = null

    override fun getName(): String = MODULE_NAME

    // ─────────────────────────────────────────────────────────
    // inspectGeoPdf — reads metadata and estimates tile counts
    // ─────────────────────────────────────────────────────────

    @ReactMethod
    fun inspectGeoPdf(filePath: String, promise: Promise) {
        // Parsing and any content-URI copy run on this new thread, and the promise is settled from
        // it.
        Thread {
            var tempFile: File? = null
            try {
                val resolved = resolveLocalPath(filePath)
                tempFile = resolved.tempFile
                val metadata = GeoPdfParser.parse(resolved.path)

                // Passes on the parser's error text when it has one, otherwise a fixed message.
                if (!metadata.isGeoPdf) {
                    promise.reject("NOT_A_GEOPDF", metadata.error ?: "El archivo no contiene metadatos GeoPDF válidos.")
                    // return@Thread only leaves the lambda, so the finally block still deletes the
                    // temporary copy.
                    return@Thread
                }

                // Estimate tile count at recommended min/max zooms
                val tileEstimates = GeoPdfParser.estimateTileCounts(
                    minLon = metadata.pageMinLon, minLat = metadata.pageMinLat,
                    maxLon = metadata.pageMaxLon, maxLat = metadata.pageMaxLat,
                    minZoom = metadata.recommendedMinZoom,
                    maxZoom = metadata.recommendedMaxZoom,
                )

                val result = metadata.toWritableMap()
                val estimatesMap = Arguments.createMap()
                // Zoom levels become string keys: estimates {12: 40, 13: 150} give {"12": 40,
                // "13": 150} and totalEstimatedTiles 190.
                tileEstimates.forEach { (z, count) -> estimatesMap.putInt("$z", count) }
                result.putMap("tileEstimates", estimatesMap)
                result.putInt("totalEstimatedTiles", tileEstimates.values.sum())

                promise.resolve(result)
            } catch (e: Exception) {
                Log.e(TAG, "Error in inspectGeoPdf: ${e.message}", e)
                promise.reject("INSPECT_ERROR", e.message, e)
            } finally {
                try {
                    // Only a content-URI copy is deleted; for file and plain paths tempFile stays
                    // null and the user's file is left untouched.
                    tempFile?.takeIf { it.exists() }?.delete()
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    // ─────────────────────────────────────────────────────────
    // convertGeoPdfToMbtiles — runs in a background thread
    // ─────────────────────────────────────────────────────────

    /**
     * Converts a GeoPDF to MBTiles format.
     */
    @ReactMethod
    fun convertGeoPdfToMbtiles(options: ReadableMap, promise: Promise) {
        Thread {
            var tempFile: File? = null
            try {
                // A missing filePath becomes an empty string, which resolveLocalPath returns
                // unchanged for the parser to handle.
                val filePath = options.getString("filePath") ?: ""
                val resolved = resolveLocalPath(filePath)
                tempFile = resolved.tempFile

                val metadata = GeoPdfParser.parse(resolved.path)
                if (!metadata.isGeoPdf) {
                    promise.reject("INVALID_GEOPDF", "El archivo no es un GeoPDF válido.")
                    return@Thread
                }

                // Each option falls back when its key is absent: zooms to the parser's
                // recommendation, format webp (also when the value is null), quality 85, tileSize
                // 256 and a white background.
                val minZoom = if (options.hasKey("minZoom")) options.getInt("minZoom") else metadata.recommendedMinZoom
                val maxZoom = if (options.hasKey("maxZoom")) options.getInt("maxZoom") else metadata.recommendedMaxZoom
                val format  = if (options.hasKey("format")) options.getString("format") ?: "webp" else "webp"
                val quality = if (options.hasKey("quality")) options.getInt("quality") else 85
                val tileSize = if (options.hasKey("tileSize")) options.getInt("tileSize") else 256
                val whiteBackground = if (options.hasKey("whiteBackground")) options.getBoolean("whiteBackground") else true
                val customName = if (options.hasKey("outputFileName")) options.getString("outputFileName") else null

                // "roads" becomes "roads.mbtiles", "roads.mbtiles" is kept as it is, and a blank
                // or absent name gets offline_<random UUID>.mbtiles.
                val outputFileName = if (!customName.isNullOrBlank()) {
                    if (customName.endsWith(".mbtiles")) customName else "$customName.mbtiles"
                } else {
                    "offline_${UUID.randomUUID()}.mbtiles"
                }

                // mkdirs creates the SQLite folder under filesDir on first use.
                val sqliteDir = File(reactContext.filesDir, "SQLite")
                if (!sqliteDir.exists()) sqliteDir.mkdirs()

                val outputFile = File(sqliteDir, outputFileName)

                // Run renderer in this background thread
                val renderer = GeoPdfRenderer()
                // Set before rendering starts, so cancelConversion can reach this renderer while
                // renderToMbtiles runs.
                activeRenderer = renderer

                val progressListener = object : GeoPdfRenderer.ConversionListener {
                    override fun onProgress(progress: Float, currentZoom: Int, currentTile: Int, totalTiles: Int, speedTilesPerSec: Float, etaSeconds: Int) {
                        val params = Arguments.createMap().apply {
                            putDouble("progress", progress.toDouble())
                            putInt("currentZoom", currentZoom)
                            putInt("currentTile", currentTile)
                            putInt("totalTiles", totalTiles)
                            putDouble("speedTilesPerSec", speedTilesPerSec.toDouble())
                            putInt("etaSeconds", etaSeconds)
                        }
                        reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit("onGeoPdfConversionProgress", params)
                    }
                }

                // Runs synchronously on this worker thread; a false result or a missing output
                // file leads to CONVERSION_FAILED.
                val success = renderer.renderToMbtiles(metadata, outputFile, minZoom, maxZoom, format, quality, tileSize, whiteBackground, progressListener)
                
                activeRenderer = null

                if (success && outputFile.exists()) {
                    val result = Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("outputFilePath", Uri.fromFile(outputFile).toString())
                        putString("outputFileName", outputFile.name)
                        // Sent as a double, because putInt would overflow for files above about 2
                        // GB.
                        putDouble("fileSizeBytes", outputFile.length().toDouble())
                        putInt("minZoom", minZoom)
                        putInt("maxZoom", maxZoom)
                        putString("projectionName", metadata.projectionName)
                        val boundsMap = Arguments.createMap().apply {
                            putDouble("minLon", metadata.pageMinLon)
                            putDouble("minLat", metadata.pageMinLat)
                            putDouble("maxLon", metadata.pageMaxLon)
                            putDouble("maxLat", metadata.pageMaxLat)
                        }
                        putMap("bounds", boundsMap)
                    }
                    promise.resolve(result)
                } else {
                    promise.reject("CONVERSION_FAILED", "La conversión falló o fue cancelada.")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error converting GeoPDF: ${e.message}", e)
                promise.reject("CONVERT_ERROR", e.message, e)
            } finally {
                // Cleared here as well, so an exception during rendering leaves no stale renderer
                // for cancelConversion.
                activeRenderer = null
                try {
                    tempFile?.takeIf { it.exists() }?.delete()
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /**
     * Cancel an ongoing conversion.
     */
    @ReactMethod
    fun cancelConversion() {
        // Only signals the renderer, and does nothing when no conversion is active. The worker
        // thread settles the promise once renderToMbtiles returns.
        activeRenderer?.cancel()
        activeRenderer = null
    }

    /**
     * tempFile is non-null only when path points to a copy that the caller must delete.
     */
    private data class ResolvedPath(val path: String, val tempFile: File?)

    @Throws(FileNotFoundException::class)
    private fun resolveLocalPath(uriString: String): ResolvedPath {
        /**
         * File URIs give their path and content URIs are copied to the cache. Anything else, such
         * as a bare /sdcard/x.pdf, is returned as given.
         */
        val uri = Uri.parse(uriString)
        if (uri.scheme == "file") {
            return ResolvedPath(uri.path ?: uriString, null)
        }
        if (uri.scheme == "content") {
            val tempFile = File(reactContext.cacheDir, "temp_geopdf_${System.currentTimeMillis()}_${UUID.randomUUID()}.pdf")
            try {
                reactContext.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                } ?: throw IllegalStateException("No se pudo abrir el stream del archivo seleccionado.")
                return ResolvedPath(tempFile.absolutePath, tempFile)
            } catch (e: Exception) {
                try {
                    // Removes a partly written copy before rethrowing, because the caller never
                    // receives a ResolvedPath it could delete.
                    if (tempFile.exists()) tempFile.delete()
                } catch (_: Exception) {
                }
                throw e
            }
        }
        return ResolvedPath(uriString, null)
    }
}
