// Stand-in for Android's PDF engine (android.graphics.pdf.PdfDocument and PdfRenderer), whose
// native part is absent under Robolectric: Robolectric shadows that hand the PDF work on to Apache
// PDFBox. Only the members that KmlModule and GeoPdfRenderer call. Registered in
// start/resources/robolectric.properties for the tests and the start command.
package pdfengine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.OutputStream

/** Pages are drawn for real on bitmaps at this many pixels a point, and written as images. */
private const val PIXELS_PER_POINT = 2

private fun Bitmap.toImage(): BufferedImage {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { it.setRGB(0, 0, width, height, pixels, 0, width) }
}

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.PageInfo, Bitmap>? = null
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(
            pageInfo.pageWidth * PIXELS_PER_POINT, pageInfo.pageHeight * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(PIXELS_PER_POINT.toFloat(), PIXELS_PER_POINT.toFloat())
        current = pageInfo to bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        // The page argument is not checked against the current page, as Android's PdfDocument
        // does; whatever is passed, the open page is the one finished.
        finished.add(current ?: throw IllegalStateException("invalid page"))
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        // Each page is written as a lossless image of its bitmap, stretched to fill the page, so
        // text and paths do not stay vectors as they do in Android's PdfDocument.
        PDDocument().use { doc ->
            for ((info, bitmap) in finished) {
                val size = PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())
                val page = PDPage(size)
                doc.addPage(page)
                val image = LosslessFactory.createFromImage(doc, bitmap.toImage())
                PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, size.width, size.height) }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {
        closed = true
        finished.clear()
        current = null
    }
}

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    internal var document: PDDocument? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        document = Loader.loadPDF(stream.readBytes())
    }

    /**
     * Android's PdfRenderer rejects an index out of range and refuses a new page while another is
     * open; this shadow checks neither.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() {
        document?.close()
        document = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document!!
        this.index = index
    }

    private val box get() = document.getPage(index).cropBox

    @Implementation
    fun getWidth(): Int = box.width.toInt()

    @Implementation
    fun getHeight(): Int = box.height.toInt()

    /** Draws the page, in points from its top left, through transform over the bitmap's pixels. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix, renderMode: Int) {
        // destClip and renderMode are ignored here, while Android's renderer limits drawing to
        // destClip and checks the mode.
        val w = destination.width
        val h = destination.height
        val m = FloatArray(9)
        transform.getValues(m)
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.background = Color(0, 0, 0, 0)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.transform(AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]))
        PDFRenderer(document).renderPageToGraphics(index, g, 1f)
        g.dispose()
        val result = destination.toImage()
        result.createGraphics().apply {
            composite = AlphaComposite.SrcOver
            drawImage(layer, 0, 0, null)
            dispose()
        }
        val pixels = IntArray(w * h)
        result.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Does nothing, whereas closing a page in Android's renderer lets the next openPage go ahead.
     */
    @Implementation
    fun close() {}
}
