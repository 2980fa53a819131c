/*
 * Drives KmlModule through the test harness and checks what each call resolves, rejects or emits.
 * KML and KMZ imports are read back by flattening the chunked feature events, and large imports
 * are checked for chunk sizes and for cancellation. Backup zips are built from a JSON manifest and
 * extracted again, including entries with hostile names. Photos are saved to the gallery through
 * MediaStore and, with SDK_INT forced to 28, by copying into the DCIM folder. Stream copies are
 * checked by content and form PDFs by page count through PDFBox; several calls reuse the same file
 * names and overwrite them.
 */
package com.briverix.fieldapp.pro

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import org.apache.pdfbox.Loader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class KmlModuleTest : AppTest() {
    /**
     * Read again on every access, so it always follows the app of the current player.
     */
    private val dir get() = player.app.filesDir

    /**
     * Each event payload is a JSONArray chunk; the chunks are flattened in order, so their
     * boundaries disappear and the DONE marker ends the list.
     */
    private fun features(lines: List<String>, event: String) =
        events(lines, event).flatMap { (it as JSONArray).let { a -> (0 until a.length()).map { i -> a.get(i) } } }

    @Test
    fun kmlAndKmzBecomeGeoJsonWithTheirStyles() {
        // The second argument names the event the chunks come under; the same content later comes
        // back under "kmz".
        val lines = run("call KmlModule.parseKmlToGeoJsonChunks [\"file://$root/examples/sample.kml\", \"kml\"]")
        assertTrue(lines.contains("resolve KmlModule.parseKmlToGeoJsonChunks \"SUCCESS\""))
        val all = features(lines, "kml")
        assertEquals("DONE", all.last())
        val f = all.dropLast(1).map { it as JSONObject }
        // The five placemarks come out in document order, each with its geometry type.
        assertEquals(listOf("Point", "LineString", "Polygon", "Point", "LineString"), f.map { it.getJSONObject("geometry").getString("type") })
        // A point keeps its altitude as a third coordinate, while the line's positions below have
        // only two.
        assertEquals("[-74.05,4.65,2600]", f[0].getJSONObject("geometry").getJSONArray("coordinates").toString())
        assertEquals("[[-74.1,4.6],[-74.05,4.65],[-74,4.7]]", f[1].getJSONObject("geometry").getJSONArray("coordinates").toString())
        // The polygon's outer ring holds four positions.
        assertEquals(4, f[2].getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).length())
        // LineStyle ffff0000 is blue; the polygon takes PolyStyle 7f00ff00 (green) and LineStyle ff0000ff (red).
        assertEquals("#0000ff", f[1].getJSONObject("properties").getString("stroke"))
        assertEquals("#00ff00", f[2].getJSONObject("properties").getString("fill"))
        assertEquals("#ff0000", f[2].getJSONObject("properties").getString("stroke"))
        assertEquals("#ff0000", f[3].getJSONObject("properties").getString("fill"))

        // The KMZ puts a non-KML entry before doc.kml, so the module has to find the KML among the
        // entries rather than take the first one.
        val kmz = File(dir, "sample.kmz")
        ZipOutputStream(kmz.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("files/icon.png")); z.write(1)
            z.putNextEntry(ZipEntry("doc.kml")); z.write(File("examples/sample.kml").readBytes())
        }
        // With DONE dropped, the KMZ's features must equal the plain KML's as text, styles
        // included.
        assertEquals(f.toString(), features(run("call KmlModule.parseKmlToGeoJsonChunks [\"${Uri.fromFile(kmz)}\", \"kmz\"]"), "kmz").dropLast(1).toString())
        val empty = File(dir, "empty.kmz")
        ZipOutputStream(empty.outputStream()).use { z -> z.putNextEntry(ZipEntry("a.txt")); z.write(1) }
        // A zip whose only entry is a.txt holds no KML and is rejected with this message.
        assertEquals("ERROR No KML file found in KMZ", reject("KmlModule.parseKmlToGeoJsonChunks [\"${Uri.fromFile(empty)}\", \"x\"]"))
    }

    @Test
    fun largeImportsComeInChunksOf500AndStopImportCancels() {
        val many = File(dir, "many.kml")
        // 1201 placemarks, one for each longitude from 1 to 1201.
        many.writeText("<kml><Document>" + (1..1201).joinToString("") {
            "<Placemark><name>p$it</name><Point><coordinates>$it,1</coordinates></Point></Placemark>"
        } + "</Document></kml>")
        val lines = run("call KmlModule.parseKmlToGeoJsonChunks [\"${Uri.fromFile(many)}\", \"big\"]")
        // The 1201 features split as 500 + 500 + 201, then a last chunk that holds only DONE.
        assertEquals(listOf(500, 500, 201, 1), events(lines, "big").map { (it as JSONArray).length() })

        val huge = File(dir, "huge.kml")
        // 60000 placemarks keep the parse running long enough for stopImport to arrive during it.
        huge.writeText("<kml><Document>" + "<Placemark><Point><coordinates>1,1</coordinates></Point></Placemark>".repeat(60000) + "</Document></kml>")
        // With call&, stopImport runs while the parse is still going; the wait leaves time for the
        // rejection to come back.
        val stopped = run("call& KmlModule.parseKmlToGeoJsonChunks [\"${Uri.fromFile(huge)}\", \"huge\"]", "call KmlModule.stopImport", "wait 3000")
        assertTrue(stopped.toString(), stopped.contains("reject KmlModule.parseKmlToGeoJsonChunks CANCELLED Import stopped"))
        // A cancelled import never sends the DONE marker.
        assertTrue(events(stopped, "huge").none { it.toString().contains("DONE") })
    }

    @Test
    fun backupZipRoundTripSkipsBadItemsAndEntriesOutsideTheFolder() {
        File(dir, "a.txt").writeText("alpha")
        File(dir, "b.bin").writeBytes(ByteArray(5000) { (it % 7).toByte() })
        // Only two entries must survive. The first path loses its trailing slash, and the later
        // duplicate notes/a.txt is skipped, so the first source keeps "alpha". The missing source
        // and the empty path are left out; sources come both as plain paths and as file URIs.
        val manifest = JSONArray()
            .put(JSONObject().put("zipPath", "notes/a.txt/").put("sourceUri", "${dir}/a.txt"))
            .put(JSONObject().put("zipPath", "media/b.bin").put("sourceUri", "file://${dir}/b.bin").put("storeOnly", true))
            .put(JSONObject().put("zipPath", "notes/a.txt").put("sourceUri", "${dir}/b.bin"))
            .put(JSONObject().put("zipPath", "media/c.jpg").put("sourceUri", "${dir}/missing.jpg"))
            .put(JSONObject().put("zipPath", "").put("sourceUri", "${dir}/a.txt"))
        File(dir, "manifest.json").writeText(manifest.toString())
        val uri = resolve("KmlModule.createNativeBackupZip ${json("$dir/manifest.json", "$dir/out/backup.zip")}") as String
        // The call resolves with the output as a file URI, and the out folder is made for it.
        assertEquals("file://$dir/out/backup.zip", uri)
        ZipFile(File(dir, "out/backup.zip")).use { z ->
            assertEquals(listOf("notes/a.txt", "media/b.bin"), z.entries().toList().map { it.name })
            assertEquals("alpha", String(z.getInputStream(z.getEntry("notes/a.txt")).readBytes()))
        }
        assertTrue(reject("KmlModule.createNativeBackupZip ${json("$dir/none.json", "$dir/x.zip")}").startsWith("ZIP_MANIFEST_MISSING"))
        // A source that fails after its entry was started would leave a truncated entry: the backup fails.
        val broken = Uri.parse("content://files/broken.bin")
        // This stream gives 100 bytes and then throws, so the failure comes after the b.bin entry
        // has begun.
        shadowOf(player.app.contentResolver).registerInputStream(broken, object : InputStream() {
            var left = 100
            override fun read(): Int = if (left-- > 0) 1 else throw IOException("read error")
        })
        File(dir, "broken.json").writeText(JSONArray().put(JSONObject().put("zipPath", "b.bin").put("sourceUri", broken.toString())).toString())
        assertTrue(reject("KmlModule.createNativeBackupZip ${json("$dir/broken.json", "$dir/broken.zip")}").startsWith("NATIVE_ZIP_CREATE_ERROR"))

        // Three hostile names: one climbs out of the target folder, one is a bare folder entry and
        // one uses a backslash as separator.
        val evil = File(dir, "evil.zip")
        ZipOutputStream(evil.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("../outside.txt")); z.write(1)
            z.putNextEntry(ZipEntry("dir/")); z.putNextEntry(ZipEntry("dir\\inner.txt")); z.write(2)
        }
        val extracted = resolve("KmlModule.extractNativeBackupZip ${json(Uri.fromFile(evil).toString(), "$dir/evil")}") as JSONArray
        // The backslash becomes a slash, the folder entry is not listed and the climbing entry is
        // skipped.
        assertEquals(listOf("dir/inner.txt"), (0 until extracted.length()).map { extracted.getString(it) })
        // Extracted into dir/evil, "../outside.txt" would have landed at dir/outside.txt.
        assertTrue(!File(dir, "outside.txt").exists())

        // Extracting the backup made above lists its entries in zip order.
        val restored = resolve("KmlModule.extractNativeBackupZip ${json(uri, "$dir/restored")}") as JSONArray
        assertEquals(listOf("notes/a.txt", "media/b.bin"), (0 until restored.length()).map { restored.getString(it) })
        // The store-only entry comes back byte for byte.
        assertArrayEquals(File(dir, "b.bin").readBytes(), File(dir, "restored/media/b.bin").readBytes())
    }

    @Test
    fun photoGoesToTheGalleryUnderDcimAndStreamsCopy() {
        // The folder "/Obra 7/" loses its slashes and lands under DCIM/GeoTools, and the name
        // "frente" gets ".jpg" added.
        val uri = Uri.parse(resolve("KmlModule.savePhotoToDcim ${json("$root/examples/sphere/frame0.jpg", "/Obra 7/", "frente")}") as String)
        player.app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("frente.jpg", it.getString(0))
            // trimEnd accepts the relative path with or without a trailing slash.
            assertEquals("DCIM/GeoTools/Obra 7", it.getString(1).trimEnd('/'))
        }
        assertArrayEquals(File("examples/sphere/frame0.jpg").readBytes(), player.app.contentResolver.openInputStream(uri)!!.readBytes())
        // Below Android 10 the photo is copied into the public DCIM folder; a content URI is read
        // through the ContentResolver there too.
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 28 selects the file-copy path; the finally restores the real value so
        // later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val old = try {
            // An empty folder falls back to General, and a name that already ends in .jpg is kept
            // as is; the source is the content URI from the first save.
            Uri.parse(resolve("KmlModule.savePhotoToDcim ${json(uri.toString(), "", "copia.jpg")}") as String)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertTrue(old.path!!.endsWith("/DCIM/GeoTools/General/copia.jpg"))
        assertArrayEquals(File("examples/sphere/frame0.jpg").readBytes(), File(old.path!!).readBytes())

        // The copy resolves with its length, 1342 for sample.kml, read back as a Double; the
        // missing copy folder is made for it.
        assertEquals(1342.0, resolve("KmlModule.streamCopyUri ${json("$root/examples/sample.kml", "$dir/copy/s.kml")}"))
        assertEquals(File("examples/sample.kml").readText(), File(dir, "copy/s.kml").readText())
        // A source that does not exist is rejected with STREAM_COPY_ERROR.
        assertTrue(reject("KmlModule.streamCopyUri ${json("$dir/none", "$dir/copy/n")}").startsWith("STREAM_COPY_ERROR"))
    }

    /**
     * Writes the spec, generates the PDF and returns its page count; every call overwrites
     * spec.json and form.pdf.
     */
    private fun formPdf(spec: JSONObject): Int {
        File(dir, "spec.json").writeText(spec.toString())
        resolve("KmlModule.generateFormPdfDocument ${json("$dir/spec.json", "$dir/form.pdf")}")
        return Loader.loadPDF(File(dir, "form.pdf")).use { it.numberOfPages }
    }

    @Test
    fun formPdfAddsPagesAsContentOverflowsAndPerSheet() {
        val photo = File(dir, "photo.jpg")
        // A small real JPEG, so the heatmap and the sheet photo can be decoded and drawn.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Builds one sheet with one section that holds one row.
        val sheet = { code: String ->
            JSONObject().put("code", code).put("sections", JSONArray().put(JSONObject().put("title", "S")
                .put("rows", JSONArray().put(JSONObject().put("label", "L").put("value", "V")))))
        }
        val spec = JSONObject().put("title", "Report")
            .put("metaRows", JSONArray().put(JSONObject().put("label", "A").put("value", "B")))
            .put("heatmap", JSONObject().put("imagePath", photo.path).put("legend", JSONArray().put(JSONObject().put("label", "x"))))
            .put("stats", JSONArray().put(JSONObject().put("question", "Q").put("bars", JSONArray().put(JSONObject().put("label", "b").put("pct", 50)))))
            .put("sheets", JSONArray().put(sheet("F1")).put(sheet("F2").put("photoPaths", JSONArray().put(photo.path))))
        // The title, meta row, heatmap, stats and both sheets fit on one page.
        assertEquals(1, formPdf(spec))
        // put changes spec itself and returns it; with pageBreakEachSheet the second sheet starts
        // a new page.
        assertEquals(2, formPdf(spec.put("pageBreakEachSheet", true)))
        val rows = JSONArray()
        repeat(80) { rows.put(JSONObject().put("label", "Row $it").put("value", "Value $it")) }
        // 80 meta rows on their own overflow onto three pages.
        assertEquals(3, formPdf(JSONObject().put("metaRows", rows)))
        assertTrue(reject("KmlModule.generateFormPdfDocument ${json("$dir/none.json", "$dir/n.pdf")}").startsWith("PDF_SPEC_MISSING"))
    }
}
