/*
 * Converts one page of a georeferenced PDF into a Web Mercator MBTiles file, one tile image per
 * slippy-map tile between minZoom and maxZoom. For each tile, renderToMbtiles turns the tile's
 * lon/lat corners into a rectangle on the PDF page and renders that rectangle into a bitmap with a
 * matrix. It then encodes the bitmap and hands it to MbtilesWriter. The writer must be opened
 * before metadata and tiles are written, and committed and closed afterwards. cancel() may be
 * called from another thread; the loops poll the shared flag, and a cancelled or failed run
 * deletes the output.
 */
package com.briverix.fieldapp.pro.geopdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Each instance holds a single cancel flag, so two conversions running on the same instance would
 * share it.
 */
class GeoPdfRenderer {

    /**
     * progress is a 0..1 fraction, currentTile is the count of tiles visited so far, and
     * etaSeconds is derived from the average speed since the start.
     */
    interface ConversionListener {
        fun onProgress(progress: Float, currentZoom: Int, currentTile: Int, totalTiles: Int, speedTilesPerSec: Float, etaSeconds: Int)
    }

    companion object {
        private const val TAG = "GeoPdfRenderer"
    }

    /**
     * Volatile so that a cancel() from another thread is seen by the render loop.
     */
    @Volatile
    private var isCancelled = false

    fun cancel() {
        isCancelled = true
    }

    /**
     * Renders the GeoPDF directly into standard Web Mercator MBTiles bitmaps.
     */
    fun renderToMbtiles(
        metadata: GeoPdfMetadata,
        outputFile: File,
        minZoom: Int,
        maxZoom: Int,
        format: String = "webp",
        quality: Int = 85,
        tileSize: Int = 256,
        whiteBackground: Boolean = true,
        listener: ConversionListener? = null
    ): Boolean {
        // The flag is reset at the start, so a cancel() made before this call has no effect on it.
        isCancelled = false
        val sourceFile = File(metadata.filePath)
        if (!sourceFile.exists()) {
            Log.e(TAG, "Source PDF file does not exist: ${metadata.filePath}")
            return false
        }

        // 1. Calculate total tiles to process for accurate speed loop and progress
        val totalTilesMap = GeoPdfParser.estimateTileCounts(
            metadata.pageMinLon, metadata.pageMinLat, metadata.pageMaxLon, metadata.pageMaxLat, minZoom, maxZoom
        )
        val totalTiles = totalTilesMap.values.sum()
        // This returns before the writer is opened, so no output file is created or deleted on
        // this path.
        if (totalTiles <= 0) {
            Log.e(TAG, "No tiles to render for extent: ${metadata.pageMinLon},${metadata.pageMinLat} - ${metadata.pageMaxLon},${metadata.pageMaxLat}")
            return false
        }

        // 2. Georeferencing spans setup
        val dLon = metadata.maxLon - metadata.minLon
        // These spans come from the georeferenced extent (minLon..maxLat), which can differ from
        // the page bounds used for the tile grid; NaN, infinite or non-positive spans would make
        // every fraction below meaningless.
        val dLat = metadata.maxLat - metadata.minLat
        
        if (!dLon.isFinite() || !dLat.isFinite() || dLon <= 0 || dLat <= 0) {
            Log.e(TAG, "Invalid GeoPDF coordinate span: dLon=$dLon, dLat=$dLat")
            return false
        }

        val mbtilesWriter = MbtilesWriter(outputFile)
        var pdfRenderer: PdfRenderer? = null
        var pfd: ParcelFileDescriptor? = null
        var page: PdfRenderer.Page? = null
        var completed = false

        try {
            mbtilesWriter.open()
            
            // Populate MBTiles Metadata
            val metaBounds = "${metadata.pageMinLon},${metadata.pageMinLat},${metadata.pageMaxLon},${metadata.pageMaxLat}"
            val tileMapName = sourceFile.nameWithoutExtension
            val metaDescription = "GeoPDF convertido con GeoTools Field App (${metadata.projectionName})"
            // Same rule as bitmapFormat: any value other than "png" (in any case) is stored and
            // encoded as WebP.
            val metaFormat = if (format.lowercase() == "png") "png" else "webp"
            mbtilesWriter.setMetadata(tileMapName, metaDescription, metaFormat, metaBounds, minZoom, maxZoom)

            // 3. Open PDF Page (read-only)
            pfd = ParcelFileDescriptor.open(sourceFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(pfd)
            // The page stays open for the whole loop and is closed in finally, before the
            // renderer.
            page = pdfRenderer.openPage(metadata.pageIndex)

            val pageWidth = page.width.toFloat()
            val pageHeight = page.height.toFloat()
            
            // Geographic to Pixel mapping parameters in page coordinates
            val viewportLeft = metadata.viewportLeft
            val viewportRight = metadata.viewportRight
            // Flips the viewport's y values to measure from the page top, matching bitmap rows;
            // e.g. pageHeight 792 and viewportTop 700 give 92.
            val viewportTop = pageHeight - metadata.viewportTop
            val viewportBottom = pageHeight - metadata.viewportBottom
            val viewportWidth = viewportRight - viewportLeft
            val viewportHeight = viewportBottom - viewportTop

            var tilesDone = 0
            val startTime = System.currentTimeMillis()
            var lastUpdateTime = startTime

            // Tile encoding format
            val bitmapFormat = when {
                format.lowercase() == "png" -> Bitmap.CompressFormat.PNG
                // API 30 and above use WEBP_LOSSY; older versions fall back to the deprecated WEBP
                // constant. PNG ignores quality.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Bitmap.CompressFormat.WEBP_LOSSY
                else -> @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            }

            // 4. Generate and Render Tile Grid Zoom Levels
            for (z in minZoom..maxZoom) {
                if (isCancelled) break

                // Compute tile coordinate bounds for the polygon extent of this region
                val p1 = GeoPdfParser.lonLatToTile(metadata.pageMinLon, metadata.pageMaxLat, z) // top-left
                // Top-left uses (minLon, maxLat) and bottom-right uses (maxLon, minLat); min/max
                // below keeps the ranges ordered either way.
                val p2 = GeoPdfParser.lonLatToTile(metadata.pageMaxLon, metadata.pageMinLat, z) // bottom-right
                val minX = min(p1.first, p2.first)
                val maxX = max(p1.first, p2.first)
                val minY = min(p1.second, p2.second)
                val maxY = max(p1.second, p2.second)

                for (ty in minY..maxY) {
                    if (isCancelled) break
                    for (tx in minX..maxX) {
                        if (isCancelled) break

                        // Counted before the skip checks, so tiles that fall off the page still
                        // advance progress; they just never reach the progress report.
                        tilesDone++
                        
                        // Web Mercator sub-pixel bounds for this slippy tile
                        val tlGeo = GeoPdfParser.tileToLonLat(tx, ty, z)
                        val brGeo = GeoPdfParser.tileToLonLat(tx + 1, ty + 1, z)

                        val tileMinLon = tlGeo.first
                        val tileMaxLon = brGeo.first
                        val tileMaxLat = tlGeo.second
                        val tileMinLat = brGeo.second

                        // Transform sub-pixel Lon/Lat boundaries to floating geo-position on PDF Page
                        val fromFracX = (tileMinLon - metadata.minLon) / dLon
                        val toFracX = (tileMaxLon - metadata.minLon) / dLon
                        // Latitude is measured down from maxLat so that fraction 0 is the viewport
                        // top; e.g. maxLat 40, dLat 1, tileMaxLat 39.75 gives 0.25. Only tile
                        // corners are mapped, so the page is scaled linearly between them.
                        val fromFracY = (metadata.maxLat - tileMaxLat) / dLat // inverse ratio for latitude
                        val toFracY = (metadata.maxLat - tileMinLat) / dLat

                        // Pixel location on original source PDF page
                        val cropL = viewportLeft + fromFracX.toFloat() * viewportWidth
                        val cropR = viewportLeft + toFracX.toFloat() * viewportWidth
                        val cropT = viewportTop + fromFracY.toFloat() * viewportHeight
                        val cropB = viewportTop + toFracY.toFloat() * viewportHeight

                        // Quick check: is this floating range within the visible PDF region?
                        if (cropR <= 0f || cropL >= pageWidth || cropB <= 0f || cropT >= pageHeight) {
                            // The tile rectangle lies entirely outside the page, so nothing is
                            // rendered or stored for it.
                            continue
                        }

                        val cropW = cropR - cropL
                        val cropH = cropB - cropT
                        if (cropW <= 0f || cropH <= 0f) continue

                        // Compute Matrix scale factor to translate, crop, and scale exact slippy-tile sub-rect into tileSize pixels
                        val scaleX = tileSize / cropW
                        val scaleY = tileSize / cropH

                        val matrix = Matrix()
                        matrix.postTranslate(-cropL, -cropT)
                        // Translate first, then scale, so the crop rectangle maps onto
                        // 0..tileSize; e.g. cropL 100, cropR 200, tileSize 256 gives scaleX 2.56,
                        // and page x 150 lands at pixel 128.
                        matrix.postScale(scaleX, scaleY)

                        // Allocate clean bitmap surface
                        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.TRANSPARENT)

                        // Draw white background backdrop to remove edge transparent outlines
                        if (whiteBackground) {
                            val paddedCropL = (0f - cropL) * scaleX
                            val paddedCropR = (pageWidth - cropL) * scaleX
                            val paddedCropT = (0f - cropT) * scaleY
                            // The page edges are mapped into tile pixels with the same transform,
                            // then clamped to the tile, so only the part covered by the page turns
                            // white and areas beyond the page stay transparent.
                            val paddedCropB = (pageHeight - cropT) * scaleY

                            val bgLeft = paddedCropL.coerceIn(0f, tileSize.toFloat())
                            val bgRight = paddedCropR.coerceIn(0f, tileSize.toFloat())
                            val bgTop = paddedCropT.coerceIn(0f, tileSize.toFloat())
                            val bgBottom = paddedCropB.coerceIn(0f, tileSize.toFloat())

                            // Paint the visible region with white, leaving out bounds exceeding the canvas
                            if (bgRight > bgLeft && bgBottom > bgTop) {
                                val canvas = Canvas(bitmap)
                                val paint = Paint().apply {
                                    color = Color.WHITE
                                    style = Paint.Style.FILL
                                }
                                canvas.drawRect(bgLeft, bgTop, bgRight, bgBottom, paint)
                            }
                        }

                        // finally recycles the bitmap even if render, compress or insert throws;
                        // the exception then reaches the outer catch.
                        try {
                            // Render using RENDER_MODE_FOR_DISPLAY
                            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            // Encode bitmap data buffer
                            val byteStream = ByteArrayOutputStream()
                            bitmap.compress(bitmapFormat, quality, byteStream)
                            val tileBytes = byteStream.toByteArray()

                            // MBTiles stores rows in TMS order (Y axis flipped)
                            val tmsRow = (1 shl z) - 1 - ty
                            mbtilesWriter.insertTile(z, tx, tmsRow, tileBytes)
                        } finally {
                            bitmap.recycle() // Crucial for memory health
                        }

                        // Report progress during processing loop at intervals of at least 150ms
                        val currentTime = System.currentTimeMillis()
                        // Reports at most about every 150 ms, plus when tilesDone reaches
                        // totalTiles, provided that last tile is not skipped.
                        if (currentTime - lastUpdateTime >= 150 || tilesDone == totalTiles) {
                            val elapsedSecs = (currentTime - startTime) / 1000.0
                            // The 0.001 s floor avoids dividing by zero on the first tiles; e.g.
                            // 300 tiles in 6 s give 50 tiles/s, and 700 tiles left give an eta of
                            // 14 s.
                            val speed = (tilesDone / maxOf(0.001, elapsedSecs)).toFloat()
                            val tilesLeft = totalTiles - tilesDone
                            val etaSecs = if (speed > 0) (tilesLeft / speed).toInt() else 0
                            
                            val currentPercentage = (tilesDone.toFloat() / totalTiles).coerceIn(0f, 1f)
                            listener?.onProgress(currentPercentage, z, tilesDone, totalTiles, speed, etaSecs)
                            lastUpdateTime = currentTime
                        }
                    }
                }
            }

            // Flushes the last partial batch; on cancel the file is still deleted in finally.
            mbtilesWriter.commit()
            
            if (isCancelled) {
                Log.w(TAG, "Conversion cancelled by user. Deleting output file.")
                return false
            }

            completed = true
            return true
        } catch (e: Throwable) {
            Log.e(TAG, "Error rendering GeoPDF tiles: ${e.message}", e)
            return false
        } finally {
            // Each close is wrapped separately so one failure does not skip the others; the page
            // must be closed before its renderer.
            runCatching { page?.close() }
            runCatching { pdfRenderer?.close() }
            runCatching { pfd?.close() }
            // close() logs its own errors instead of throwing, and it runs before the delete so
            // the database no longer holds the file.
            mbtilesWriter.close()
            // Cancelled or failed conversions leave no partial output file
            if (!completed && outputFile.exists()) {
                runCatching { outputFile.delete() }
            }
        }
    }
}
