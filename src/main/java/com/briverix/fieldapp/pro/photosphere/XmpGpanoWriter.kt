package com.briverix.fieldapp.pro.photosphere

import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.floor

/**
 * XmpGpanoWriter
 *
 * Writes EXIF GPS tags and Google Photo Sphere (GPano) XMP metadata into a
 * JPEG panorama so that panorama viewers recognise it as a 360 image.
 */
object XmpGpanoWriter {

    /**
     * Sizes and offsets are in pixels and angles in degrees. GPS is written only when both
     * latitude and longitude are given.
     */
    data class GpanoMeta(
        val fullPanoWidth      : Int,
        val fullPanoHeight     : Int,
        val croppedWidth       : Int,
        val croppedHeight      : Int,
        val croppedLeft        : Int,
        val croppedTop         : Int,
        val poseHeadingDeg     : Float,
        val posePitchDeg       : Float = 0f,
        val poseRollDeg        : Float = 0f,
        val projectionType     : String = "equirectangular",
        val latitude           : Double? = null,
        val longitude          : Double? = null,
        val altitude           : Double? = null,
    )

    /**
     * Writes standard EXIF GPS metadata and Google Photos Sphere XMP metadata into [jpegFile].
     */
    @Throws(IOException::class)
    fun writeMetadata(jpegFile: File, meta: GpanoMeta) {
        // 1. Write standard EXIF GPS tags and make orientation EXIF explicit
        try {
            val exif = ExifInterface(jpegFile.absolutePath)
            // Always explicitly set orientation to 1 (Normal)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            exif.setAttribute(ExifInterface.TAG_MAKE, "Examplesoft")
            exif.setAttribute(ExifInterface.TAG_MODEL, "Examplesoft Mapper 360")
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, "Examplesoft Mapper")

            val lat = meta.latitude
            val lon = meta.longitude
            // If both coordinates are within 1e-6 of zero, this is treated as no fix and GPS tags
            // are not written.
            if (lat != null && lon != null && (Math.abs(lat) > 1e-6 || Math.abs(lon) > 1e-6)) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDms(Math.abs(lat)))
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0.0) "N" else "S")
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDms(Math.abs(lon)))
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0.0) "E" else "W")
            }
            val alt = meta.altitude
            // This check is false for NaN and for infinities, so those altitudes are skipped.
            if (alt != null && Math.abs(alt) <= Double.MAX_VALUE) {
                // The altitude is stored as centimetres, truncated. For example, -12.345 becomes
                // "1234/100" with ref "1", which means below sea level.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, (Math.abs(alt) * 100.0).toInt().toString() + "/100")
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, if (alt >= 0.0) "0" else "1")
            }

            exif.saveAttributes()
        } catch (e: Throwable) {
            // EXIF failures are ignored; the XMP segment is still written
        }

        // 2. Inject Google GPano metadata in an Adobe XMP APP1 segment after any leading APP0/APP1 segments
        val xmpXml = buildXmpXml(meta)
        // This runs after saveAttributes, so the XMP is inserted into the bytes EXIF already
        // rewrote.
        injectXmpApp1(jpegFile, xmpXml)
    }

    /**
     * Expects a non-negative value, since callers pass abs(). For example, 48.8584 becomes
     * "48/1,51/1,30240/1000", with seconds in thousandths.
     */
    private fun toExifDms(decimalDeg: Double): String {
        val deg = floor(decimalDeg).toInt()
        val minutes = (decimalDeg - deg) * 60.0
        val min = floor(minutes).toInt()
        return "$deg/1,${min}/1,${((minutes - min) * 60.0 * 1000.0).toInt()}/1000"
    }

    private fun buildXmpXml(meta: GpanoMeta): String {
        // Wraps the heading into [0, 360). For example, -90 becomes 270 and 450 becomes 90.
        val heading = ((meta.poseHeadingDeg % 360f) + 360f) % 360f
        return """
            <?xpacket begin="${"\uFEFF"}" id="W5M0MpCehiHzreSzNTczkc9d"?>
            <x:xmpmeta xmlns:x="adobe:ns:meta/" x:xmptk="Examplesoft Mapper">
              <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                <rdf:Description rdf:about=""
                  xmlns:GPano="http://ns.google.com/photos/1.0/panorama/"
                  GPano:UsePanoramaViewer="True"
                  GPano:ProjectionType="${meta.projectionType}"
                  GPano:FullPanoWidthPixels="${meta.fullPanoWidth}"
                  GPano:FullPanoHeightPixels="${meta.fullPanoHeight}"
                  GPano:CroppedAreaImageWidthPixels="${meta.croppedWidth}"
                  GPano:CroppedAreaImageHeightPixels="${meta.croppedHeight}"
                  GPano:CroppedAreaLeftPixels="${meta.croppedLeft}"
                  GPano:CroppedAreaTopPixels="${meta.croppedTop}"
                  GPano:PoseHeadingDegrees="${String.format(Locale.US, "%.2f", heading)}"
                  GPano:PosePitchDegrees="${String.format(Locale.US, "%.2f", meta.posePitchDeg)}"
                  GPano:PoseRollDegrees="${String.format(Locale.US, "%.2f", meta.poseRollDeg)}"
                  GPano:CaptureSoftware="Examplesoft Mapper"/>
              </rdf:RDF>
            </x:xmpmeta>
            <?xpacket end="w"?>
        """.trimIndent()
    }

    @Throws(IOException::class)
    private fun injectXmpApp1(jpegFile: File, xmpXml: String) {
        val original = jpegFile.readBytes()
        // If the file does not start with the JPEG SOI marker FF D8, it is left unchanged without
        // error.
        if (original.size < 4 || original[0] != 0xFF.toByte() || original[1] != 0xD8.toByte()) return

        val xmpNamespace = "http://ns.adobe.com/xap/1.0/"
        // An XMP APP1 payload starts with the namespace URI and a NUL terminator.
        val headerBytes = "$xmpNamespace\u0000".toByteArray(Charsets.UTF_8)
        val xmlBytes = xmpXml.toByteArray(Charsets.UTF_8)
        val payloadLen = headerBytes.size + xmlBytes.size
        // The length field counts its own 2 bytes but not the FF E1 marker.
        val segLen = payloadLen + 2

        // The length field is 16 bits, so oversized XMP is skipped silently.
        if (segLen > 65535) return

        // Skip leading APP0/APP1 segments so the XMP segment follows them
        var insertOffset = 2
        // Walks past APP0/APP1 segments only and stops at the first other marker, a length below
        // 2, or a segment running past the end.
        while (insertOffset + 4 <= original.size &&
               original[insertOffset]     == 0xFF.toByte() &&
               (original[insertOffset+1].toInt() and 0xFF) in 0xE0..0xE1) {
            // Segment lengths are big-endian.
            val size = ((original[insertOffset+2].toInt() and 0xFF) shl 8) or
                        (original[insertOffset+3].toInt() and 0xFF)
            if (size < 2) break
            val nextOffset = insertOffset + 2 + size
            if (nextOffset > original.size) break
            insertOffset = nextOffset
        }

        // Writes to a temporary file in the same directory, so the rename stays on one filesystem.
        val out = File(jpegFile.parentFile, jpegFile.name + ".xmp.tmp")
        out.outputStream().buffered().use { stream ->
            stream.write(original, 0, insertOffset)
            stream.write(0xFF); stream.write(0xE1)
            stream.write((segLen shr 8) and 0xFF)
            stream.write(segLen and 0xFF)
            stream.write(headerBytes)
            stream.write(xmlBytes)
            stream.write(original, insertOffset, original.size - insertOffset)
            stream.flush()
        }

        // The output must be larger than the input because a segment was added. Otherwise the
        // temporary file is discarded and the original kept. Where the rename fails, the new
        // bytes are copied under the photo's own name (copyTo throws if that fails too).
        if (out.exists() && out.length() > original.size) {
            jpegFile.delete()
            if (!out.renameTo(jpegFile)) {
                out.copyTo(jpegFile, overwrite = true)
                out.delete()
            }
        } else {
            out.delete()
        }
    }
}
