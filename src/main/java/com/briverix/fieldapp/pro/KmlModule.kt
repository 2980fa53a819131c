package com.briverix.fieldapp.pro

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Holds no state besides the application context and the import cancel flag, so any number of zip,
 * PDF, photo and copy jobs can run in parallel on their own threads.
 */
class KmlModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under the returned string, so renaming it breaks every caller
     * on that side.
     */
    override fun getName(): String {
        return "KmlModule"
    }

    @Volatile private var isCancelled = false

    /**
     * Sets the flag only: the running parser notices it at its next pull event, then rejects its
     * promise with CANCELLED instead of sending the DONE marker.
     */
    @ReactMethod
    fun stopImport() {
        isCancelled = true
    }

    @ReactMethod
    fun createNativeBackupZip(manifestJsonPath: String, outputZipPath: String, promise: Promise) {
        // The whole archive is written on this thread, so large backups never block the bridge;
        // all outcomes reach JavaScript only through the promise.
        Thread {
            try {
                val manifestFile = resolvePlainFile(manifestJsonPath)
                if (!manifestFile.exists()) {
                    promise.reject("ZIP_MANIFEST_MISSING", "Backup manifest not found: $manifestJsonPath")
                    return@Thread
                }

                val manifestText = manifestFile.readText(Charsets.UTF_8)
                val manifest = JSONArray(manifestText)
                val outFile = resolvePlainFile(outputZipPath)
                // Creates missing parent folders; a failure to create them shows up later as an
                // exception from FileOutputStream and ends in NATIVE_ZIP_CREATE_ERROR.
                outFile.parentFile?.mkdirs()

                // One 64 KiB buffer is reused for every entry, since entries are copied one after
                // another.
                val buffer = ByteArray(64 * 1024)
                // Records entry names already written, so a repeated zipPath in the manifest keeps
                // its first successful copy and later duplicates are skipped.
                val seenZipPaths = HashSet<String>()
                // Opened with append false, so an existing file at the output path is replaced
                // rather than extended.
                val out = ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile, false), 64 * 1024))

                out.use {
                    out.setMethod(ZipOutputStream.DEFLATED)
                    for (i in 0 until manifest.length()) {
                        // Entries that are not JSON objects are skipped without error.
                        val item = manifest.optJSONObject(i) ?: continue
                        // Trailing slashes are stripped, so "photos/a.jpg/" and "photos/a.jpg"
                        // count as the same name for the duplicate check.
                        val zipPath = item.optString("zipPath", "").trim().trimEnd('/')
                        val sourceUri = item.optString("sourceUri", "").trim()
                        val storeOnly = item.optBoolean("storeOnly", false)

                        // Items missing either field are skipped, which also keeps directory-only
                        // names such as "/" out of the archive.
                        if (zipPath.isEmpty() || sourceUri.isEmpty()) continue
                        // The name is only added to seenZipPaths after its entry is fully written,
                        // so a source that failed to open does not block a later item with the
                        // same zipPath.
                        if (seenZipPaths.contains(zipPath)) continue

                        // The per-entry level is set before putNextEntry so it applies to this
                        // entry's data. Sources that fail to open are left out, and the archive is
                        // still produced. A source that fails after its entry was started would
                        // leave a truncated entry, so the whole backup fails instead.
                        var entryStarted = false
                        // An input stream failing to open is caught below with entryStarted still
                        // false, so that item is dropped and the loop moves on.
                        try {
                            openAnyInputStream(sourceUri).use { input ->
                                out.setLevel(if (storeOnly) Deflater.NO_COMPRESSION else Deflater.BEST_SPEED)
                                val entry = ZipEntry(zipPath)
                                out.putNextEntry(entry)
                                entryStarted = true

                                // Copies until read returns -1; a zero-length read writes nothing
                                // but keeps the loop going.
                                var read: Int = input.read(buffer)
                                while (read >= 0) {
                                    if (read > 0) out.write(buffer, 0, read)
                                    read = input.read(buffer)
                                }

                                // closeEntry completes the entry's compressed data before the next
                                // putNextEntry; once the name is recorded on the next line, an
                                // exception from closing the input stream is swallowed by the
                                // catch below.
                                out.closeEntry()
                                seenZipPaths.add(zipPath)
                            }
                        } catch (e: Exception) {
                            // Sources that cannot be opened are left out of the archive
                            if (entryStarted && !seenZipPaths.contains(zipPath)) throw e
                        }
                    }

                    // finish writes the central directory; use then closes the stream and the
                    // underlying file.
                    out.finish()
                }
                promise.resolve(Uri.fromFile(outFile).toString())
            } catch (e: Exception) {
                // Any thrown error, including a rethrown mid-entry failure, lands here; the partly
                // written archive file is left on disk.
                promise.reject("NATIVE_ZIP_CREATE_ERROR", e.message, e)
            }
        }.start()
    }

    /**
     * Unpacks a zip from any path or URI into destDirPath and resolves with an array of the
     * relative paths of the files written.
     */
    @ReactMethod
    fun extractNativeBackupZip(zipUri: String, destDirPath: String, promise: Promise) {
        Thread {
            try {
                // The destination is a plain directory; missing folders are created, and a failure
                // to create them surfaces when the first file is opened.
                val destDir = resolvePlainFile(destDirPath)
                destDir.mkdirs()
                // The trailing separator makes the prefix test below exact: with a destination of
                // /data/restore, a target of /data/restore2/x has the canonical path
                // "/data/restore2/x", which does not start with "/data/restore/" and is skipped.
                val destCanonical = destDir.canonicalPath + File.separator
                // Only file entries are pushed; directory entries create folders but are not
                // listed.
                val restored = WritableNativeArray()
                val buffer = ByteArray(64 * 1024)

                openAnyInputStream(zipUri).use { rawInput ->
                    ZipInputStream(rawInput).use { zis ->
                        var entry = zis.nextEntry
                        while (entry != null) {
                            // Backslash separators become slashes and trailing slashes are
                            // removed, so "photos\\a.jpg" extracts to photos/a.jpg and "photos/"
                            // becomes "photos".
                            val relPath = entry.name.replace('\\', '/').trimEnd('/')
                            // Entries whose name normalises to empty are passed over without being
                            // written.
                            if (relPath.isNotEmpty()) {
                                val targetFile = File(destDir, relPath)
                                // canonicalPath resolves ".." segments and symbolic links, so an
                                // entry named "../x.txt" points outside the destination and fails
                                // the check on the next line.
                                val targetCanonical = targetFile.canonicalPath
                                // Entries that fail the prefix test are skipped silently; they
                                // neither fail the promise nor appear in the result array.
                                if (targetCanonical.startsWith(destCanonical)) {
                                    if (entry.isDirectory) {
                                        targetFile.mkdirs()
                                    } else {
                                        targetFile.parentFile?.mkdirs()
                                        // Append false means an existing file is overwritten; a
                                        // name that occurs twice in the archive ends with the
                                        // later entry's bytes and appears twice in the result.
                                        FileOutputStream(targetFile, false).use { fos ->
                                            var read: Int = zis.read(buffer)
                                            // Reading from the ZipInputStream returns -1 at the
                                            // end of the current entry, not the end of the
                                            // archive, so each file gets just its own data.
                                            while (read >= 0) {
                                                if (read > 0) fos.write(buffer, 0, read)
                                                read = zis.read(buffer)
                                            }
                                            fos.flush()
                                        }
                                        restored.pushString(relPath)
                                    }
                                }
                            }
                            // closeEntry skips any unread remainder so nextEntry starts at the
                            // next header.
                            zis.closeEntry()
                            entry = zis.nextEntry
                        }
                    }
                }

                // The array holds relative, slash-separated paths, not absolute paths.
                promise.resolve(restored)
            } catch (e: Exception) {
                // A failure part-way leaves the files already extracted in place.
                promise.reject("NATIVE_ZIP_EXTRACT_ERROR", e.message, e)
            }
        }.start()
    }

    @ReactMethod
    fun generateFormPdfDocument(specJsonPath: String, outputPdfPath: String, promise: Promise) {
        Thread {
            // Created outside the try so the finally block can close it on every path, including
            // the early missing-spec rejection.
            val pdfDocument = PdfDocument()
            try {
                val specFile = resolvePlainFile(specJsonPath)
                if (!specFile.exists()) {
                    promise.reject("PDF_SPEC_MISSING", "PDF spec JSON not found: $specJsonPath")
                    return@Thread
                }

                // Malformed JSON throws here and is reported as NATIVE_PDF_GEN_ERROR.
                val spec = JSONObject(specFile.readText(Charsets.UTF_8))
                // Page size and margins are in PDF units; every drawing position below is derived
                // from these constants.
                val pageW = 595
                val pageH = 842
                val marginX = 32f
                val marginTop = 32f
                val marginBottom = 40f
                // With a 595-wide page and 32 on each side this is 531, the width of every
                // full-width row, bar area and text layout.
                val contentW = pageW - marginX * 2f
                // Content must stay above 802 (842 minus 40); the footer is drawn in the strip
                // below it.
                val bottom = pageH - marginBottom

                // An unparsable or blank brandColor falls back to the same teal, and the brand
                // colour is the fallback for every later per-item colour.
                val brandColor = parseSafeColor(spec.optString("brandColor", "#00897B"), Color.parseColor("#00897B"))
                val title = spec.optString("title", "GeoTools Field Report")
                val subtitle = spec.optString("subtitle", "")
                val badge = spec.optString("badge", "GEOTOOLS PRO")
                val footerText = spec.optString("footerText", "GeoTools Field App")

                val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
                // Shared outline paint for row borders and photo frames; paintFill, by contrast,
                // has its colour changed before nearly every fill.
                val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.parseColor("#CBD5E1") }
                
                // Local so that each call builds a fresh TextPaint; only bold paints get a new
                // bold typeface.
                fun createTextPaint(color: Int, size: Float, bold: Boolean = false): TextPaint {
                    return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = color
                        textSize = size
                        if (bold) {
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        }
                    }
                }

                val paintWhite = createTextPaint(Color.WHITE, 15f, true)
                val paintWhiteSmall = createTextPaint(Color.parseColor("#E0F2F1"), 9.5f)
                val paintSectionTitle = createTextPaint(Color.parseColor("#0F172A"), 11f, true)
                val paintLabel = createTextPaint(Color.parseColor("#475569"), 9f, true)
                val paintValue = createTextPaint(Color.parseColor("#0F172A"), 9.5f)
                val paintMuted = createTextPaint(Color.parseColor("#64748B"), 8f)
                val paintBadge = createTextPaint(Color.WHITE, 8f, true)

                // These four variables are the layout state shared by the nested helpers: y is the
                // next free vertical position on the current page, and canvas is null whenever no
                // page is open.
                var pageNumber = 0
                var currentPage: PdfDocument.Page? = null
                var canvas: Canvas? = null
                var y = marginTop

                // Draws the footer rule, footer text and right-aligned page label onto the open
                // page, then closes it; it returns early when no page is open, so calling it twice
                // is harmless.
                fun finishCurrentPage() {
                    val page = currentPage ?: return
                    val c = canvas ?: return

                    paintFill.color = Color.parseColor("#E2E8F0")
                    c.drawRect(marginX, pageH - 28f, pageW - marginX, pageH - 27f, paintFill)
                    c.drawText(footerText, marginX, pageH - 14f, paintMuted)

                    val pageNumStr = "Pág. $pageNumber"
                    // The label is right-aligned by measuring it and starting it that many units
                    // left of the right margin.
                    val textW = paintMuted.measureText(pageNumStr)
                    c.drawText(pageNumStr, pageW - marginX - textW, pageH - 14f, paintMuted)

                    // finishPage must run before the next startPage, since PdfDocument allows only
                    // one open page at a time.
                    pdfDocument.finishPage(page)
                    currentPage = null
                    canvas = null
                }

                // Always closes the previous page first, then opens the next one and resets y
                // below a header: the full cover header for the first page, or a thin title strip
                // for continuation pages.
                fun startNewPage(isContinuation: Boolean) {
                    finishCurrentPage()

                    // The page number is bumped before building PageInfo, so the first page is
                    // numbered 1 in both the document and the footer.
                    pageNumber++
                    val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, pageNumber).create()
                    val page = pdfDocument.startPage(pageInfo)
                    currentPage = page
                    val c = page.canvas
                    canvas = c

                    // Fills the whole page white before anything else is drawn.
                    c.drawColor(Color.WHITE)

                    if (!isContinuation) {
                        paintFill.color = brandColor
                        val headerRight = pageW - marginX
                        // The cover band runs 62 units high from the top margin (reusing marginX,
                        // also 32), so it ends at 94 and body content starts at 108.
                        val headerBottom = marginX + 62f
                        c.drawRoundRect(
                            RectF(marginX, marginX, headerRight, headerBottom),
                            8f, 8f, paintFill
                        )

                        // Badge tag
                        val badgeW = paintBadge.measureText(badge) + 14f
                        // A translucent white fill, so the badge shows as a lighter patch on the
                        // brand colour.
                        paintFill.color = Color.argb(55, 255, 255, 255)
                        val badgeLeft = headerRight - badgeW
                        c.drawRoundRect(
                            RectF(
                                badgeLeft - 10f,
                                marginX + 10f,
                                headerRight - 10f,
                                marginX + 26f
                            ),
                            6f, 6f, paintFill
                        )
                        // The badge text starts 3 units left of badgeLeft inside a box widened 10
                        // units to the left, which with the 14-unit padding centres it roughly in
                        // the pill.
                        c.drawText(badge, badgeLeft - 3f, marginX + 21f, paintBadge)

                        // Title and subtitle
                        val titleLayout = buildTextLayout(title, paintWhite, (contentW - badgeW - 30f).toInt())
                        // The title wraps within the band width left of the badge;
                        // save/translate/restore places the layout without shifting later drawing.
                        c.save()
                        c.translate(marginX + 12f, marginX + 10f)
                        titleLayout.draw(c)
                        c.restore()

                        if (subtitle.isNotBlank()) {
                            val sub = buildTextLayout(subtitle, paintWhiteSmall, (contentW - 24f).toInt())
                            c.save()
                            c.translate(marginX + 12f, marginX + 36f)
                            sub.draw(c)
                            c.restore()
                        }

                        // y is set to 108 whether or not a subtitle was drawn.
                        y = headerBottom + 14f
                    } else {
                        paintFill.color = brandColor
                        c.drawRoundRect(RectF(marginX, marginX, pageW - marginX, marginX + 22f), 5f, 5f, paintFill)
                        // The continuation strip shows at most 75 characters of the title on one
                        // unwrapped line, in the badge paint.
                        c.drawText(title.take(75), marginX + 10f, marginX + 14.5f, paintBadge)
                        // Continuation pages start content at 64: 32 margin plus the 22-unit strip
                        // plus 10 spacing.
                        y = marginX + 22f + 10f
                    }
                }

                // Guarantees an open page with room for the given height: it opens the cover page
                // if none exists, otherwise breaks to a continuation page when the block would
                // cross the bottom limit. After any call, canvas is non-null but may be a new
                // canvas, so callers must re-read it.
                fun ensureSpace(needed: Float) {
                    if (currentPage == null) {
                        startNewPage(false)
                        return
                    }
                    // For example y = 790 and needed = 20 gives 810, past 802, so a new page
                    // starts and y becomes 64; a block taller than a whole page still gets drawn,
                    // running past the bottom.
                    if (y + needed > bottom) {
                        startNewPage(true)
                    }
                }

                // 1. Start Cover Header
                startNewPage(false)
                
                // 2. Metadata Rows
                val metaRows = spec.optJSONArray("metaRows")
                // The metadata block is skipped entirely when metaRows is missing or empty,
                // including its 12-unit trailing gap.
                if (metaRows != null && metaRows.length() > 0) {
                    for (i in 0 until metaRows.length()) {
                        val row = metaRows.optJSONObject(i) ?: continue
                        val label = row.optString("label", "")
                        val value = row.optString("value", "")
                        
                        // Labels wrap at 145 units and values at contentW - 165 = 366, drawn at x
                        // offsets 8 and 158, so the two columns do not overlap.
                        val labelLayout = buildTextLayout(label, paintLabel, 145)
                        val valueLayout = buildTextLayout(value, paintValue, (contentW - 165f).toInt())
                        // The row height comes from whichever column wraps to more lines, plus 5
                        // units of padding above and below.
                        val rowHeight = maxOf(labelLayout.height, valueLayout.height) + 10f
                        
                        // Space is checked for the whole row before drawing, so a row is never
                        // split across pages.
                        ensureSpace(rowHeight)
                        // Read after ensureSpace because that call may have replaced the canvas
                        // with a new page's canvas.
                        val c = canvas!!
                        
                        // Alternating fills are keyed on the array index, so a skipped non-object
                        // entry does not disturb the striping of later rows.
                        paintFill.color = if (i % 2 == 0) Color.parseColor("#F8FAFC") else Color.WHITE
                        val rowRect = RectF(marginX, y, pageW - marginX, y + rowHeight)
                        c.drawRect(rowRect, paintFill)
                        c.drawRect(rowRect, paintStroke)
                        
                        c.save()
                        c.translate(marginX + 8f, y + 5f)
                        labelLayout.draw(c)
                        c.restore()

                        c.save()
                        c.translate(marginX + 158f, y + 5f)
                        valueLayout.draw(c)
                        c.restore()

                        y += rowHeight
                    }
                    y += 12f
                }

                // 3. Heatmap
                val heatmapObj = spec.optJSONObject("heatmap")
                // The heatmap section is drawn only when a heatmap object is present; its title
                // always prints, while subtitle, image and legend each depend on their own fields.
                if (heatmapObj != null) {
                    val hTitle = heatmapObj.optString("title", "Mapa de Calor / Zonificación")
                    val hImage = heatmapObj.optString("imagePath", "")
                    val hSubtitle = heatmapObj.optString("subtitle", "")

                    // Reserves room for the title plus a little of what follows, so the heading is
                    // less likely to sit alone at a page bottom.
                    ensureSpace(28f + 16f)
                    canvas!!.drawText(hTitle, marginX, y + 12f, paintSectionTitle)
                    // The title is drawn on a baseline 12 below y and then only 18 is consumed,
                    // leaving a small gap before the next block.
                    y += 18f

                    if (hSubtitle.isNotBlank()) {
                        val notesLayout = buildTextLayout(hSubtitle, paintMuted, contentW.toInt())
                        ensureSpace(notesLayout.height + 6f)
                        canvas!!.save()
                        canvas!!.translate(marginX, y)
                        notesLayout.draw(canvas!!)
                        canvas!!.restore()
                        y += notesLayout.height + 6f
                    }

                    // Heatmap image
                    if (hImage.isNotBlank()) {
                        // Downsampled so neither side exceeds 1000 pixels; a missing or
                        // undecodable image returns null and the section just skips the picture.
                        val bitmap = decodeDownsampledBitmap(hImage, 1000)
                        if (bitmap != null) {
                            val maxMapH = 210f
                            // Fits the image inside the content width and a 210-unit height
                            // without distortion; a 1000 × 750 bitmap gives min(0.531, 0.28) =
                            // 0.28, drawn 280 × 210.
                            val scale = minOf(contentW / bitmap.width, maxMapH / bitmap.height)
                            val drawW = bitmap.width * scale
                            val drawH = bitmap.height * scale

                            ensureSpace(drawH + 16f)
                            val c = canvas!!
                            // Centres the picture horizontally; for the 280-wide example the left
                            // edge is 32 + (531 - 280) / 2 = 157.5.
                            val left = marginX + (contentW - drawW) / 2f
                            val right = left + drawW
                            paintFill.color = Color.parseColor("#0F172A")
                            c.drawRoundRect(
                                RectF(
                                    left - 2f,
                                    y - 2f,
                                    right + 2f,
                                    y + drawH + 2f
                                ), 6f, 6f, paintFill
                            )

                            c.drawBitmap(
                                bitmap,
                                null,
                                RectF(
                                    left,
                                    y,
                                    right,
                                    y + drawH
                                ),
                                null
                            )
                            // The bitmap is recycled right after drawing it onto the page canvas,
                            // keeping only one decoded image in memory at a time.
                            bitmap.recycle()
                            y += drawH + 10f
                        }
                    }

                    // Legend Items
                    val legendArray = heatmapObj.optJSONArray("legend")
                    if (legendArray != null && legendArray.length() > 0) {
                        // Reserves one legend line; later lines are checked again only when the
                        // row wraps.
                        ensureSpace(24f)
                        var c = canvas!!
                        // lx is the x position of the next legend swatch and advances by the label
                        // width plus 24 after each item.
                        var lx = marginX
                        for (i in 0 until legendArray.length()) {
                            val item = legendArray.optJSONObject(i) ?: continue
                            val lLabel = item.optString("label", "")
                            // Each item's colour falls back to the brand colour when missing or
                            // unparsable.
                            val lColor = parseSafeColor(item.optString("color", "#00897B"), brandColor)

                            paintFill.color = lColor
                            c.drawRoundRect(RectF(lx, y, lx + 12f, y + 10f), 2f, 2f, paintFill)
                            c.drawText(lLabel, lx + 16f, y + 8.5f, paintMuted)
                            lx += paintMuted.measureText(lLabel) + 24f
                            // Wraps once lx passes 80 units before the right margin (x > 483), so
                            // the check happens after drawing an item, not before.
                            if (lx > pageW - marginX - 80f) {
                                y += 14f
                                lx = marginX
                                // A wrapped line near the bottom goes on to a new page.
                                ensureSpace(24f)
                                // After a wrap the canvas may belong to a new page, so the local
                                // reference is refreshed.
                                c = canvas!!
                            }
                        }
                        // Steps past the last legend line, whether or not that line wrapped.
                        y += 18f
                    }
                }

                // 4. Aggregate Statistics
                val statsArray = spec.optJSONArray("stats")
                // The statistics block, with its shaded header, appears only when stats has at
                // least one entry.
                if (statsArray != null && statsArray.length() > 0) {
                    val statsTitle = spec.optString("statsHeader", "RESUMEN ESTADÍSTICO POR PREGUNTA")
                    // Reserves the 22-unit header band plus spacing before drawing it.
                    ensureSpace(32f)
                    
                    paintFill.color = Color.parseColor("#F0FDFA") // very subtle teal-light BG
                    canvas!!.drawRoundRect(
                        RectF(marginX, y, pageW - marginX, y + 22f),
                        4f, 4f, paintFill
                    )
                    canvas!!.drawText(statsTitle, marginX + 8f, y + 15f, paintSectionTitle)
                    y += 28f

                    for (i in 0 until statsArray.length()) {
                        val stat = statsArray.optJSONObject(i) ?: continue
                        val qLabel = stat.optString("question", "")
                        val summary = stat.optString("summary", "")
                        val bars = stat.optJSONArray("bars")

                        // Question text wraps 16 units narrower than the content width, matching
                        // the 4-unit indent it is drawn at.
                        val qLayout = buildTextLayout(qLabel, paintLabel, (contentW - 16).toInt())
                        val barsHeight = (bars?.length() ?: 0) * 15f
                        val statHeightEstimate = qLayout.height + 24f + barsHeight
                        // The estimate is capped at 140 so a question with many bars does not
                        // always force a page break; the bar loop below checks space row by row
                        // instead.
                        val safeStatHeight = minOf(statHeightEstimate, 140f)

                        // Only the question, summary and first bars are covered by this check; the
                        // summary itself is drawn without a further space check.
                        ensureSpace(safeStatHeight)
                        val c = canvas!!
                        c.save()
                        c.translate(marginX + 4f, y)
                        qLayout.draw(c)
                        c.restore()
                        // Advances past the wrapped question text plus 3 units before the optional
                        // summary.
                        y += qLayout.height + 3f

                        if (!summary.isBlank()) {
                            val sLayout = buildTextLayout(summary, paintMuted, (contentW - 16).toInt())
                            c.save()
                            c.translate(marginX + 4f, y)
                            sLayout.draw(c)
                            c.restore()
                            y += sLayout.height + 4f
                        }

                        // Bars are drawn in three columns: label at x 40, a track from x 247 to
                        // 491 (244 wide), and the count and percent text starting at 497.
                        if (bars != null) {
                            val barRowH = 14f
                            val labelColX = marginX + 8f
                            val barStartX = marginX + 215f
                            val rightMarginX = pageW - marginX

                            for (j in 0 until bars.length()) {
                                val b = bars.optJSONObject(j) ?: continue
                                // Each bar row checks for 16 units, so long bar lists continue on
                                // a new page mid-question.
                                ensureSpace(barRowH + 2f)
                                // Re-read per bar because the previous ensureSpace may have moved
                                // to a new page.
                                val barCanvas = canvas!!

                                // Labels are cut to 42 characters so they do not run into the
                                // track starting at x 247.
                                val bLabel = b.optString("label", "").take(42)
                                // Missing pct reads as 0, and values are clamped to 0–100, so a
                                // value of 150 fills the whole track.
                                val bPct = b.optDouble("pct", 0.0).toFloat().coerceIn(0f, 100f)
                                val bCount = b.optInt("count", 0)
                                val bColor = parseSafeColor(b.optString("color", "#00897B"), brandColor)

                                barCanvas.drawText(bLabel, labelColX, y + 9f, paintValue)
                                
                                val barEndX = rightMarginX - 72f
                                // The track width is floored at 40; with the fixed page metrics it
                                // is always 244.
                                val barW = (barEndX - barStartX).coerceAtLeast(40f)
                                paintFill.color = Color.parseColor("#E2E8F0") // background bar
                                barCanvas.drawRoundRect(RectF(barStartX, y + 2f, barEndX, y + 10f), 4f, 4f, paintFill)
                                
                                // Zero-percent bars show only the grey track, avoiding a
                                // zero-width rounded rectangle.
                                if (bPct > 0f) {
                                    paintFill.color = bColor
                                    barCanvas.drawRoundRect(
                                        RectF(barStartX, y + 2f, barStartX + (bPct / 100f) * barW, y + 10f),
                                        4f, 4f, paintFill
                                    )
                                }

                                // For count 12 and pct 50 this shows "12 (50.0%)"; String.format
                                // uses the default locale, so the decimal separator follows the
                                // device.
                                barCanvas.drawText("${bCount} (${String.format("%.1f", bPct)}%)", barEndX + 6f, y + 9f, paintMuted)
                                y += barRowH
                            }
                        }

                        // Small spacer separator
                        paintFill.color = Color.parseColor("#E2E8F0")
                        // The separator is drawn at the current y without a space check.
                        canvas!!.drawRect(marginX, y + 2f, pageW - marginX, y + 3f, paintFill)
                        y += 9f
                    }
                }

                // 5. Sheets Details
                val sheetsArray = spec.optJSONArray("sheets")
                // When true, every sheet after the first starts on a new continuation page;
                // otherwise sheets flow on and only need 68 units free.
                val pageBreak = spec.optBoolean("pageBreakEachSheet", false)

                if (sheetsArray != null && sheetsArray.length() > 0) {
                    for (i in 0 until sheetsArray.length()) {
                        val sheet = sheetsArray.optJSONObject(i) ?: continue
                        
                        if (pageBreak && i > 0) {
                            // startNewPage is called directly, so the break happens even when the
                            // current page has room.
                            startNewPage(true)
                        } else {
                            // 68 units covers the 26-unit card header and some following lines, so
                            // a card header is less likely to end up alone at a page bottom.
                            ensureSpace(68f)
                        }

                        // A sheet without a code is labelled by its one-based position, for
                        // example "#3" for index 2.
                        val sCode = sheet.optString("code", "#${i + 1}")
                        val sSubtitle = sheet.optString("subtitle", "")
                        val sBadgeText = sheet.optString("badgeText", "")
                        // A blank badgeColor is passed to parseSafeColor, which returns the brand
                        // colour for blank input.
                        val sBadgeColor = parseSafeColor(sheet.optString("badgeColor", ""), brandColor)
                        val sCoordsLine = sheet.optString("coordsLine", "")
                        val sMetaLine = sheet.optString("metaLine", "")

                        // Valid because ensureSpace or startNewPage just ran for this sheet.
                        val c = canvas!!
                        val cardRight = pageW - marginX
                        
                        // Card header
                        paintFill.color = Color.parseColor("#0F172A") // clean dark navy
                        c.drawRoundRect(
                            RectF(marginX, y, cardRight, y + 26f),
                            6f, 6f, paintFill
                        )
                        
                        val headerText = "$sCode  $sSubtitle"
                        // The code and subtitle are joined with two spaces, trimmed so a missing
                        // subtitle leaves no trailing gap, and cut to 68 characters on one line.
                        c.drawText(headerText.trim().take(68), marginX + 10f, y + 17f, paintBadge)

                        if (sBadgeText.isNotBlank()) {
                            // The tag is sized from its text plus 14 units of padding and
                            // right-aligned 8 units inside the card header.
                            val tagWidth = paintBadge.measureText(sBadgeText) + 14f
                            paintFill.color = sBadgeColor
                            val tagLeft = cardRight - tagWidth
                            c.drawRoundRect(
                                RectF(
                                    tagLeft - 8f,
                                    y + 5f,
                                    cardRight - 8f,
                                    y + 21f
                                ),
                                5f, 5f, paintFill
                            )
                            c.drawText(
                                sBadgeText,
                                tagLeft - 1f,
                                y + 16f,
                                paintBadge
                            )
                        }
                        // Moves below the 26-unit header with 4 units spare.
                        y += 30f

                        // Coordinates and meta lines
                        if (sCoordsLine.isNotBlank()) {
                            // Coordinate and meta lines wrap at the full content width; each
                            // checks its own space, so either may start a new page.
                            val coordsLayout = buildTextLayout(sCoordsLine, paintMuted, contentW.toInt())
                            ensureSpace(coordsLayout.height + 4f)
                            canvas!!.save()
                            canvas!!.translate(marginX + 4f, y)
                            coordsLayout.draw(canvas!!)
                            canvas!!.restore()
                            y += coordsLayout.height + 3f
                        }

                        if (sMetaLine.isNotBlank()) {
                            val metaLayout = buildTextLayout(sMetaLine, paintMuted, contentW.toInt())
                            ensureSpace(metaLayout.height + 6f)
                            canvas!!.save()
                            canvas!!.translate(marginX + 4f, y)
                            metaLayout.draw(canvas!!)
                            canvas!!.restore()
                            y += metaLayout.height + 6f
                        }

                        // Sections details
                        val sections = sheet.optJSONArray("sections")
                        // Sections run in array order; each may have an optional title band
                        // followed by label/value rows.
                        if (sections != null) {
                            for (s in 0 until sections.length()) {
                                val sec = sections.optJSONObject(s) ?: continue
                                val secTitle = sec.optString("title", "")
                                // Blank section titles draw no band, and the rows follow directly.
                                if (secTitle.isNotBlank()) {
                                    // The title band is 18 high; 22 is reserved so a little space
                                    // remains after it.
                                    ensureSpace(22f)
                                    paintFill.color = Color.parseColor("#E0F2F1")
                                    canvas!!.drawRect(marginX, y, cardRight, y + 18f, paintFill)
                                    canvas!!.drawText(secTitle.take(80), marginX + 8f, y + 12.5f, paintLabel)
                                    y += 18f
                                }

                                // Rows use the same wrap-and-measure pattern as the metadata rows,
                                // with wider columns: labels 205, values contentW - 225 = 306.
                                val rows = sec.optJSONArray("rows")
                                if (rows != null) {
                                    for (r in 0 until rows.length()) {
                                        val row = rows.optJSONObject(r) ?: continue
                                        val label = row.optString("label", "")
                                        val value = row.optString("value", "")
                                        val highlightColor = row.optString("highlightColor", "")

                                        val labelLayout = buildTextLayout(label, paintLabel, 205)
                                        // A highlighted row gets a copy of the value paint in the
                                        // given colour and bold; an unparsable colour keeps the
                                        // normal value colour but still makes it bold.
                                        val activeValuePaint = if (highlightColor.isNotBlank()) {
                                            TextPaint(paintValue).apply {
                                                color = parseSafeColor(highlightColor, paintValue.color)
                                                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                                            }
                                        } else paintValue

                                        val valLayout = buildTextLayout(value, activeValuePaint, (contentW - 225f).toInt())
                                        // Padding here is 9 units, split 4.5 above and below the
                                        // taller column.
                                        val rowHeight = maxOf(labelLayout.height, valLayout.height) + 9f

                                        // Checked per row, so long sections split between rows,
                                        // never inside one.
                                        ensureSpace(rowHeight)
                                        val rowCanvas = canvas!!
                                        // Striping starts white on even rows, the reverse of the
                                        // metadata table.
                                        paintFill.color = if (r % 2 == 0) Color.WHITE else Color.parseColor("#F8FAFC")
                                        rowCanvas.drawRect(marginX, y, cardRight, y + rowHeight, paintFill)
                                        rowCanvas.drawRect(marginX, y, cardRight, y + rowHeight, paintStroke)
                                        
                                        rowCanvas.save()
                                        rowCanvas.translate(marginX + 7f, y + 4.5f)
                                        labelLayout.draw(rowCanvas)
                                        rowCanvas.restore()

                                        rowCanvas.save()
                                        rowCanvas.translate(marginX + 218f, y + 4.5f)
                                        valLayout.draw(rowCanvas)
                                        rowCanvas.restore()

                                        y += rowHeight
                                    }
                                }
                            }
                        }

                        // Photo Gallery Box, two photos per row
                        val photoPaths = sheet.optJSONArray("photoPaths")
                        // Photos go in a grid of two cells per row; the block is skipped when
                        // photoPaths is missing or empty.
                        if (photoPaths != null && photoPaths.length() > 0) {
                            y += 6f
                            // Two cells plus a 10-unit gutter fill the content width: (531 - 10) /
                            // 2 = 260.5 each.
                            val photoCellW = (contentW - 10f) / 2f
                            val photoCellH = 128f

                            // Steps through the paths two at a time, one grid row per pass; the
                            // space check covers a whole row.
                            for (pStart in 0 until photoPaths.length() step 2) {
                                ensureSpace(photoCellH + 14f)
                                val photoCanvas = canvas!!
                                for (col in 0 until 2) {
                                    val idx = pStart + col
                                    // An odd count leaves the right cell of the last row empty.
                                    if (idx >= photoPaths.length()) break
                                    val photoPath = photoPaths.optString(idx, "")
                                    // Blank paths and images that fail to decode leave their cell
                                    // empty, but the row still takes up its full height.
                                    if (photoPath.isBlank()) continue

                                    // Photos are limited to 720 pixels per side to keep decoded
                                    // memory small while several pages are built.
                                    val b = decodeDownsampledBitmap(photoPath, 720) ?: continue
                                    val colX = marginX + col * (photoCellW + 10f)
                                    val cellRect = RectF(colX, y, colX + photoCellW, y + photoCellH)

                                    paintFill.color = Color.parseColor("#F1F5F9")
                                    photoCanvas.drawRoundRect(cellRect, 4f, 4f, paintFill)

                                    // Fits the photo inside the cell less 3 units each side; a 720
                                    // × 540 photo gives min(254.5/720, 122/540) ≈ 0.226, drawn
                                    // about 163 × 122 and centred.
                                    val scale = minOf((photoCellW - 6f) / b.width, (photoCellH - 6f) / b.height)
                                    val drawW = b.width * scale
                                    val drawH = b.height * scale
                                    
                                    val lx = colX + (photoCellW - drawW) / 2f
                                    val ly = y + (photoCellH - drawH) / 2f
                                    photoCanvas.drawBitmap(b, null, RectF(lx, ly, lx + drawW, ly + drawH), null)

                                    photoCanvas.drawRoundRect(cellRect, 4f, 4f, paintStroke)
                                    // Recycled once drawn; the page keeps its own copy of the
                                    // drawing.
                                    b.recycle()
                                }
                                // Moves down one grid row: the 128-unit cell plus an 8-unit gap.
                                y += photoCellH + 8f
                            }
                        }
                        // Leaves space between consecutive sheet cards.
                        y += 14f
                    }
                }

                // Closes the last page so its footer is drawn; writeTo must come after every page
                // is finished.
                finishCurrentPage()

                val outPdf = resolvePlainFile(outputPdfPath)
                outPdf.parentFile?.mkdirs()
                // The PDF is written only after every page is drawn, so a failure during drawing
                // leaves no output file from this run.
                BufferedOutputStream(FileOutputStream(outPdf, false), 64 * 1024).use { os ->
                    pdfDocument.writeTo(os)
                    os.flush()
                }

                promise.resolve(Uri.fromFile(outPdf).toString())
            } catch (e: Exception) {
                // Errors are reported after any earlier early return; the finally block still runs
                // in both cases.
                promise.reject("NATIVE_PDF_GEN_ERROR", e.message, e)
            } finally {
                // Closing releases the document's native resources; an error while closing is
                // ignored so it cannot replace the outcome already given to the promise.
                try { pdfDocument.close() } catch (e: Exception) {}
            }
        }.start()
    }

    /**
     * Builds a left-aligned, word-wrapped layout for drawing at a translated origin; its height is
     * what callers add to y.
     */
    private fun buildTextLayout(text: String, paint: TextPaint, width: Int): StaticLayout {
        // Widths below 40 are raised to 40, so a computed negative or tiny width still produces a
        // valid layout.
        val w = width.coerceAtLeast(40)
        // Line spacing adds 1.5 units per line at a multiplier of 1.0, and include-pad is off so
        // height is exactly the lines' extent.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, w)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(1.5f, 1.0f)
            .setIncludePad(false)
            .build()
    }

    /**
     * Decodes an image from a path or URI in two passes, first reading only its size, then
     * decoding with a power-of-two sample size so neither side exceeds maxDimPx; returns null on
     * any failure.
     */
    private fun decodeDownsampledBitmap(pathOrUri: String, maxDimPx: Int): Bitmap? {
        return try {
            val plainFile = resolvePlainFile(pathOrUri)
            // Empty files also take the stream branch, where decoding fails and null is returned.
            if (plainFile.exists() && plainFile.length() > 0) {
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
                val optB = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(plainFile.absolutePath, optB)
                // Non-positive bounds mean the data is not a decodable image, so null is returned
                // before any pixels are decoded.
                if (optB.outWidth <= 0 || optB.outHeight <= 0) return null
                var scale = 1
                // Doubles until both sides fit; a 4000 × 3000 image with a limit of 1000 tries 1,
                // 2 and 4, stopping at 4 for 1000 × 750.
                while (optB.outWidth / scale > maxDimPx || optB.outHeight / scale > maxDimPx) {
                    scale *= 2
                }
                val finalOpt = BitmapFactory.Options().apply {
                    inSampleSize = scale
                    // RGB_565 uses two bytes per pixel instead of four and has no alpha, halving
                    // memory for the page images.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                return BitmapFactory.decodeFile(plainFile.absolutePath, finalOpt)
            } else {
                // A stream cannot be rewound after the bounds pass, so the source is opened a
                // second time for the real decode.
                openAnyInputStream(pathOrUri).use { input ->
                    val optB = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(input, null, optB)
                    // The return inside use closes the first stream before leaving the function.
                    if (optB.outWidth <= 0 || optB.outHeight <= 0) return null
                    var scale = 1
                    while (optB.outWidth / scale > maxDimPx || optB.outHeight / scale > maxDimPx) {
                        scale *= 2
                    }
                    openAnyInputStream(pathOrUri).use { inDecodeInput ->
                        val finalOpt = BitmapFactory.Options().apply {
                            inSampleSize = scale
                            inPreferredConfig = Bitmap.Config.RGB_565
                        }
                        return BitmapFactory.decodeStream(inDecodeInput, null, finalOpt)
                    }
                }
            }
        } catch (e: Exception) {
            // Any error while opening or decoding turns into null, which the PDF code treats as an
            // image to leave out.
            null
        }
    }

    private fun openAnyInputStream(uriStr: String): InputStream {
        val trimmed = uriStr.trim()
        if (trimmed.startsWith("content://")) {
            val uri = Uri.parse(trimmed)
            // openInputStream can return null, which is turned into an exception so callers always
            // get a stream or an error.
            return reactContext.contentResolver.openInputStream(uri) ?: throw Exception("Cannot open SAF input stream: $trimmed")
        }
        val plainFile = resolvePlainFile(trimmed)
        return FileInputStream(plainFile)
    }

    /**
     * Like openAnyInputStream but for writing; plain targets get their parent folders created and
     * are truncated on open.
     */
    private fun openAnyOutputStream(uriStr: String): OutputStream {
        val trimmed = uriStr.trim()
        if (trimmed.startsWith("content://")) {
            val uri = Uri.parse(trimmed)
            val out = try {
                // Mode "wt" truncates existing content; providers that reject that mode are
                // retried with the resolver's default write mode.
                reactContext.contentResolver.openOutputStream(uri, "wt")
            } catch (e: Exception) {
                reactContext.contentResolver.openOutputStream(uri)
            }
            // A null stream from the provider becomes an exception, so callers always get a stream
            // or an error.
            return out ?: throw Exception("Cannot open SAF output stream: $trimmed")
        }
        val plainFile = resolvePlainFile(trimmed)
        // Creates missing parent folders so a copy into a new folder does not fail on open.
        plainFile.parentFile?.mkdirs()
        return FileOutputStream(plainFile, false)
    }

    /**
     * Pull-parses one KML document, or the first .kml entry inside a KMZ, collecting styles and
     * placemark geometries, and emits features to JavaScript as arrays of up to 500 under
     * eventName, followed by a ["DONE"] array; the promise resolves "SUCCESS", or rejects on error
     * or cancellation.
     */
    private fun streamKmlAsGeoJson(localUri: String, promise: Promise, eventName: String) {
        // Kept outside the try so the finally block can close whichever stream is outermost.
        var rawInputStream: InputStream? = null
        try {
            val contentResolver = reactContext.contentResolver
            rawInputStream = contentResolver.openInputStream(Uri.parse(localUri))
            if (rawInputStream == null) {
                promise.reject("ERROR", "Cannot open file stream")
                return
            }
            
            // KMZ is recognised only by the URI ending in .kmz in any case; a content URI without
            // that suffix is parsed as plain KML.
            val inputStream = if (localUri.lowercase(Locale.ROOT).endsWith(".kmz")) {
                val zipInput = ZipInputStream(rawInputStream)
                // From here on the zip stream is the one closed in the finally block.
                rawInputStream = zipInput
                var entry: ZipEntry? = zipInput.nextEntry
                while (entry != null) {
                    // The first entry whose name ends in .kml, at any depth, is used; the stream
                    // is then positioned at that entry's data.
                    if (entry.name.lowercase(Locale.ROOT).endsWith(".kml")) break
                    entry = zipInput.nextEntry
                }
                // A KMZ with no .kml entry rejects and closes the zip stream before returning; the
                // finally block then closes it again.
                if (entry == null) {
                    promise.reject("ERROR", "No KML file found in KMZ")
                    zipInput.close()
                    return
                }
                zipInput
            } else {
                rawInputStream
            }

            val factory = XmlPullParserFactory.newInstance()
            // Namespaces are off, so tags are matched by their raw names, and prefixed tags such
            // as "kml:Placemark" do not match the comparisons below.
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            // A null encoding lets the parser detect it from the XML declaration or content.
            parser.setInput(inputStream, null)

            var eventType = parser.eventType
            // count is the number of features in the current chunk, reset to 0 each time a chunk
            // is sent.
            var count = 0

            // Map "#styleId" to line and poly colours in #rrggbb form; keys include the hash so
            // they match a placemark's styleUrl text directly.
            val styleMapStroke = mutableMapOf<String, String>()
            val styleMapFill = mutableMapOf<String, String>()

            // Colour state for the Style being parsed; the two flags say whether a color tag
            // belongs to a LineStyle or a PolyStyle.
            var currentStyleId = ""
            var currentLineColor = ""
            var currentPolyColor = ""
            var inStyleLineColor = false
            var inStylePolyColor = false

            // Per-placemark state, reset at each Placemark start; multiGeoms collects every Point,
            // LineString or Polygon closed inside it, so a MultiGeometry yields one feature per
            // part.
            var inPlacemark = false
            var currentName = ""
            var currentDesc = ""
            var currentStyleUrl = ""
            var currentCoords = ""
            var currentGeometryType = ""
            val multiGeoms = mutableListOf<Pair<String, String>>()

            var writableChunk = WritableNativeArray()
            // Cleared at every start tag, so at an end tag it holds the text seen since the most
            // recent start tag.
            val tagContent = StringBuilder()

            // Cancellation is checked once per pull event, so stopImport takes effect at the next
            // XML token rather than at a chunk boundary.
            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val tag = parser.name
                        // Text is collected per innermost element; for the coordinates tag it
                        // holds just the coordinate text.
                        tagContent.setLength(0)
                        if (tag.equals("Style", ignoreCase = true)) {
                            // A Style without an id gets an empty id, and its colours are later
                            // ignored.
                            currentStyleId = parser.getAttributeValue(null, "id") ?: ""
                            currentPolyColor = ""
                            inStylePolyColor = false
                            inStyleLineColor = false
                            currentLineColor = ""
                        } else if (tag.equals("LineStyle", ignoreCase = true)) {
                            inStyleLineColor = true
                        } else if (tag.equals("PolyStyle", ignoreCase = true)) {
                            inStylePolyColor = true
                        } else if (tag.equals("Placemark", ignoreCase = true)) {
                            // Geometries from a previous placemark are cleared before this one
                            // starts collecting.
                            multiGeoms.clear()
                            inPlacemark = true
                            currentStyleUrl = ""
                            currentName = ""
                            currentDesc = ""
                            currentCoords = ""
                            currentGeometryType = ""
                        } else if (inPlacemark) {
                            if (tag.equals("Point", ignoreCase = true) ||
                                tag.equals("LineString", ignoreCase = true) ||
                                tag.equals("Polygon", ignoreCase = true)) {
                                currentGeometryType = tag
                                // Starting a new geometry clears coordinates so each part keeps
                                // its own.
                                currentCoords = ""
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Text may arrive in several TEXT events, so it is appended rather than
                        // assigned.
                        tagContent.append(parser.text)
                    }
                    XmlPullParser.END_TAG -> {
                        val endTag = parser.name
                        if (endTag.equals("LineStyle", ignoreCase = true)) {
                            inStyleLineColor = false
                        } else if (endTag.equals("PolyStyle", ignoreCase = true)) {
                            inStylePolyColor = false
                        } else if (endTag.equals("color", ignoreCase = true)) {
                            // Colours outside a named Style, or in a Style without an id, are
                            // ignored.
                            if (currentStyleId.isNotEmpty()) {
                                // PolyStyle wins when both flags are set; a color tag under any
                                // other style element, with neither flag set, is read but not
                                // stored.
                                val hex = convertKmlColorToHex(tagContent.toString())
                                if (inStylePolyColor) {
                                    currentPolyColor = hex
                                } else if (inStyleLineColor) {
                                    currentLineColor = hex
                                }
                            }
                        } else if (endTag.equals("Style", ignoreCase = true)) {
                            // Only colours actually present are stored, so a Style with just a
                            // LineStyle contributes no fill entry.
                            if (currentStyleId.isNotEmpty()) {
                                val styleRef = "#$currentStyleId"
                                if (currentLineColor.isNotEmpty()) {
                                    styleMapStroke[styleRef] = currentLineColor
                                }
                                if (currentPolyColor.isNotEmpty()) {
                                    styleMapFill[styleRef] = currentPolyColor
                                }
                            }
                        } else if (inPlacemark) {
                            // Name, description and styleUrl apply to every feature emitted for
                            // this placemark.
                            if (endTag.equals("name", ignoreCase = true)) {
                                currentName = tagContent.toString().trim()
                            } else if (endTag.equals("description", ignoreCase = true)) {
                                currentDesc = tagContent.toString().trim()
                            } else if (endTag.equals("styleUrl", ignoreCase = true)) {
                                currentStyleUrl = tagContent.toString().trim()
                            } else if (endTag.equals("coordinates", ignoreCase = true)) {
                                // Only the first coordinates element since the geometry started is
                                // kept, so for a Polygon with several rings the first ring in
                                // document order is the one used.
                                if (currentCoords.isEmpty()) {
                                    currentCoords = tagContent.toString().trim()
                                }
                            } else if (endTag.equals("Point", ignoreCase = true) ||
                                       endTag.equals("LineString", ignoreCase = true) ||
                                       endTag.equals("Polygon", ignoreCase = true)) {
                                // Capture current geometry for MultiGeometry
                                if (currentGeometryType.isNotEmpty() && currentCoords.isNotEmpty()) {
                                    // Geometries without coordinates are dropped here and produce
                                    // no feature.
                                    multiGeoms.add(Pair(currentGeometryType, currentCoords))
                                }
                                currentCoords = ""
                                currentGeometryType = ""
                            } else if (endTag.equals("Placemark", ignoreCase = true)) {
                                // End of placemark
                                for ((gType, gCoords) in multiGeoms) {
                                    // Builds one feature per collected geometry, each carrying the
                                    // same name, description and styleUrl properties.
                                    val feature = Arguments.createMap()
                                    feature.putString("type", "Feature")
                                    
                                    val props = Arguments.createMap()
                                    props.putString("name", currentName)
                                    props.putString("description", currentDesc)
                                    props.putString("styleUrl", currentStyleUrl)
                                    
                                    // Colour properties are added only when the styleUrl matches a
                                    // Style read earlier in the document; a Style defined after
                                    // its placemark is not applied.
                                    if (currentStyleUrl.isNotEmpty()) {
                                        // Polygons with a fill colour use it as fill and use the
                                        // line colour, or the fill colour when there is none, as
                                        // stroke.
                                        if (gType.equals("Polygon", ignoreCase = true) && styleMapFill.containsKey(currentStyleUrl)) {
                                            props.putString("fill", styleMapFill[currentStyleUrl])
                                            props.putString("stroke", styleMapStroke[currentStyleUrl] ?: styleMapFill[currentStyleUrl])
                                        } else if (styleMapStroke.containsKey(currentStyleUrl)) {
                                            // Other geometries, or polygons with only a line
                                            // colour, use the line colour for both stroke and
                                            // fill.
                                            props.putString("stroke", styleMapStroke[currentStyleUrl])
                                            props.putString("fill", styleMapStroke[currentStyleUrl])
                                        }
                                    }
                                    feature.putMap("properties", props)
                                    
                                    val geometry = Arguments.createMap()
                                    // Point coordinates are split on commas only, keeping up to
                                    // three numbers; unparsable numbers become 0.0, and fewer than
                                    // two parts drops the point without counting it.
                                    if (gType.equals("Point", ignoreCase = true)) {
                                        geometry.putString("type", "Point")
                                        val coordsArray = Arguments.createArray()
                                        val parts = gCoords.split(",").map { it.trim() }
                                        // For "-74.1, 4.6, 2600" this yields [-74.1, 4.6, 2600.0].
                                        if (parts.size >= 2) {
                                            coordsArray.pushDouble(parts[0].toDoubleOrNull() ?: 0.0)
                                            coordsArray.pushDouble(parts[1].toDoubleOrNull() ?: 0.0)
                                            if (parts.size >= 3) {
                                                coordsArray.pushDouble(parts[2].toDoubleOrNull() ?: 0.0)
                                            }
                                            geometry.putArray("coordinates", coordsArray)
                                            feature.putMap("geometry", geometry)
                                            writableChunk.pushMap(feature)
                                            count++
                                        }
                                    } else if (gType.equals("LineString", ignoreCase = true) || gType.equals("Polygon", ignoreCase = true)) {
                                        // The geometry type string is the tag name as written in
                                        // the file, so its case follows the source.
                                        geometry.putString("type", gType)
                                        val coordsArray = Arguments.createArray()
                                        // Points are separated by whitespace and split on commas,
                                        // keeping only longitude and latitude; tuples with fewer
                                        // than two parts are skipped.
                                        val rawPairs = gCoords.split(Regex("\\s+"))
                                        
                                        for (pair in rawPairs) {
                                            val coords = pair.split(",")
                                            // For "1,2,0 3,4,0" the line becomes [[1.0, 2.0],
                                            // [3.0, 4.0]].
                                            if (coords.size >= 2) {
                                                val ptArray = Arguments.createArray()
                                                ptArray.pushDouble(coords[0].toDoubleOrNull() ?: 0.0)
                                                ptArray.pushDouble(coords[1].toDoubleOrNull() ?: 0.0)
                                                coordsArray.pushArray(ptArray)
                                            }
                                        }
                                        
                                        // Polygon coordinates are wrapped in one more array,
                                        // giving a single outer ring in GeoJSON's ring-list form.
                                        if (gType.equals("Polygon", ignoreCase = true)) {
                                            val finalArray = Arguments.createArray()
                                            finalArray.pushArray(coordsArray)
                                            geometry.putArray("coordinates", finalArray)
                                        } else {
                                            geometry.putArray("coordinates", coordsArray)
                                        }
                                        feature.putMap("geometry", geometry)
                                        writableChunk.pushMap(feature)
                                        count++
                                    }
                                    
                                    // Sends a chunk once it holds 500 features and starts a fresh
                                    // array, since a sent WritableNativeArray is not reused.
                                    if (count >= 500) {
                                        sendEvent(eventName, writableChunk)
                                        writableChunk = WritableNativeArray()
                                        count = 0
                                    }
                                }
                                // Clearing here means geometries after the placemark's end cannot
                                // leak into the next one.
                                multiGeoms.clear()
                                inPlacemark = false
                            }
                        }
                    }
                }
                eventType = parser.next()
            }

            // A cancelled import sends neither the pending partial chunk nor the DONE marker, so
            // listeners see only the chunks sent before the stop.
            if (isCancelled) {
                promise.reject("CANCELLED", "Import stopped")
                return
            }

            // Sends the last partial chunk; nothing is sent when the total was an exact multiple
            // of 500.
            if (count > 0) {
                sendEvent(eventName, writableChunk)
            }

            // The DONE marker arrives as a one-element string array on the same event name, so
            // listeners must tell it apart from feature arrays.
            val doneMsg = Arguments.createArray()
            doneMsg.pushString("DONE")
            sendEvent(eventName, doneMsg)
            
            inputStream.close()
            promise.resolve("SUCCESS")
        } catch (e: Exception) {
            // Parse errors reject with ERROR; chunks already sent stay with the listener and no
            // DONE is sent.
            e.printStackTrace()
            promise.reject("ERROR", e.message)
        } finally {
            try {
                // For a KMZ this is the zip stream: closing it ends its inflater and closes the raw
                // stream it wraps.
                rawInputStream?.close()
            } catch (e: Exception) {
                // Close failures are ignored
            }
        }
    }

    /**
     * Emits on the device event emitter, which JavaScript listens to by event name; no listener
     * means the data is simply dropped by the emitter.
     */
    private fun sendEvent(eventName: String, params: WritableArray) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Returns the fallback for null, blank or unparsable input instead of throwing.
     */
    private fun parseSafeColor(hex: String?, fallback: Int): Int {
        if (hex.isNullOrBlank()) return fallback
        return try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of colour names, and throws
            // IllegalArgumentException for anything else.
            Color.parseColor(hex.trim())
        } catch (e: Exception) {
            fallback
        }
    }

    private fun resolvePlainFile(uriStr: String): File {
        var path = uriStr.trim()
        if (path.startsWith("file://")) {
            val uri = Uri.parse(path)
            path = uri.path ?: path.removePrefix("file://")
        }
        return File(path)
    }

    /**
     * Turns a KML colour into a #rrggbb string by reversing its colour byte order and dropping the
     * leading byte of an 8-digit value; input of any other length is returned trimmed as it is.
     */
    private fun convertKmlColorToHex(kmlColor: String): String {
        val clean = kmlColor.trim()
        // For "ff0000ff" the slices are "00", "00" and "ff", giving "#ff0000".
        if (clean.length == 8) {
            val aa = clean.substring(2, 4)
            val bb = clean.substring(4, 6)
            val cc = clean.substring(6, 8)
            return "#$cc$bb$aa"
        }
        // For the six-digit "0000ff" the three pairs are reversed to "#ff0000".
        if (clean.length == 6) return "#${clean.substring(4, 6)}${clean.substring(2, 4)}${clean.substring(0, 2)}"
        return clean
    }

    /**
     * Starts an import and returns at once; features arrive as events under eventName and the
     * promise settles when the parse ends.
     */
    @ReactMethod
    fun parseKmlToGeoJsonChunks(localUri: String, eventName: String, promise: Promise) {
        // Cleared before the thread starts, so a stop from an earlier import does not cancel this
        // one; with two imports running, stopImport cancels both.
        isCancelled = false
        Thread {
            streamKmlAsGeoJson(localUri, promise, eventName)
        }.start()
    }

    /**
     * Copies a photo into a DCIM subfolder on a worker thread and resolves with the saved item's
     * URI.
     */
    @ReactMethod
    fun savePhotoToDcim(localUri: String, subFolder: String, fileName: String, promise: Promise) {
        Thread {
            copyPhotoToDcim(subFolder, fileName, localUri, promise)
        }.start()
    }

    /**
     * Chooses the storage route by Android version: direct file writes and a media scan before API
     * 29, a pending MediaStore insert from 29 on.
     */
    private fun copyPhotoToDcim(subFolder: String, fileName: String, localUri: String, promise: Promise) {
        try {
            // Whitespace and then leading and trailing slashes are removed, so " /Site A/ "
            // becomes "Site A"; empty input falls back to the General folder.
            val cleanSubFolder = subFolder.trim().trim('/', '\\')
            val relativePath = if (cleanSubFolder.isNotEmpty()) "DCIM/GeoTools/$cleanSubFolder" else "DCIM/GeoTools/General"
            
            // The extension check ignores case, so "IMG.JPG" is kept as is while "IMG.png" becomes
            // "IMG.png.jpg".
            val finalFileName = if (fileName.lowercase(Locale.ROOT).endsWith(".jpg") || fileName.lowercase(Locale.ROOT).endsWith(".jpeg")) {
                fileName
            } else {
                "$fileName.jpg"
            }

            // Absolute paths become file URIs; any other string is parsed as a URI, and a relative
            // path then has no scheme.
            val sourceUri = if (localUri.startsWith("/")) {
                Uri.fromFile(File(localUri))
            } else {
                Uri.parse(localUri)
            }
            
            val contentResolver = reactContext.contentResolver

            // API 29 is Android 10, where scoped storage requires MediaStore inserts into shared
            // collections.
            if (Build.VERSION.SDK_INT < 29) {
                // Android < 10: Save directly to public DCIM using standard File API
                val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                // Builds the same folder layout as relativePath, but below the public DCIM
                // directory on disk.
                val subPath = if (cleanSubFolder.isNotEmpty()) "GeoTools/$cleanSubFolder" else "GeoTools/General"
                val targetDirFile = File(dcimDir, subPath)
                if (!targetDirFile.exists()) {
                    targetDirFile.mkdirs()
                }
                val targetFile = File(targetDirFile, finalFileName)
                
                // As below: a content URI goes through the ContentResolver, a file by its path.
                val inputStream = if (sourceUri.scheme != "file" && sourceUri.scheme != null) {
                    // Streams with a non-file scheme go through the ContentResolver; file URIs and
                    // scheme-less paths are read directly, and both routes throw instead of
                    // yielding null.
                    contentResolver.openInputStream(sourceUri) ?: throw Exception("Cannot open source stream: $localUri")
                } else {
                    FileInputStream(File(sourceUri.path!!))
                }

                // An existing file with the same name is overwritten.
                inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }

                // Scanning makes the new file visible to gallery apps; the callback is null, so
                // the promise resolves without waiting for the scan.
                MediaScannerConnection.scanFile(
                    reactContext,
                    arrayOf(targetFile.absolutePath),
                    arrayOf("image/jpeg"),
                    null
                )
                promise.resolve(Uri.fromFile(targetFile).toString())
            } else {
                // Android 10+: Insert the image through MediaStore
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    // IS_PENDING 1 hides the item from other apps until the copy finishes and the
                    // flag is cleared below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                // MediaStore may rename the item if the display name already exists in the folder.
                val externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val mediaStoreUri = contentResolver.insert(externalUri, contentValues)
                    ?: throw Exception("Could not create MediaStore entry in $relativePath")

                try {
                    // Source handling is the same as in the older-Android branch.
                    val inputStream = if (sourceUri.scheme != "file" && sourceUri.scheme != null) {
                        contentResolver.openInputStream(sourceUri) ?: throw Exception("Cannot open source stream: $localUri")
                    } else {
                        FileInputStream(File(sourceUri.path!!))
                    }

                    // Both streams are closed before the pending flag is cleared, so the item
                    // appears only with its full bytes.
                    inputStream.use { input ->
                        val outputStream = contentResolver.openOutputStream(mediaStoreUri)
                            ?: throw Exception("Cannot open MediaStore output stream")
                        outputStream.use { output ->
                            input.copyTo(output)
                        }
                    }

                    // Reuses the same ContentValues for the update, cleared so only IS_PENDING
                    // changes.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(mediaStoreUri, contentValues, null, null)

                    promise.resolve(mediaStoreUri.toString())
                } catch (e: Exception) {
                    // A failed copy removes the pending row so no empty placeholder is left, then
                    // the error is rethrown to the outer catch.
                    contentResolver.delete(mediaStoreUri, null, null)
                    throw e
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject("SAVE_DCIM_ERROR", e.message, e)
        }
    }

    /**
     * Copies bytes from any readable path or URI to any writable one and resolves with the byte
     * count.
     */
    @ReactMethod
    fun streamCopyUri(sourceUri: String, targetUri: String, promise: Promise) {
        Thread {
            try {
                // A 64 KiB buffer is reused for the whole copy.
                val buffer = ByteArray(64 * 1024)
                // A Long count so files over 2 GiB are counted correctly.
                var copiedBytes = 0L

                openAnyInputStream(sourceUri).use { input ->
                    openAnyOutputStream(targetUri).use { output ->
                        var read: Int = input.read(buffer)
                        // Zero-length reads are skipped without ending the loop; -1 ends it.
                        while (read >= 0) {
                            if (read > 0) {
                                output.write(buffer, 0, read)
                                copiedBytes += read
                            }
                            read = input.read(buffer)
                        }
                        // Flushing inside use makes buffered bytes reach the target before it is
                        // closed.
                        output.flush()
                    }
                }
                // Passed as a Double because React Native bridge numbers are doubles; counts above
                // 2^53 would lose precision.
                promise.resolve(copiedBytes.toDouble())
            } catch (e: Exception) {
                promise.reject("STREAM_COPY_ERROR", e.message, e)
            }
        }.start()
    }

}
