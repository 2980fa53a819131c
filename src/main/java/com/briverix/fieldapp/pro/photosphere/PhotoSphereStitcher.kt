/*
 * Stitches a list of captured photos with known device rotations into one equirectangular JPEG and
 * tags it with GPano XMP metadata. stitch drives everything in order: it builds an AlignedFrame
 * per photo, decodes each photo once for feature extraction and a small thumbnail, hands features
 * and poses to PhotoSphereBundleAdjuster, refines weak frames with a thumbnail gradient search
 * when tie points are sparse, picks the output extent from the mode, chooses a source frame for
 * every cell of a coarse seam grid and solves per-frame colour gains, then renders the output in
 * horizontal tiles by re-decoding frames and blending a low-frequency and a detail band across
 * seams. AlignedFrame is the mutable state shared by these phases: pose, lens terms, pitch bounds
 * and gains written by one phase are read by later ones, and thumbnails must exist until the seam
 * grid is built and are dropped right after. Uncovered rows at the top and bottom are synthesised
 * before encoding.
 */
package com.briverix.fieldapp.pro.photosphere

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.briverix.fieldapp.pro.photosphere.PhotoSphereBundleAdjuster.FrameFeatures
import com.briverix.fieldapp.pro.photosphere.PhotoSphereBundleAdjuster.PoseBasis
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Has no fields of its own; every call works only on its arguments, its locals and the
 * AlignedFrame objects created inside stitch.
 */
object PhotoSphereStitcher {

    /**
     * Per-frame working state. index is the position in the frames list and doubles as the seam
     * label and as the row into per-frame arrays. invTanHalfH and invTanHalfV turn a tangent-plane
     * offset into a normalised image coordinate that is ±1 at the frame edges; for a 60°
     * horizontal field tan(30°) ≈ 0.577, so invTanHalfH ≈ 1.73. minPitch and maxPitch bound the
     * world pitch the frame can see and let projections skip rows. Gains start at 1 and radialK1
     * at 0 until stitch and solveSeamExposureGains overwrite them.
     */
    private class AlignedFrame(
        val index: Int,
        val frame: CapturedFrame,
        val pose: PoseBasis,
        var invTanHalfH: Float,
        var invTanHalfV: Float,
        var radialK1: Float = 0f,
        var gainR: Float = 1f,
        var gainG: Float = 1f,
        var gainB: Float = 1f,
        var minPitch: Float = -1.5708f,
        var maxPitch: Float = 1.5708f,
        var thumbPix: IntArray? = null,
        var thumbLuma: FloatArray? = null,
        var thumbGrad: FloatArray? = null,
        var thumbW: Int = 0,
        var thumbH: Int = 0,
    )

    /**
     * Mutates p in place: first turns all three basis vectors about world Z by dYaw, then turns
     * forward and up about the new right vector by dPitch, so the second step leaves right
     * unchanged. A positive dPitch moves forward toward the previous up vector, so the frame looks
     * higher; with dPitch = 0 only the yaw step has any effect.
     */
    private fun applyYawPitchToPose(p: PoseBasis, dYaw: Float, dPitch: Float) {
        val cy = cos(dYaw); val sy = sin(dYaw)
        val (rxY, ryY, rzY) = rotateAroundZ(cy, sy, p.rx, p.ry, p.rz)
        val (uxY, uyY, uzY) = rotateAroundZ(cy, sy, p.ux, p.uy, p.uz)
        val (fxY, fyY, fzY) = rotateAroundZ(cy, sy, p.fx, p.fy, p.fz)
        
        /**
         * This is a plane rotation of the (f, u) pair, so f and u stay orthonormal and
         * perpendicular to r if they were before.
         */
        val cp = cos(dPitch); val sp = sin(dPitch)
        // Rotate around R axis
        p.rx = rxY; p.ry = ryY; p.rz = rzY
        p.fx = fxY * cp + uxY * sp
        p.fy = fyY * cp + uyY * sp
        p.fz = fzY * cp + uzY * sp
        p.ux = uxY * cp - fxY * sp
        p.uy = uyY * cp - fyY * sp
        p.uz = uzY * cp - fzY * sp
    }

    /**
     * With c = cos d and s = sin d this maps a vector at azimuth a, written (sin a, cos a, z), to
     * (sin(a + d), cos(a + d), z), so it adds d to the azimuth in the same sin/cos convention the
     * projection tables use; z is left alone.
     */
    private fun rotateAroundZ(c: Float, s: Float, x: Float, y: Float, z: Float): Triple<Float, Float, Float> {
        return Triple(x * c + y * s, -x * s + y * c, z)
    }

    /**
     * Mean colour, per channel as floats, of the pixels whose alpha byte is non-zero; with no such
     * pixel it returns a fixed triple instead of dividing by zero. Callers here pass rows from
     * blurRowCircular, whose pixels are all opaque, so the alpha test keeps every pixel of those
     * rows.
     */
    private fun averageRgb(pixels: IntArray): Triple<Float, Float, Float> {
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        for (c in pixels) {
            if ((c ushr 24) <= 0) continue
            r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
        }
        if (n == 0L) return Triple(12f, 18f, 24f)
        val nf = n.toFloat()
        return Triple(r / nf, g / nf, b / nf)
    }

    /**
     * Box blur of a float mask with a (2·radius+1) window: the horizontal pass writes tmp,
     * wrapping columns when wrapX is set and clamping them otherwise, and the vertical pass always
     * clamps rows and writes dst. src is read only in the first pass and dst only written in the
     * second, so dst may be the same array as src, which buildFrameSeamWeights relies on. With
     * radius 1 each pass averages 3 samples, a 3×3 mean overall.
     */
    private fun blurMaskSeparable(src: FloatArray, tmp: FloatArray, dst: FloatArray, w: Int, h: Int, radius: Int, wrapX: Boolean) {
        val inv = 1f / (radius * 2 + 1).toFloat()
        for (row in 0 until h) {
            val base = row * w
            for (x in 0 until w) {
                var sum = 0f
                for (dx in -radius..radius) {
                    val sx = x + dx; val ix = if (wrapX) ((sx % w) + w) % w else sx.coerceIn(0, w - 1)
                    sum += src[base + ix]
                }
                tmp[base + x] = sum * inv
            }
        }
        for (col in 0 until w) {
            for (row in 0 until h) {
                var sum = 0f
                for (dy in -radius..radius) sum += tmp[(row + dy).coerceIn(0, h - 1) * w + col]
                dst[row * w + col] = sum * inv
            }
        }
    }

    /**
     * Builds two soft masks for one frame: outHP is its 0/1 label mask after one 3×3 box blur, and
     * outLP is that result blurred twice more, so outLP spreads over a wider band across seams
     * than outHP. An isolated cell labelled frameIdx becomes 1/9 at its centre in outHP. The
     * render loop weights blurred colour by outLP and detail by outHP, so fine detail switches
     * frames over a narrower band than broad colour. tmp is scratch and is overwritten.
     */
    private fun buildFrameSeamWeights(seamLabels: ShortArray, frameIdx: Int, seamW: Int, seamH: Int, wrapX: Boolean, outLP: FloatArray, outHP: FloatArray, tmp: FloatArray) {
        val idx = frameIdx.toShort(); val n = seamW * seamH
        for (i in 0 until n) outHP[i] = if (seamLabels[i] == idx) 1f else 0f
        blurMaskSeparable(outHP, tmp, outHP, seamW, seamH, 1, wrapX)
        blurMaskSeparable(outHP, tmp, outLP, seamW, seamH, 1, wrapX)
        blurMaskSeparable(outLP, tmp, outLP, seamW, seamH, 1, wrapX)
    }

    /**
     * Returns, per frame f at 2f and 2f+1, the first and last output row covered by any seam cell
     * labelled f, widened by four seam rows each side and clamped to the image. Example with panoH
     * 2048 and seamH 256: scaleY = 8, bleedRows = 32, and a cell in seam row 10 covers rows
     * 80..88, giving bounds 48..120. Frames owning no cell keep panoH and -1, which the caller
     * reads as start > end, nothing to draw. Labels outside 0 until frameCount are ignored.
     */
    private fun computeFrameSeamRowBounds(labels: ShortArray, frameCount: Int, seamW: Int, seamH: Int, panoH: Int): IntArray {
        val bounds = IntArray(frameCount * 2)
        for (f in 0 until frameCount) {
            bounds[f * 2] = panoH; bounds[f * 2 + 1] = -1
        }
        val scaleY = panoH.toFloat() / seamH.toFloat()
        val bleedRows = (4f * scaleY).roundToInt()
        for (y in 0 until seamH) {
            val base = y * seamW
            val y0 = (y * scaleY).toInt()
            val y1 = ((y + 1) * scaleY).toInt()
            for (x in 0 until seamW) {
                val lab = labels[base + x].toInt()
                if (lab !in 0 until frameCount) continue
                val f = lab * 2
                // Bounds only ever widen; the first cell of a frame replaces both sentinels.
                if ((y0 - bleedRows) < bounds[f]) bounds[f] = max(0, y0 - bleedRows)
                if ((y1 + bleedRows) > bounds[f + 1]) bounds[f + 1] = min(panoH - 1, y1 + bleedRows)
            }
        }
        return bounds
    }

    /**
     * Sobel gradient magnitude as (|gx| + |gy|) / 4 on the 0..255 luma scale. Only interior pixels
     * are computed; the one-pixel border stays 0, and an image narrower or shorter than 3 gives
     * all zeros.
     */
    private fun computeGradientMag(luma: FloatArray, w: Int, h: Int): FloatArray {
        val out = FloatArray(w * h)
        for (y in 1 until h - 1) {
            val row = y * w; val prev = (y - 1) * w; val next = (y + 1) * w
            for (x in 1 until w - 1) {
                val gx = (luma[prev + x + 1] + 2f * luma[row + x + 1] + luma[next + x + 1]) - (luma[prev + x - 1] + 2f * luma[row + x - 1] + luma[next + x - 1])
                val gy = (luma[next + x - 1] + 2f * luma[next + x] + luma[next + x + 1]) - (luma[prev + x - 1] + 2f * luma[prev + x] + luma[prev + x + 1])
                out[row + x] = (abs(gx) + abs(gy)) * 0.25f
            }
        }
        return out
    }

    /**
     * Picks a frame label for every seam cell in four steps: ICM on a quarter-size grid (at least
     * 64×32) starting from each cell's nearest-to-centre candidate; upsampling those labels to the
     * full grid where the coarse label is still one of the full cell's candidates, falling back to
     * the nearest candidate otherwise; a shorter ICM refinement; and one pass that gives isolated
     * cells their left neighbour's label. It then writes exposure gains into aligned as a side
     * effect and returns the labels, where -1 marks cells no frame covers.
     */
    private fun computeMultiScaleOptimalSeamsAndGains(aligned: List<AlignedFrame>, seamW: Int, seamH: Int, centerHeadingRad: Float, outHFovDeg: Float, outVFovDeg: Float, wrapX: Boolean): ShortArray {
        val coarseW = max(64, seamW / 4); val coarseH = max(32, seamH / 4)
        val coarseCands = projectTopCandidates(aligned, coarseW, coarseH, centerHeadingRad, outHFovDeg, outVFovDeg)
        val n = coarseW * coarseH
        // Slot 0 of each cell holds the candidate with the smallest squared normalised distance
        // from its frame centre, or -1 when no frame reaches the cell.
        val coarseLabels = ShortArray(n)  { coarseCands.candId[it * 3] }
        optimizeSeamLabelsIcm(coarseLabels, coarseCands, coarseW, coarseH, wrapX, iterations = 28)
        val fullCands = projectTopCandidates(aligned, seamW, seamH, centerHeadingRad, outHFovDeg, outVFovDeg)
        val labels = ShortArray(seamW * seamH)
        for (y in 0 until seamH) {
            for (x in 0 until seamW) {
                // Integer mapping to the coarse cell below; with seamW 512 and coarseW 128, full
                // columns 4..7 read coarse column 1.
                val idx = y * seamW + x; val cx = (x * coarseW / seamW).coerceIn(0, coarseW - 1)
                val cy = (y * coarseH / seamH).coerceIn(0, coarseH - 1); val cLab = coarseLabels[cy * coarseW + cx]
                val base2 = idx * 3
                labels[idx] = if (cLab < 0 || (fullCands.candId[base2] != cLab && fullCands.candId[base2 + 1] != cLab && fullCands.candId[base2 + 2] != cLab)) fullCands.candId[base2] else cLab
            }
        }
        optimizeSeamLabelsIcm(labels, fullCands, seamW, seamH, wrapX, iterations = 16)
        // The cleanup reads only labels and writes only copy, so a cell changed in this pass does
        // not sway its neighbours' decisions in the same pass. The first and last rows are not
        // visited because idx ± seamW would leave the grid.
        val copy = labels.copyOf()
        for (y in 1 until seamH - 1) {
            val row = y * seamW
            for (x in 0 until seamW) {
                val idx = row + x; val curr = labels[idx]
                if (curr < 0) continue
                val xl = if (x > 0) x - 1 else if (wrapX) seamW - 1 else x
                val xr = if (x + 1 < seamW) x + 1 else if (wrapX) 0 else x
                val l = labels[xl + row]; val r = labels[xr + row]; val u = labels[idx - seamW]; val d = labels[idx + seamW]
                // Only a cell with no 4-neighbour sharing its label is changed, and only when the
                // left neighbour's label is set and is one of this cell's three candidates, so the
                // new label has a sample here.
                if (l == curr || r == curr || u == curr || d == curr || l < 0) continue
                val s = idx * 3
                if ((fullCands.candId[s] != l && fullCands.candId[s + 1] != l && fullCands.candId[s + 2] != l)) continue
                copy[idx] = l
            }
        }
        copy.copyInto(labels)
        // maxK = 3 must match the per-cell stride of the candidate arrays built by
        // projectTopCandidates.
        solveSeamExposureGains(aligned, labels, fullCands.candId, fullCands.candCol, seamW, seamH, maxK = 3, wrapX)
        return labels
    }

    /**
     * Marks seam cells near a label change: a cell is an edge when any 4-neighbour has a different
     * label (out-of-grid neighbours compare with the cell itself, or wrap horizontally when wrapX
     * is set), and every edge cell then marks the (2·bandRadiusSeam+1) square around it. Cells
     * labelled -1 are never edges themselves, but their labelled neighbours are, since -1 differs
     * from their label. With bandRadiusSeam 3 each edge cell marks a 7×7 block.
     */
    private fun computeSeamRibbonMask(labels: ShortArray, w: Int, h: Int, bandRadiusSeam: Int, wrapX: Boolean): BooleanArray {
        val n = w * h; val edge = BooleanArray(n)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val idx = row + x; val curr = labels[idx]; if (curr < 0) continue
                val xl = if (x > 0) x - 1 else if (wrapX) w - 1 else x; val xr = if (x + 1 < w) x + 1 else if (wrapX) 0 else x
                val yu = if (y > 0) y - 1 else y; val yd = if (y + 1 < h) y + 1 else y
                if (labels[xl + row] != curr || labels[xr + row] != curr || labels[yu * w + x] != curr || labels[yd * w + x] != curr) edge[idx] = true
            }
        }
        val out = BooleanArray(n)
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (!edge[y * w + x]) continue
                for (dy in -bandRadiusSeam..bandRadiusSeam) {
                    val yy = (y + dy).coerceIn(0, h - 1); val orow = yy * w
                    for (dx in -bandRadiusSeam..bandRadiusSeam) {
                        val xx = x + dx; val fx = if (wrapX) ((xx % w) + w) % w else xx.coerceIn(0, w - 1)
                        out[orow + fx] = true
                    }
                }
            }
        }
        return out
    }

    /**
     * Scores a trial yaw/pitch offset for one frame against the shared reference built by
     * splatThumbToRef. It applies the offset to p, samples every second reference cell in both
     * directions where accumulated weight exceeds 0.05, projects that direction into the frame,
     * and compares thumbnail luma and gradient with the reference's weight-normalised values,
     * weighting gradient 0.65 against 0.35 for luma. It returns the mean error, or +∞ when
     * thumbnails are missing or fewer than 20 samples land. radialK1 is not used here.
     */
    private fun evalSobelFallback(af: AlignedFrame, dYaw: Float, dPitch: Float, refLuma: FloatArray, refGrad: FloatArray, refW: FloatArray, gridW: Int, gridH: Int, sinAzG: FloatArray, cosAzG: FloatArray, sinPG: FloatArray, cosPG: FloatArray): Float {
        val thLuma = af.thumbLuma ?: return Float.POSITIVE_INFINITY; val thGrad = af.thumbGrad ?: return Float.POSITIVE_INFINITY
        val tw = af.thumbW; val th = af.thumbH
        val p = af.pose.copy()
        // Offsets below 1e-5 rad skip the rotation, which is the case for the baseline call with
        // (0, 0).
        val yawPitchChanged = abs(dYaw) > 1e-5f || abs(dPitch) > 1e-5f
        if (yawPitchChanged) {
            applyYawPitchToPose(p, dYaw, dPitch)
        }
        // A normalised coordinate in -1..1 maps to pixel 0..(size - 1), with y flipped because cy
        // grows upward while rows grow downward; for a 180-wide thumbnail halfW is 89.5 and cx =
        // 0.5 lands on 134.25, rounded to 134.
        val halfW = (tw - 1) * 0.5f; val halfH = (th - 1) * 0.5f
        val invA = af.invTanHalfH; val invB = af.invTanHalfV; var err = 0f; var n = 0
        for (y in 0 until gridH step 2) {
            val cp = cosPG[y]; val sp = sinPG[y]; val row = y * gridW
            for (x in 0 until gridW step 2) {
                val ridx = row + x; val wgt = refW[ridx]; if (wgt <= 0.05f) continue
                val dx = sinAzG[x] * cp; val dy = cosAzG[x] * cp; val dz = sp
                val fosc = p.fx * dx + p.fy * dy + p.fz * dz; if (fosc <= 0.25f) continue
                val invF = 1f / fosc; val lx = (p.rx * dx + p.ry * dy + p.rz * dz) * invF; val ly = (p.ux * dx + p.uy * dy + p.uz * dz) * invF
                val cx = lx * invA; val cy = ly * invB
                // The 0.92 window keeps samples away from the thumbnail border, where
                // computeGradientMag leaves the gradient at 0.
                if (cx <= -0.92f || cx >= 0.92f || cy <= -0.92f || cy >= 0.92f) continue
                val tx = (cx * halfW + halfW).roundToInt().coerceIn(0, tw - 1)
                val ty = (halfH - cy * halfH).roundToInt().coerceIn(0, th - 1)
                val ti = ty * tw + tx; val invW = 1f / wgt
                // Reference sums are divided by their weight here, so each sample is compared with
                // the weighted average of all frames splatted so far.
                err += abs(thLuma[ti] - refLuma[ridx] * invW) * 0.35f + abs(thGrad[ti] - refGrad[ridx] * invW) * 0.65f
                n++
            }
        }
        return if (n < 20) Float.POSITIVE_INFINITY else err / n.toFloat()
    }

    /**
     * Box blur of ARGB pixels with a (2·radius+1) window using running sums: each step adds the
     * pixel entering on the right or below and subtracts the one leaving, with indices clamped so
     * edge pixels repeat. The initial sum counts pixel 0 radius+1 times to stand for the clamped
     * positions -radius..0. With radius 16 the window is 33 pixels and inv = 1/33. The horizontal
     * result in tmp feeds the vertical pass, and output alpha is always 0xFF whatever the input
     * alpha.
     */
    private fun fastSeparableBoxBlur(src: IntArray, w: Int, h: Int, radius: Int): IntArray {
        val tmp = IntArray(w * h); val out = IntArray(w * h); val inv = 1f / (radius * 2 + 1).toFloat()
        for (row in 0 until h) {
            val base = row * w; var sr = 0; var sg = 0; var sb = 0
            val c0 = src[base]; sr = (((c0 shr 16) and 0xFF)) * (radius + 1); sg = (((c0 shr 8) and 0xFF)) * (radius + 1); sb = ((c0 and 0xFF)) * (radius + 1)
            for (x in 1..radius) {
                val c = src[base + min(x, w - 1)]
                sr += (c shr 16) and 0xFF; sg += (c shr 8) and 0xFF; sb += c and 0xFF
            }
            for (x in 0 until w) {
                val r = (sr * inv).toInt().coerceIn(0, 255); val g = (sg * inv).toInt().coerceIn(0, 255); val b = (sb * inv).toInt().coerceIn(0, 255)
                tmp[base + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                val addIdx = base + min(x + radius + 1, w - 1); val c1 = src[addIdx]
                sr += ((c1 shr 16) and 0xFF) - ((src[base + max(x - radius, 0)] shr 16) and 0xFF)
                sg += ((c1 shr 8) and 0xFF) - ((src[base + max(x - radius, 0)] shr 8) and 0xFF)
                sb += (c1 and 0xFF) - (src[base + max(x - radius, 0)] and 0xFF)
            }
        }
        for (col in 0 until w) {
            var sr = 0; var sg = 0; var sb = 0
            val c0 = tmp[col]; sr = (((c0 shr 16) and 0xFF)) * (radius + 1); sg = (((c0 shr 8) and 0xFF)) * (radius + 1); sb = ((c0 and 0xFF)) * (radius + 1)
            for (y in 1..radius) {
                val c = tmp[min(y, h - 1) * w + col]
                sr += (c shr 16) and 0xFF; sg += (c shr 8) and 0xFF; sb += c and 0xFF
            }
            for (y in 0 until h) {
                val r = (sr * inv).toInt().coerceIn(0, 255); val g = (sg * inv).toInt().coerceIn(0, 255); val b = (sb * inv).toInt().coerceIn(0, 255)
                out[y * w + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                val addIdxY = min(y + radius + 1, h - 1) * w + col; val c1 = tmp[addIdxY]
                sr += ((c1 shr 16) and 0xFF) - ((tmp[max(y - radius, 0) * w + col] shr 16) and 0xFF)
                sg += ((c1 shr 8) and 0xFF) - ((tmp[max(y - radius, 0) * w + col] shr 8) and 0xFF)
                sb += (c1 and 0xFF) - (tmp[max(y - radius, 0) * w + col] and 0xFF)
            }
        }
        return out
    }

    /**
     * Fills gaps in the rendered panorama in place. In rows flagged in rowHasCoverage, each
     * transparent pixel takes the nearest opaque pixel to its left, wrapping around the row. Rows
     * above the first flagged row and below the last are overwritten with a vertical fade from the
     * mean colour of the nearest flagged row to that row's own pixels. Unflagged rows between the
     * first and last flagged ones are left as rendered. With no flagged row both indexOf calls
     * give -1 and only the first loop runs.
     */
    private fun fillUncoveredRegionsSmooth(bmp: Bitmap, rowHasCoverage: BooleanArray) {
        val w = bmp.width; val h = bmp.height; val row = IntArray(w)
        for (y in 0 until h) {
            if (!rowHasCoverage[y]) continue; bmp.getPixels(row, 0, w, 0, y, w, 1)
            // Start from the row's last opaque pixel so leading gaps wrap around horizontally
            var last = 0; var found = false
            for (x in 0 until w) {
                val c = row[x]; if ((c ushr 24) > 0) { last = c; found = true }
            }
            // A flagged row holding no opaque pixel at all is left unchanged.
            if (!found) continue
            var anyMiss = false
            for (x in 0 until w) {
                val c = row[x]; if ((c ushr 24) == 0) { row[x] = last; anyMiss = true } else last = c
            }
            // Writes back only when a pixel changed, sparing a full-row setPixels.
            if (anyMiss) bmp.setPixels(row, 0, w, 0, y, w, 1)
        }
        val firstFilled = rowHasCoverage.indexOfFirst { it }
        // firstFilled 0 means the top row is covered and -1 means no row is; both skip the top
        // fill.
        if (firstFilled > 0) {
            val srcRow = IntArray(w); bmp.getPixels(srcRow, 0, w, 0, firstFilled, w, 1)
            val bandRadius = 24; val blurRow = blurRowCircular(w, srcRow, bandRadius)
            val (ar, ag, ab) = averageRgb(blurRow); val out = IntArray(w)
            for (y in 0 until firstFilled) {
                // t runs from 0 at the top row toward 1 next to firstFilled, and fade is the
                // smoothstep 3t² - 2t³. With firstFilled 100: y 50 gives t 0.5 and fade 0.5; y 80
                // gives t 0.8 and fade 0.896, and since t > 0.72 the sharp source row replaces its
                // blur. So the top row is the flat mean colour and rows near the covered area
                // approach the covered row itself.
                val t = y.toFloat() / firstFilled
                val fade = t * t * (3f - 2f * t)
                for (x in 0 until w) {
                    val c = if (t > 0.72f) srcRow[x] else blurRow[x]
                    val rr = (ar * (1f - fade) + ((c shr 16) and 0xFF) * fade).roundToInt().coerceIn(0, 255)
                    val gg = (ag * (1f - fade) + ((c shr 8) and 0xFF) * fade).roundToInt().coerceIn(0, 255)
                    val bb = (ab * (1f - fade) + (c and 0xFF) * fade).roundToInt().coerceIn(0, 255)
                    out[x] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
                }
                bmp.setPixels(out, 0, w, 0, y, w, 1)
            }
        }
        val lastFilled = rowHasCoverage.indexOfLast { it }
        // Runs only when some row is covered and the last covered row is not the bottom row.
        if (lastFilled in 0 until (h - 1)) {
            val srcRow = IntArray(w); bmp.getPixels(srcRow, 0, w, 0, lastFilled, w, 1)
            val bandRadius = 24; val blurRow = blurRowCircular(w, srcRow, bandRadius)
            // gapRows is the number of rows after lastFilled, at least 1. With h 2048 and
            // lastFilled 1947 it is 100: y 1948 gives t 0.99 and y 2047 gives t 0, the flat mean
            // colour, mirroring the top fill.
            val (ar, ag, ab) = averageRgb(blurRow); val out = IntArray(w); val gapRows = max(1, h - 1 - lastFilled)
            for (y in (lastFilled + 1) until h) {
                val t = 1f - (y - lastFilled).toFloat() / gapRows
                val fade = t * t * (3f - 2f * t)
                for (x in 0 until w) {
                    val c = if (t > 0.72f) srcRow[x] else blurRow[x]
                    val rr = (ar * (1f - fade) + ((c shr 16) and 0xFF) * fade).roundToInt().coerceIn(0, 255)
                    val gg = (ag * (1f - fade) + ((c shr 8) and 0xFF) * fade).roundToInt().coerceIn(0, 255)
                    val bb = (ab * (1f - fade) + (c and 0xFF) * fade).roundToInt().coerceIn(0, 255)
                    out[x] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
                }
                bmp.setPixels(out, 0, w, 0, y, w, 1)
            }
        }
    }

    /**
     * Horizontal box blur of one row treated as a loop, so pixels near one end mix with those at
     * the other, matching a 360° panorama. For radius <= 0 it returns src itself rather than a new
     * array. Output alpha is always 0xFF.
     */
    private fun blurRowCircular(w: Int, src: IntArray, radius: Int): IntArray {
        if (radius <= 0) return src
        val out = IntArray(src.size); val inv = 1f / (radius * 2 + 1).toFloat(); var sr = 0; var sg = 0; var sb = 0
        for (dx in -radius..radius) {
            val c = src[(dx % w + w) % w]; sr += (c shr 16) and 0xFF; sg += (c shr 8) and 0xFF; sb += c and 0xFF
        }
        for (x in 0 until w) {
            val r = (sr * inv).toInt().coerceIn(0, 255); val g = (sg * inv).toInt().coerceIn(0, 255); val b = (sb * inv).toInt().coerceIn(0, 255)
            out[x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            val pIdx = (x + radius + 1) % w; val pixA = src[pIdx]
            val mIdx = ((x - radius) % w + w) % w; val pixB = src[mIdx]
            sr += ((pixA shr 16) and 0xFF) - ((pixB shr 16) and 0xFF)
            sg += ((pixA shr 8) and 0xFF) - ((pixB shr 8) and 0xFF)
            sb += (pixA and 0xFF) - (pixB and 0xFF)
        }
        return out
    }

    /**
     * Iterated conditional modes on the candidate grid. Each iteration visits one checkerboard
     * colour, alternating with phase, so a visited cell's four neighbours all belong to the other
     * colour and stay fixed during that sweep. A cell is reconsidered only if it has at least two
     * candidates and some neighbour holds a different label; it then takes its lowest-cost
     * candidate, ties keeping the earlier, closer-to-centre slot. Labels only ever change to one
     * of the cell's own candidate frames.
     */
    private fun optimizeSeamLabelsIcm(
        labels: ShortArray, grid: CandidateGrid, gw: Int, gh: Int, wrapX: Boolean, iterations: Int
    ) {
        val K = 3
        val candId = grid.candId; val candCol = grid.candCol
        val candGrad = grid.candGrad; val candD2 = grid.candD2
        val nbImg = IntArray(4)
        for (iter in 0 until iterations) {
            val phase = iter and 1
            for (y in 0 until gh) {
                val row = y * gw
                val yUp = if (y > 0) (y - 1) * gw else -1
                val yDn = if (y + 1 < gh) (y + 1) * gw else -1
                var x = (y + phase) and 1
                while (x < gw) {
                    val img = row + x
                    val base = img * K
                    // With fewer than two candidates there is nothing to choose, so the cell keeps
                    // its label.
                    if (candId[base + 1] < 0) { x += 2; continue }
                    val xl = if (x > 0) x - 1 else if (wrapX) gw - 1 else -1
                    val xr = if (x + 1 < gw) x + 1 else if (wrapX) 0 else -1
                    var nn = 0
                    if (xl >= 0) nbImg[nn++] = row + xl
                    if (xr >= 0) nbImg[nn++] = row + xr
                    if (yUp >= 0) nbImg[nn++] = yUp + x
                    if (yDn >= 0) nbImg[nn++] = yDn + x
                    val curLab = labels[img]
                    var needOpt = false
                    for (i in 0 until nn) if (labels[nbImg[i]] != curLab) { needOpt = true; break }
                    if (!needOpt) { x += 2; continue }
                    var bestLab = curLab; var bestCost = Float.POSITIVE_INFINITY
                    // Cost of candidate cl: 16 × its squared centre distance, plus, for each
                    // labelled neighbour with a different label nl, a term here (colour difference
                    // between the cl and nl samples + 1.65 × their gradient sum + 16, or 126 when
                    // nl is not sampled here) and a term at the neighbour (0.65 × (colour
                    // difference + 1.3 × gradient sum) between cl and nl there, or 75 when either
                    // is missing). Example: d2 0.25 adds only 4, less than the constant 16 of a
                    // single seam term.
                    for (c in 0 until K) {
                        val cl = candId[base + c]; if (cl < 0) break
                        var cost = candD2[base + c] * 16f
                        val cCol = candCol[base + c]; val cG = candGrad[base + c]
                        for (ni in 0 until nn) {
                            val nIdx = nbImg[ni]; val nl = labels[nIdx]
                            if (nl < 0 || nl == cl) continue
                            val slotHere = findSlotIcm(K, candId, img, nl)
                            val slotThereCand = findSlotIcm(K, candId, nIdx, cl)
                            val slotThereOwn = findSlotIcm(K, candId, nIdx, nl)
                            val costA = if (slotHere >= 0) {
                                val a = base + slotHere
                                colorDistance(cCol, candCol[a]) + (cG + candGrad[a]) * 1.65f + 16f
                            } else 126f
                            val costB = if (slotThereCand >= 0 && slotThereOwn >= 0) {
                                val nBase = nIdx * K; val b1 = nBase + slotThereCand; val b2 = nBase + slotThereOwn
                                (colorDistance(candCol[b1], candCol[b2]) + (candGrad[b1] + candGrad[b2]) * 1.3f) * 0.65f
                            } else 75f
                            cost += costA + costB
                        }
                        if (cost < bestCost) { bestCost = cost; bestLab = cl }
                    }
                    labels[img] = bestLab
                    x += 2
                }
            }
        }
    }

    /**
     * Mean absolute RGB difference on a 0..255 scale, ignoring alpha; pure red against black gives
     * 255 × 0.3333 ≈ 85.
     */
    private fun colorDistance(a: Int, b: Int): Float {
        return (abs(((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)) + abs(((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)) + abs((a and 0xFF) - (b and 0xFF))) * 0.3333f
    }

    /**
     * Slot 0..2 of label in the cell's candidate list, or -1. Only three slots are checked
     * whatever stride is, so stride must be 3 for the result to line up.
     */
    private fun findSlotIcm(stride: Int, ss: ShortArray, cellOrImg: Int, label: Short): Int {
        val b = cellOrImg * stride
        return if (ss[b] == label) 0 else if (ss[b + 1] == label) 1 else if (ss[b + 2] == label) 2 else -1
    }

    /**
     * Flat per-cell candidate lists, three slots per cell, kept sorted by ascending candD2. Unused
     * slots have id -1 and distance +∞; candCol is the thumbnail ARGB colour and candGrad its
     * Sobel magnitude at the projected point.
     */
    private class CandidateGrid(
        val candId: ShortArray,      // [3 * gw*gh]
        val candCol: IntArray,       // [3 * gw*gh]
        val candGrad: FloatArray,    // [3 * gw*gh]
        val candD2: FloatArray,      // [3 * gw*gh]
    )

    /**
     * For each cell of a gw×gh grid spanning the output field, finds up to three frames that see
     * the cell centre, ranked by squared normalised distance cx² + cy² from the frame centre, and
     * records each one's thumbnail colour and gradient there. A frame is rejected for a cell when
     * the cell's pitch lies outside its pitch bounds widened by 0.04 rad, when fosc, the dot
     * product with its forward axis, is 0.18 or less, or when the point falls outside the central
     * ±0.96 window. Frames without thumbnails are skipped.
     */
    private fun projectTopCandidates(
        aligned: List<AlignedFrame>, gw: Int, gh: Int,
        centerHeadingRad: Float, outHFovDeg: Float, outVFovDeg: Float,
    ): CandidateGrid {
        val K = 3
        val n = gw * gh
        val candId = ShortArray(K * n) { -1 }
        val candCol = IntArray(K * n)
        val candGrad = FloatArray(K * n)
        val candD2 = FloatArray(K * n) { Float.POSITIVE_INFINITY }
        val sinAzF = FloatArray(gw); val cosAzF = FloatArray(gw)
        val halfHRad = Math.toRadians((outHFovDeg * 0.5f).toDouble()).toFloat()
        val stepHRad = Math.toRadians(outHFovDeg.toDouble()).toFloat() / gw.toFloat()
        for (x in 0 until gw) {
            // Cell centres: with outHFovDeg 360 and gw 512 the step is 2π/512, and column 0 sits
            // half a step past centerHeadingRad - π.
            val aL = centerHeadingRad - halfHRad + (x.toFloat() + 0.5f) * stepHRad
            sinAzF[x] = sin(aL); cosAzF[x] = cos(aL)
        }
        val halfVRad = Math.toRadians((outVFovDeg * 0.5f).toDouble()).toFloat()
        val stepVRad = Math.toRadians(outVFovDeg.toDouble()).toFloat() / gh.toFloat()
        val pitchCosF = FloatArray(gh); val pitchSinF = FloatArray(gh)
        for (y in 0 until gh) {
            // Pitch runs from +half the vertical field at row 0 down to -half at the last row; the
            // same expression is recomputed inside the frame loop for the bounds test and must
            // stay in step with this one.
            val p = halfVRad - (y.toFloat() + 0.5f) * stepVRad
            pitchCosF[y] = cos(p); pitchSinF[y] = sin(p)
        }
        for (af in aligned) {
            val thPix = af.thumbPix ?: continue
            val thGrad = af.thumbGrad ?: continue
            val thW = af.thumbW; val thH = af.thumbH
            val halfW = (thW - 1) * 0.5f; val halfH = (thH - 1) * 0.5f
            val pose = af.pose
            val rx = pose.rx; val ry = pose.ry; val rz = pose.rz
            val ux = pose.ux; val uy = pose.uy; val uz = pose.uz
            val fx = pose.fx; val fy = pose.fy; val fz = pose.fz
            val invA = af.invTanHalfH; val invB = af.invTanHalfV
            val k1 = af.radialK1
            val minP = af.minPitch - 0.04f; val maxP = af.maxPitch + 0.04f
            val frameIdx = af.index.toShort()
            for (y in 0 until gh) {
                val pitchRad = halfVRad - ((y.toFloat() + 0.5f) * stepVRad)
                if (pitchRad < minP || pitchRad > maxP) continue
                val cp = pitchCosF[y]; val sp = pitchSinF[y]; val rowBase = y * gw
                // The ray's z component is sin(pitch) for the whole row, so its products with fz,
                // rz and uz are hoisted out of the column loop.
                val bFz = fz * sp; val bRz = rz * sp; val bUz = uz * sp
                for (x in 0 until gw) {
                    // The ray (sin az·cos p, cos az·cos p, sin p) has unit length, so fosc is the
                    // cosine of its angle to the forward axis when that axis is unit length.
                    val bx = sinAzF[x] * cp; val by = cosAzF[x] * cp
                    val fosc = fx * bx + fy * by + bFz
                    if (fosc <= 0.18f) continue
                    // Dividing by fosc projects onto the plane one unit in front of the camera;
                    // radialK1 then scales the point by 1 + k1·r² before invTanHalf normalises it
                    // to the ±1 frame edges.
                    val invF = 1f / fosc
                    val lx = (rx * bx + ry * by + bRz) * invF
                    val ly = (ux * bx + uy * by + bUz) * invF
                    var radial = 1f
                    if (abs(k1) > 1e-5f) radial += k1 * (lx * lx + ly * ly)
                    val cx = lx * radial * invA; if (cx <= -0.96f || cx >= 0.96f) continue
                    val cy = ly * radial * invB; if (cy <= -0.96f || cy >= 0.96f) continue
                    val d2 = cx * cx + cy * cy
                    // A point no closer than the current third slot cannot enter the list, so
                    // sampling is skipped.
                    val slot = rowBase + x; val cbase = slot * K; if (d2 >= candD2[cbase + K - 1]) continue
                    val tx = (cx * halfW + halfW).roundToInt().coerceIn(0, thW - 1)
                    val ty = (halfH - cy * halfH).roundToInt().coerceIn(0, thH - 1); val ti = ty * thW + tx
                    // Insertion step: shift worse entries one slot down while the new distance is
                    // smaller than the entry above, then write it. With slots at 0.1, 0.4, +∞ and
                    // d2 0.2, the 0.4 entry moves to slot 2, the old third entry is dropped and
                    // the new frame takes slot 1.
                    var ins = K - 1
                    while (ins > 0 && d2 < candD2[cbase + ins - 1]) {
                        candD2[cbase + ins] = candD2[cbase + ins - 1]; candId[cbase + ins] = candId[cbase + ins - 1]
                        candCol[cbase + ins] = candCol[cbase + ins - 1]; candGrad[cbase + ins] = candGrad[cbase + ins - 1]
                        ins--
                    }
                    candD2[cbase + ins] = d2; candId[cbase + ins] = frameIdx
                    candCol[cbase + ins] = thPix[ti]; candGrad[cbase + ins] = thGrad[ti]
                }
            }
        }
        return CandidateGrid(candId, candCol, candGrad, candD2)
    }

    /**
     * Coarse alignment for frames the bundle adjustment could not tie down. A 360×180 reference
     * over the whole sphere, one cell per degree and centred on the heading, first receives the
     * thumbnails of every frame with at least 8 tie points. Each weaker frame, in list order, then
     * tries a 5×5 grid of yaw and pitch offsets up to ±0.045 rad, keeps the one with the lowest
     * evalSobelFallback error, and is splatted in so later weak frames can match against it;
     * results therefore depend on frame order. Weak frames without thumbnails are neither adjusted
     * nor splatted.
     */
    private fun runSparseFallbackSobelAlignment(aligned: List<AlignedFrame>, tieCounts: IntArray, centerHeadingDeg: Float) {
        val W = 360; val H = 180; val refN = W * H
        val refLuma = FloatArray(refN); val refGrad = FloatArray(refN); val refW = FloatArray(refN)
        val sinAzF = FloatArray(W); val cosAzF = FloatArray(W)
        val centerHeadingRad = Math.toRadians(centerHeadingDeg.toDouble()).toFloat()
        for (x in 0 until W) {
            val aL = centerHeadingRad - PI.toFloat() + ((x.toFloat() + 0.5f) / W.toFloat()) * (PI.toFloat() * 2f)
            sinAzF[x] = sin(aL); cosAzF[x] = cos(aL)
        }
        val pitchCosF = FloatArray(H); val pitchSinF = FloatArray(H)
        for (y in 0 until H) {
            val p = (PI.toFloat() * 0.5f) - ((y.toFloat() + 0.5f) / H.toFloat()) * PI.toFloat()
            pitchCosF[y] = cos(p); pitchSinF[y] = sin(p)
        }
        for (af in aligned) {
            if (tieCounts[af.index] >= 8) splatThumbToRef(af, refLuma, refGrad, refW, W, H, sinAzF, cosAzF, pitchSinF, pitchCosF)
        }
        val deltas = floatArrayOf(-0.045f, -0.022f, 0f, 0.022f, 0.045f)
        for (af in aligned) {
            if (tieCounts[af.index] >= 8 || af.thumbLuma == null) continue
            var bestYaw = 0f; var bestPitch = 0f
            // The (0, 0) error is the baseline; if it is +∞, fewer than 20 samples overlap, the
            // search is skipped and the pose kept, though the frame is still splatted below.
            var bestErr = evalSobelFallback(af, 0f, 0f, refLuma, refGrad, refW, W, H, sinAzF, cosAzF, pitchSinF, pitchCosF)
            if (bestErr < Float.POSITIVE_INFINITY) {
                for (dy0 in deltas) {
                    for (dp0 in deltas) {
                        if (dy0 == 0f && dp0 == 0f) continue
                        val err = evalSobelFallback(af, dy0, dp0, refLuma, refGrad, refW, W, H, sinAzF, cosAzF, pitchSinF, pitchCosF)
                        if (err < bestErr) { bestErr = err; bestYaw = dy0; bestPitch = dp0 }
                    }
                }
                // Only a changed pose needs new pitch bounds, which later row culling and the
                // output extent read.
                if (abs(bestYaw) > 1e-4f || abs(bestPitch) > 1e-4f) {
                    applyYawPitchToPose(af.pose, bestYaw, bestPitch)
                    updatePitchBounds(af)
                }
            }
            splatThumbToRef(af, refLuma, refGrad, refW, W, H, sinAzF, cosAzF, pitchSinF, pitchCosF)
        }
    }

    /**
     * Solves per-frame RGB gains that make colours agree across seams. For each pair of 4-adjacent
     * seam cells labelled A ≠ B, both frames are sampled at each of the two cells where both are
     * candidates; for pair (A, B) A's colour goes into sum1 and B's into sum2, and (B, A) gets the
     * swapped values. Then 24 sweeps set each gain to the count-weighted mean of g_j × (other sum
     * / own sum) with a prior of 1 at weight 8; gains are clamped, divided by their mean, clamped
     * again and stored. With one frame nothing changes.
     */
    private fun solveSeamExposureGains(
        aligned: List<AlignedFrame>, labels: ShortArray, candId: ShortArray, candCol: IntArray,
        seamW: Int, seamH: Int, maxK: Int, wrapX: Boolean,
    ) {
        val frameCount = aligned.size
        if (frameCount <= 1) return
        val pairSum1R = FloatArray(frameCount * frameCount); val pairSum1G = FloatArray(frameCount * frameCount); val pairSum1B = FloatArray(frameCount * frameCount)
        val pairSum2R = FloatArray(frameCount * frameCount); val pairSum2G = FloatArray(frameCount * frameCount); val pairSum2B = FloatArray(frameCount * frameCount)
        val pairN = IntArray(frameCount * frameCount)
        fun recordPair(base: Int, labA: Short, labB: Short) {
            if (labA < 0 || labB < 0 || labA == labB) return
            fun findSlotGain(b: Int, lab: Short): Int = if (candId[b] == lab) 0 else if (candId[b + 1] == lab) 1 else if (candId[b + 2] == lab) 2 else -1
            val ia = findSlotGain(base, labA); val ib = findSlotGain(base, labB)
            // A pair can only be compared at a cell where both frames are among its candidates and
            // so have a sample there.
            if (ia < 0 || ib < 0) return
            val colA = candCol[base + ia]; val colB = candCol[base + ib]
            val r1 = ((colA shr 16) and 0xFF).toFloat(); val r2 = ((colB shr 16) and 0xFF).toFloat()
            val g1 = ((colA shr 8) and 0xFF).toFloat(); val g2 = ((colB shr 8) and 0xFF).toFloat()
            val b1 = (colA and 0xFF).toFloat(); val b2 = (colB and 0xFF).toFloat()
            val lumaA = 0.299f * r1 + 0.587f * g1 + 0.114f * b1; val lumaB = 0.299f * r2 + 0.587f * g2 + 0.114f * b2
            // Samples whose Rec. 601 luma falls outside 18..238 in either frame are dropped,
            // keeping near-black and near-clipped values out of the ratios.
            if (lumaA < 18f || lumaA > 238f || lumaB < 18f || lumaB > 238f) return
            val pair = labA * frameCount + labB
            pairSum1R[pair] += r1; pairSum1G[pair] += g1; pairSum1B[pair] += b1
            pairSum2R[pair] += r2; pairSum2G[pair] += g2; pairSum2B[pair] += b2
            pairN[pair]++
            val pairBA = labB * frameCount + labA; pairSum1R[pairBA] += r2; pairSum1G[pairBA] += g2; pairSum1B[pairBA] += b2
            pairSum2R[pairBA] += r1; pairSum2G[pairBA] += g1; pairSum2B[pairBA] += b1; pairN[pairBA]++
        }
        for (y in 0 until seamH) {
            val row = y * seamW
            for (x in 0 until seamW) {
                val idx = row + x; val labA = labels[idx]; if (labA < 0) continue
                // Right neighbour, wrapping to column 0 when wrapX; each boundary is sampled at
                // both of its cells.
                if (x + 1 < seamW || wrapX) {
                    val xr = if (x + 1 < seamW) (row + x + 1) else (row + 0)
                    val labB = labels[xr]
                    if (labB != labA && labB >= 0) {
                        recordPair(idx * maxK, labA, labB)
                        recordPair(xr * maxK, labA, labB)
                    }
                }
                if (y + 1 < seamH) {
                    val yd = idx + seamW
                    val labB = labels[yd]
                    if (labB != labA && labB >= 0) {
                        recordPair(idx * maxK, labA, labB)
                        recordPair(yd * maxK, labA, labB)
                    }
                }
            }
        }
        val gR = FloatArray(frameCount) { 1f }; val gG = FloatArray(frameCount) { 1f }; val gB = FloatArray(frameCount) { 1f }
        repeat(24) {
            for (i in 0 until frameCount) {
                val base = i * frameCount
                // The 8s act as eight virtual samples at gain 1, so a frame with few or no seam
                // pairs stays near 1. Red example: pair (0, 1) has 100 samples, frame 0 summing
                // 10000 and frame 1 summing 12000; with gR[1] = 1, frame 0 gets (8 + 100 × 1.2) /
                // 108 ≈ 1.185, and frame 1 in the same sweep gets (8 + 100 × 1.185 × 0.833) / 108
                // ≈ 0.989, so 100 × 1.185 and 120 × 0.989 both come to about 118.5. Gains updated
                // earlier in a sweep are already used later in it.
                var nR = 8f; var dR = 8f; var nG = 8f; var dG = 8f; var nB = 8f; var dB = 8f
                for (j in 0 until frameCount) {
                    // Pairs with fewer than 3 samples, or an own-side channel sum of 40 or less,
                    // are skipped so ratios do not rest on tiny denominators.
                    val p = base + j; val count = pairN[p]; if (count < 3) continue
                    val a1R = pairSum1R[p]; val a2R = pairSum2R[p]; val a1G = pairSum1G[p]; val a2G = pairSum2G[p]; val a1B = pairSum1B[p]; val a2B = pairSum2B[p]
                    if (a1R <= 40f || a1G <= 40f || a1B <= 40f) continue
                    val wR = count.toFloat(); val wG = wR; val wB = wR
                    nR += (gR[j] * (a2R / a1R)) * wR; dR += wR
                    nG += (gG[j] * (a2G / a1G)) * wG; dG += wG
                    nB += (gB[j] * (a2B / a1B)) * wB; dB += wB
                }
                gR[i] = (nR / dR).coerceIn(0.82f, 1.22f)
                gG[i] = (nG / dG).coerceIn(0.82f, 1.22f)
                gB[i] = (nB / dB).coerceIn(0.82f, 1.22f)
            }
        }
        // Dividing by the mean gain keeps the average exposure unchanged; the result is clamped
        // again to the same 0.82..1.22 range.
        val meanR = gR.average().toFloat().coerceAtLeast(0.5f); val meanG = gG.average().toFloat().coerceAtLeast(0.5f); val meanB = gB.average().toFloat().coerceAtLeast(0.5f)
        for (i in 0 until frameCount) {
            // aligned[i] is the frame with index i because stitch builds the list with mapIndexed.
            aligned[i].gainR = (gR[i] / meanR).coerceIn(0.82f, 1.22f)
            aligned[i].gainG = (gG[i] / meanG).coerceIn(0.82f, 1.22f)
            aligned[i].gainB = (gB[i] / meanB).coerceIn(0.82f, 1.22f)
        }
    }

    /**
     * Adds one frame's thumbnail luma and gradient into the shared reference grid, weighted by (1
     * - cx²)(1 - cy²) + 0.02 so frame centres count more than edges: the centre gets 1.02, and cx
     * 0.9 with cy 0 gets 0.21. Only directions with fosc above 0.2 that land inside the ±0.95
     * window are added; the nearest thumbnail pixel is used and radialK1 is not applied. Readers
     * divide by refW to get averages.
     */
    private fun splatThumbToRef(
        af: AlignedFrame, refLum: FloatArray, refGrad: FloatArray, refW: FloatArray,
        W: Int, H: Int, sinAzF: FloatArray, cosAzF: FloatArray, pitchSinF: FloatArray, pitchCosF: FloatArray
    ) {
        val thLum = af.thumbLuma ?: return; val thGrd = af.thumbGrad ?: return
        val thW = af.thumbW; val thH = af.thumbH
        val halfW = (thW - 1) * 0.5f; val halfH = (thH - 1) * 0.5f
        val p = af.pose
        for (y in 0 until H) {
            val sp = pitchSinF[y]; val cp = pitchCosF[y]; val row = y * W
            for (x in 0 until W) {
                val dx = sinAzF[x] * cp; val dy = cosAzF[x] * cp; val dz = sp
                val fosc = p.fx * dx + p.fy * dy + p.fz * dz; if (fosc <= 0.2f) continue
                val invF = 1f / fosc
                val xl = (p.rx * dx + p.ry * dy + p.rz * dz) * invF; val xu = (p.ux * dx + p.uy * dy + p.uz * dz) * invF
                val cx = xl * af.invTanHalfH; val cy = xu * af.invTanHalfV
                if (cx <= -0.95f || cx >= 0.95f || cy <= -0.95f || cy >= 0.95f) continue
                val tx = (cx * halfW + halfW).roundToInt().coerceIn(0, thW - 1)
                val ty = (halfH - cy * halfH).roundToInt().coerceIn(0, thH - 1); val ti = ty * thW + tx
                val w = (1f - cx * cx) * (1f - cy * cy) + 0.02f
                val ri = row + x
                refLum[ri] += thLum[ti] * w; refGrad[ri] += thGrd[ti] * w; refW[ri] += w
            }
        }
    }

    /**
     * Recomputes the world pitch range a frame can see from nine image-plane points (corners, edge
     * midpoints and centre) at tangent offsets 1/invTanHalf, each pitch being asin of the
     * normalised z component. Because nine points can miss a pole inside the frame, a frame aimed
     * clearly up (fz > 0.45) whose highest sample exceeds 1.05 rad is extended to +π/2, and
     * likewise downward. The range is padded by 0.05 rad and clamped to ±π/2. It must run again
     * after any change to the pose or the invTanHalf values.
     */
    private fun updatePitchBounds(af: AlignedFrame) {
        val dx = 1f / af.invTanHalfH; val dy = 1f / af.invTanHalfV; val p = af.pose
        val cl = floatArrayOf(-1f, 0f, 1f); var minP = Float.POSITIVE_INFINITY; var maxP = Float.NEGATIVE_INFINITY
        for (cx in cl) {
            for (cy in cl) {
                val wx = p.fx + p.rx * (dx * cx) + p.ux * (dy * cy); val wy = p.fy + p.ry * (dx * cx) + p.uy * (dy * cy); val wz = p.fz + p.rz * (dx * cx) + p.uz * (dy * cy)
                val pitch = asin((wz / sqrt(wx * wx + wy * wy + wz * wz).coerceAtLeast(1e-5f)).coerceIn(-1f, 1f))
                minP = min(minP, pitch); maxP = max(maxP, pitch)
            }
        }
        if (p.fz > 0.45f && maxP > 1.05f) maxP = 1.5707964f
        if (p.fz < -0.45f && minP < -1.05f) minP = -1.5707964f
        af.minPitch = (minP - 0.05f).coerceAtLeast(-1.5707964f); af.maxPitch = (maxP + 0.05f).coerceAtMost(1.5707964f)
    }

    /**
     * Decodes an image file downsampled by a power of two and turned upright from its EXIF
     * orientation. The sample size doubles while either side halved once more is still at least
     * maxDim, so each side ends up below 2 × maxDim: 4000×3000 with maxDim 960 stops at 4, about
     * 1000×750. Returns null when the header cannot be read or decoding fails; an unreadable EXIF
     * block, or any orientation other than the three rotations, means no rotation.
     */
    fun decodeUprightBitmap(filePath: String, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, bounds)
        val bw = bounds.outWidth; val bh = bounds.outHeight
        if (bw <= 0 || bh <= 0) return null
        var inSample = 1
        while (bw / (inSample * 2) >= maxDim || bh / (inSample * 2) >= maxDim) inSample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = inSample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val raw = BitmapFactory.decodeFile(filePath, opts) ?: return null
        val degrees = try {
            when (ExifInterface(filePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Throwable) { 0f }
        if (degrees == 0f) return raw
        val matrix = Matrix().apply { postRotate(degrees) }
        val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        // createBitmap can return the same object, so raw is recycled only when a new bitmap was
        // made.
        if (rotated !== raw) raw.recycle()
        return rotated
    }

    /**
     * Runs the whole pipeline synchronously and reports progress from 3 to 100 with a stage name.
     * A frame whose image cannot be decoded keeps its sensor pose but contributes no features,
     * thumbnail or pixels. Throws IllegalArgumentException for an empty list and IOException when
     * the output file cannot be opened. The returned size is the cropped output inside a 4096×2048
     * full panorama.
     */
    @Throws(IOException::class)
    fun stitch(
        frames: List<CapturedFrame>,
        config: StitchConfig,
        onProgress: (Int, String) -> Unit,
    ): StitchResult {
        require(frames.isNotEmpty()) { "No captured frames to stitch" }
        onProgress(3, "tiepoints")
        // Right and up are the first two columns of the row-major 3×3 rotation matrix, and forward
        // is the negated third column.
        val aligned = frames.mapIndexed { index, f ->
            val r = f.rotMatrix; val pose = PoseBasis(r[0], r[3], r[6], r[1], r[4], r[7], -r[2], -r[5], -r[8])
            // Initial lens terms come straight from the reported field of view; they are replaced
            // after bundle adjustment.
            val af = AlignedFrame(index, f, pose, 1f / tan(f.hFovRad * 0.5f), 1f / tan(f.vFovRad * 0.5f))
            updatePitchBounds(af); af
        }
        // With decodeUprightBitmap's rule, feature images stay below 1920 pixels per side.
        val maxW = 960
        val framesFeatures = ArrayList<FrameFeatures>(aligned.size)
        // Every frame adds exactly one FrameFeatures entry, empty when decoding fails, so
        // framesFeatures stays index-aligned with aligned.
        aligned.forEachIndexed { idx, af ->
            val bmp = decodeUprightBitmap(af.frame.filePath, maxW)
            if (bmp != null) {
                val w = bmp.width; val h = bmp.height
                val pix = IntArray(w * h); bmp.getPixels(pix, 0, w, 0, 0, w, h)
                val luma = FloatArray(w * h)
                for (i in luma.indices) {
                    val c = pix[i]
                    // Rec. 601 luma weights on a 0..255 scale.
                    luma[i] = (((c shr 16) and 0xFF) * 0.299f + ((c shr 8) and 0xFF) * 0.587f + (c and 0xFF) * 0.114f)
                }
                framesFeatures.add(PhotoSphereBundleAdjuster.extractFeatures(idx, luma, w, h, af.frame.hFovRad, af.frame.vFovRad))
                // The thumbnail's longest side is 180 pixels and each side is at least 32: 960×720
                // becomes 180×135.
                val thScale = 180f / max(w, h)
                val tw = max(32, (w * thScale).roundToInt())
                val th = max(32, (h * thScale).roundToInt())
                // The decoded bitmap is recycled as soon as the thumbnail exists, so one full
                // feature image is held at a time.
                val thBmp = Bitmap.createScaledBitmap(bmp, tw, th, true); bmp.recycle()
                val thPix = IntArray(tw * th); thBmp.getPixels(thPix, 0, tw, 0, 0, tw, th); thBmp.recycle()
                val thLum = FloatArray(tw * th)
                for (i in thLum.indices) {
                    val c = thPix[i]; thLum[i] = ((c shr 16) and 0xFF) * 0.299f + ((c shr 8) and 0xFF) * 0.587f + (c and 0xFF) * 0.114f
                }
                af.thumbPix = thPix; af.thumbLuma = thLum; af.thumbGrad = computeGradientMag(thLum, tw, th)
                af.thumbW = tw; af.thumbH = th
            } else {
                framesFeatures.add(FrameFeatures(idx, emptyList(), af.frame.hFovRad, af.frame.vFovRad))
            }
            // Maps per-frame progress onto 3..17.
            onProgress(3 + ((idx + 1).toFloat() / aligned.size.toFloat() * 14f).roundToInt(), "tiepoints")
        }
        onProgress(18, "bundle")
        val poses = aligned.map { it.pose }
        // The solver receives the same PoseBasis objects the AlignedFrames hold; its progress
        // value is scaled by 0.14 and offset by 18.
        val robust = PhotoSphereBundleAdjuster.solveBundleAdjustment(framesFeatures, poses) { progress ->
            onProgress((progress * 0.14f).roundToInt() + 18, "bundle")
        }
        // Features are not needed once the solve has returned.
        framesFeatures.clear()
        // The solver's field-of-view scale and radial term are clamped to ±12% and ±0.14, and
        // every frame gets the same values.
        val fovScale = robust.fovScale.coerceIn(0.88f, 1.12f)
        val radialK1 = robust.radialK1.coerceIn(-0.14f, 0.14f)
        for (af in aligned) {
            // A fovScale above 1 enlarges tan(half field), so invTanHalf shrinks and each frame
            // covers a wider angle; pitch bounds are recomputed to match.
            af.invTanHalfH = 1f / (tan(af.frame.hFovRad * 0.5f) * fovScale)
            af.invTanHalfV = 1f / (tan(af.frame.vFovRad * 0.5f) * fovScale)
            af.radialK1 = radialK1; updatePitchBounds(af)
        }
        // Falls back when verified tie points average fewer than 6 per frame or any single frame
        // has fewer than 8; frameTieCounts is indexed by frame index.
        if (robust.verifiedTiePoints < aligned.size * 6 || robust.frameTieCounts.any { it < 8 }) {
            onProgress(33, "align")
            runSparseFallbackSobelAlignment(aligned, robust.frameTieCounts, config.poseHeadingDeg)
        }
        val centerHeadingRad = Math.toRadians(config.poseHeadingDeg.toDouble()).toFloat()
        var outPanoW: Int; var outPanoH: Int; var outHFovDeg: Float; var outVFovDeg: Float; var yawStartPx: Int; var pitchStartPx: Int

        // Ring mode keeps the full 360° width and sizes the height from the largest pitch any
        // frame reaches, symmetric about the horizon and clamped to 52..140°. Example: a largest
        // |pitch| of 0.8 rad gives 91.7°, a height of 1043 rows and pitchStartPx (2048 - 1043) / 2
        // = 502, centring the crop in the 4096×2048 sphere.
        if (config.mode == "ring") {
            var minPitch = Float.POSITIVE_INFINITY; var maxPitch = Float.NEGATIVE_INFINITY
            for (af in aligned) { minPitch = min(minPitch, af.minPitch); maxPitch = max(maxPitch, af.maxPitch) }
            val requiredHalf = max(abs(minPitch), abs(maxPitch)).coerceIn(0.45f, 1.25f)
            outHFovDeg = 360f; outVFovDeg = Math.toDegrees((requiredHalf * 2f).toDouble()).toFloat().coerceIn(52f, 140f)
            outPanoW = 4096; outPanoH = (2048 * (outVFovDeg / 180f)).roundToInt().coerceIn(512, 2048)
            yawStartPx = 0; pitchStartPx = ((2048 - outPanoH) / 2).coerceAtLeast(0)
        } else if (config.mode == "180") {
            var requiredHFovRad = 0.6f; var minPitch = Float.POSITIVE_INFINITY; var maxPitch = Float.NEGATIVE_INFINITY
            for (af in aligned) {
                minPitch = min(minPitch, af.minPitch); maxPitch = max(maxPitch, af.maxPitch)
                // atan2(fx, fy) is the yaw in the same sin/cos azimuth convention as the
                // projection tables.
                val yaw = atan2(af.pose.fx, af.pose.fy)
                requiredHFovRad = max(requiredHFovRad, abs(wrapPi(yaw - centerHeadingRad)) + af.frame.hFovRad * 0.48f)
            }
            val reqH = requiredHFovRad.coerceIn(1.15f, 2.15f); val reqV = max(abs(minPitch), abs(maxPitch)).coerceIn(0.55f, 1.38f)
            outHFovDeg = Math.toDegrees((reqH * 2f).toDouble()).toFloat().coerceIn(135f, 235f)
            outVFovDeg = Math.toDegrees((reqV * 2f).toDouble()).toFloat().coerceIn(65f, 155f)
            outPanoW = (4096 * (outHFovDeg / 360f)).roundToInt().coerceIn(1400, 2800)
            outPanoH = (2048 * (outVFovDeg / 180f)).roundToInt().coerceIn(720, 1800)
            yawStartPx = ((4096 - outPanoW) / 2).coerceAtLeast(0); pitchStartPx = ((2048 - outPanoH) / 2).coerceAtLeast(0)
        } else {
            // Any other mode renders the full sphere.
            outPanoW = 4096; outPanoH = 2048; outHFovDeg = 360f; outVFovDeg = 180f; yawStartPx = 0; pitchStartPx = 0
        }

        onProgress(36, "seam")
        // The seam grid is about 1/8 of the output, capped at 512×256 and at least 180×90:
        // 4096×2048 gives 512×256, and a ring of 1043 rows gives 130 seam rows.
        val seamW = max(180, (outPanoW / 8).coerceAtMost(512)); val seamH = max(90, (outPanoH / 8).coerceAtMost(256))
        // Only half-sphere mode treats its left and right edges as separate; ring and full sphere
        // wrap around.
        val wrapX = (config.mode != "180")
        // Needs the thumbnails, so it must run before they are cleared below; it also fills the
        // frame gains the renderer reads.
        val seamLabels = computeMultiScaleOptimalSeamsAndGains(aligned, seamW, seamH, centerHeadingRad, outHFovDeg, outVFovDeg, wrapX)

        // Release thumbnail resources to reclaim heap for the final stitching passes
        for (af in aligned) { af.thumbPix = null; af.thumbLuma = null; af.thumbGrad = null }

        // Cells within 3 seam cells of a label change take the blending path during rendering.
        val ribbon = computeSeamRibbonMask(seamLabels, seamW, seamH, bandRadiusSeam = 3, wrapX)
        // Lets the tile loop skip frames and rows that no seam cell assigns to a frame.
        val frameBounds = computeFrameSeamRowBounds(seamLabels, aligned.size, seamW, seamH, outPanoH)

        onProgress(46, "stitch")
        // Output column azimuths at pixel centres, in the same layout as projectTopCandidates so
        // output pixels line up with seam cells.
        val sinAzF = FloatArray(outPanoW); val cosAzF = FloatArray(outPanoW)
        val halfHRad = Math.toRadians((outHFovDeg * 0.5f).toDouble()).toFloat(); val stepHRad = Math.toRadians(outHFovDeg.toDouble()).toFloat() / outPanoW.toFloat()
        for (x in 0 until outPanoW) {
            val aL = (centerHeadingRad - halfHRad) + ((x.toFloat() + 0.5f) * stepHRad)
            sinAzF[x] = sin(aL); cosAzF[x] = cos(aL)
        }
        val halfVRad = Math.toRadians((outVFovDeg * 0.5f).toDouble()).toFloat(); val stepVRad = Math.toRadians(outVFovDeg.toDouble()).toFloat() / outPanoH.toFloat()

        val outBmp = Bitmap.createBitmap(outPanoW, outPanoH, Bitmap.Config.ARGB_8888)

        // Rows are rendered in tiles; the accumulation buffers hold one tile and are reused
        val tileH = 256
        // Sized for a full tile; the last tile may be shorter and uses only the first outPanoW ×
        // tileHCurrent entries.
        val bufSize = outPanoW * tileH
        val accumR = FloatArray(bufSize); val accumG = FloatArray(bufSize); val accumB = FloatArray(bufSize); val accumW = FloatArray(bufSize)
        val hfAccR = FloatArray(bufSize); val hfAccG = FloatArray(bufSize); val hfAccB = FloatArray(bufSize); val hfAccW = FloatArray(bufSize)
        val tileColors = IntArray(bufSize)
        val rowHasCoverage = BooleanArray(outPanoH)
        val seamLP = FloatArray(seamW * seamH); val seamHP = FloatArray(seamW * seamH); val seamTmp = FloatArray(seamW * seamH)
        // Ceiling division: 2048 rows give 8 tiles, and 1043 rows give 5 with a last tile of 19
        // rows.
        val nTiles = (outPanoH + tileH - 1) / tileH
        
        // Output pixel to seam cell scale; 4096 output columns over 512 seam columns gives 1/8.
        val seamScaleX = seamW.toFloat() / outPanoW.toFloat(); val seamScaleY = seamH.toFloat() / outPanoH.toFloat()
        
        for (tile in 0 until nTiles) {
            val ty0 = tile * tileH
            val ty1 = min(outPanoH, ty0 + tileH)
            val tileHCurrent = ty1 - ty0
            val tileSize = outPanoW * tileHCurrent
            
            // Only the part this tile uses is cleared, because the buffers are reused across
            // tiles.
            accumR.fill(0f, 0, tileSize); accumG.fill(0f, 0, tileSize); accumB.fill(0f, 0, tileSize); accumW.fill(0f, 0, tileSize)
            hfAccR.fill(0f, 0, tileSize); hfAccG.fill(0f, 0, tileSize); hfAccB.fill(0f, 0, tileSize); hfAccW.fill(0f, 0, tileSize)
            
            val tileCosP = FloatArray(tileHCurrent); val tileSinP = FloatArray(tileHCurrent)
            for (ly in 0 until tileHCurrent) {
                val py = ty0 + ly
                val pitch = halfVRad - ((py.toFloat() + 0.5f) * stepVRad)
                tileCosP[ly] = cos(pitch)
                tileSinP[ly] = sin(pitch)
            }
            
            // For each frame whose padded row range overlaps the tile, the seam weights are
            // rebuilt and the image is decoded and blurred, so a frame spanning several tiles
            // repeats this work once per tile.
            for (af in aligned) {
                val bandY0 = frameBounds[af.index * 2]; val bandY1 = frameBounds[af.index * 2 + 1]
                // bandY0 > bandY1 marks a frame that owns no seam cell.
                if (bandY0 > bandY1 || bandY1 < ty0 || bandY0 >= ty1) continue
                
                buildFrameSeamWeights(seamLabels, af.index, seamW, seamH, wrapX, seamLP, seamHP, seamTmp)
                
                // A frame that fails to decode here is skipped for this tile.
                val fullBmp = decodeUprightBitmap(af.frame.filePath, 1440) ?: continue
                val srcW = fullBmp.width; val srcH = fullBmp.height
                val srcPix = IntArray(srcW * srcH); fullBmp.getPixels(srcPix, 0, srcW, 0, 0, srcW, srcH); fullBmp.recycle()
                // The radius-16 box blur is the low-frequency band; the sharp sample minus the
                // blurred one is the detail band blended separately near seams.
                val srcBlur = fastSeparableBoxBlur(srcPix, srcW, srcH, radius = 16)
                
                val pose = af.pose
                val rx = pose.rx; val ry = pose.ry; val rz = pose.rz
                val ux = pose.ux; val uy = pose.uy; val uz = pose.uz
                val fx = pose.fx; val fy = pose.fy; val fz = pose.fz
                val invA = af.invTanHalfH; val invB = af.invTanHalfV; val k1 = af.radialK1
                val gainR = af.gainR; val gainG = af.gainG; val gainB = af.gainB
                val maxSrcX = srcW - 1.001f; val maxSrcY = srcH - 1.001f
                val halfVm1 = (srcH - 1) * 0.5f; val halfHm1 = (srcW - 1) * 0.5f
                val seamXm1 = seamW - 1; val seamYm1 = seamH - 1
                
                for (ly in 0 until tileHCurrent) {
                    val py = ty0 + ly
                    if (py < bandY0 || py > bandY1) continue
                    // Seam coordinate of the pixel centre, shifted half a cell so bilinear weights
                    // centre on cells: with a 1/8 scale, row 12 gives 1.0625, so cy0 is 1 and ty
                    // 0.0625; cy1 clamps at the last row.
                    val syAbs = (py.toFloat() + 0.5f) * seamScaleY - 0.5f
                    val cy0 = syAbs.toInt().coerceIn(0, seamYm1)
                    val cy1 = (cy0 + 1).coerceAtMost(seamYm1)
                    val ty = (syAbs - cy0).coerceIn(0f, 1f)
                    val cp = tileCosP[ly]; val sp = tileSinP[ly]; val rowOut = ly * outPanoW
                    val bFz = fz * sp; val bRz = rz * sp; val bUz = sp * uz
                    
                    for (x in 0 until outPanoW) {
                        // Columns use floor because sxAbs is negative for the first few: x 0 at a
                        // 1/8 scale gives -0.4375, so sx0 is -1 and tx 0.5625. With wrapX that -1
                        // becomes the last seam column; otherwise it clamps to 0.
                        val sxAbs = (x.toFloat() + 0.5f) * seamScaleX - 0.5f
                        val sx0 = floor(sxAbs).toInt()
                        val sx1 = sx0 + 1
                        val tx = (sxAbs - sx0).coerceIn(0f, 1f)
                        val cx0: Int; val cx1: Int
                        if (wrapX) { cx0 = ((sx0 % seamW) + seamW) % seamW; cx1 = ((sx1 % seamW) + seamW) % seamW }
                        else { cx0 = sx0.coerceIn(0, seamXm1); cx1 = sx1.coerceIn(0, seamXm1) }
                        val r0i = cy0 * seamW + cx0; val r0r = cy0 * seamW + cx1
                        val r1i = cy1 * seamW + cx0; val r1r = cy1 * seamW + cx1
                        val sx_0 = 1f - tx; val sy_0 = 1f - ty
                        val sw00 = sx_0 * sy_0; val sw10 = sy_0 * tx; val sw01 = sx_0 * ty; val sw11 = tx * ty
                        val bilSeam = seamLP[r0i] * sw00 + seamLP[r0r] * sw10 + seamLP[r1i] * sw01 + seamLP[r1r] * sw11
                        // Pixels where this frame's low-pass weight is negligible are skipped
                        // before any projection work.
                        if (bilSeam <= 0.002f) continue
                        
                        val bx = sinAzF[x] * cp; val by = cosAzF[x] * cp
                        // Same projection as projectTopCandidates but with a looser 0.14 forward
                        // cutoff and a ±0.995 window, so rendering reaches slightly past where
                        // candidates were sampled.
                        val fosc = bx * fx + by * fy + bFz; if (fosc <= 0.14f) continue
                        val invF = 1f / fosc
                        val lx = (bx * rx + by * ry + bRz) * invF; val ly_ = (bx * ux + by * uy + bUz) * invF
                        val radialWeight = if (abs(k1) > 1e-5f) (lx * lx + ly_ * ly_) * k1 + 1f else 1f
                        val cx = lx * radialWeight * invA; if (cx <= -0.995f || cx >= 0.995f) continue
                        val cy = ly_ * radialWeight * invB; if (cy <= -0.995f || cy >= 0.995f) continue
                        
                        // Brightness is multiplied by 1 + 0.08·(cx² + cy²): 1 at the centre, 1.08
                        // at a side midpoint and 1.16 in a corner.
                        val vignette = (cx * cx + cy * cy) * 0.08f + 1f
                        // Clamping to size - 1.001 keeps x0 + 1 and y0 + 1 inside the image for
                        // the bilinear taps.
                        val fx_ = (cx * halfHm1 + halfHm1).coerceIn(0f, maxSrcX)
                        val fy_ = (halfVm1 - cy * halfVm1).coerceIn(0f, maxSrcY)
                        val x0 = fx_.toInt(); val y0 = fy_.toInt()
                        val tx_ = fx_ - x0; val ty_ = fy_ - y0
                        val i00 = y0 * srcW + x0; val i10 = i00 + 1; val i01 = i00 + srcW; val i11 = i01 + 1
                        val w00 = (1f - tx_) * (1f - ty_); val w10 = (1f - ty_) * tx_; val w01 = (1f - tx_) * ty_; val w11 = ty_ * tx_
                        val c00 = srcPix[i00]; val c10 = srcPix[i10]
                        val c01 = srcPix[i01]; val c11 = srcPix[i11]
                        // Bilinear sample of the sharp image with gain and vignette applied;
                        // values may exceed 255 until the final clamp.
                        val origR = ((((c00 shr 16) and 0xFF) * w00 + ((c10 shr 16) and 0xFF) * w10 + ((c01 shr 16) and 0xFF) * w01 + ((c11 shr 16) and 0xFF) * w11) * gainR) * vignette
                        val origG = ((((c00 shr 8) and 0xFF) * w00 + ((c10 shr 8) and 0xFF) * w10 + ((c01 shr 8) and 0xFF) * w01 + ((c11 shr 8) and 0xFF) * w11) * gainG) * vignette
                        val origB = (((c00 and 0xFF) * w00 + (c10 and 0xFF) * w10 + (c01 and 0xFF) * w01 + (c11 and 0xFF) * w11) * gainB) * vignette
                        
                        val ridx = rowOut + x
                        // Assigns rather than adds, so anything earlier frames accumulated at this
                        // pixel is replaced, and the detail layer is set to 0 with weight 1 so the
                        // resolve step returns exactly this sample unless a later frame adds to
                        // it.
                        if (!ribbon[r0i] && !ribbon[r0r] && !ribbon[r1i] && !ribbon[r1r] && bilSeam >= 0.995f) {
                            // Deep inside this frame's region: take the sharp sample as is
                            accumR[ridx] = origR; accumG[ridx] = origG; accumB[ridx] = origB; accumW[ridx] = 1f
                            hfAccR[ridx] = 0f; hfAccG[ridx] = 0f; hfAccB[ridx] = 0f; hfAccW[ridx] = 1f
                        } else {
                            // Near seams the pixel is a sum over frames: blurred colour weighted
                            // by the wide low-pass mask and detail (sharp minus blurred) weighted
                            // by the narrower high-pass mask, each normalised separately in the
                            // resolve step.
                            val hpMask = seamHP[r0i] * sw00 + seamHP[r0r] * sw10 + seamHP[r1i] * sw01 + seamHP[r1r] * sw11
                            val c00b = srcBlur[i00]; val c10b = srcBlur[i10]
                            val c01b = srcBlur[i01]; val c11b = srcBlur[i11]
                            val blurR = ((((c00b shr 16) and 0xFF) * w00 + ((c10b shr 16) and 0xFF) * w10 + ((c01b shr 16) and 0xFF) * w01 + ((c11b shr 16) and 0xFF) * w11) * gainR) * vignette
                            val blurG = ((((c00b shr 8) and 0xFF) * w00 + ((c10b shr 8) and 0xFF) * w10 + ((c01b shr 8) and 0xFF) * w01 + ((c11b shr 8) and 0xFF) * w11) * gainG) * vignette
                            val blurB = (((c00b and 0xFF) * w00 + (c10b and 0xFF) * w10 + (c01b and 0xFF) * w01 + (c11b and 0xFF) * w11) * gainB) * vignette
                            accumR[ridx] += blurR * bilSeam; accumG[ridx] += blurG * bilSeam; accumB[ridx] += blurB * bilSeam; accumW[ridx] += bilSeam
                            // The small floor keeps hfAccW above zero wherever this frame
                            // contributes, so detail has a defined average even where hpMask is 0.
                            val hpW = max(hpMask, 0.001f * bilSeam)
                            hfAccR[ridx] += (origR - blurR) * hpW; hfAccG[ridx] += (origG - blurG) * hpW; hfAccB[ridx] += (origB - blurB) * hpW; hfAccW[ridx] += hpW
                        }
                    }
                }
            }
            
            // Resolves the tile: colour is the low-band weighted mean plus the detail weighted
            // mean, clamped to 0..255. Pixels with no weight stay fully transparent (0) so
            // fillUncoveredRegionsSmooth can find them. A row counts as covered when more than
            // 1/12 of its pixels have colour, more than 341 of 4096.
            for (ly in 0 until tileHCurrent) {
                val rowOut = ly * outPanoW
                var covered = 0
                for (x in 0 until outPanoW) {
                    val ridx = rowOut + x
                    val wSum = accumW[ridx]
                    if (wSum > 0.0001f) {
                        val invAccum = 1f / wSum
                        val hfW = hfAccW[ridx]
                        val invHf = if (hfW > 0.0001f) 1f / hfW else 0f
                        val r = (accumR[ridx] * invAccum + hfAccR[ridx] * invHf).roundToInt().coerceIn(0, 255)
                        val g = (accumG[ridx] * invAccum + hfAccG[ridx] * invHf).roundToInt().coerceIn(0, 255)
                        val b = (accumB[ridx] * invAccum + hfAccB[ridx] * invHf).roundToInt().coerceIn(0, 255)
                        tileColors[ridx] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                        covered++
                    } else {
                        tileColors[ridx] = 0
                    }
                }
                rowHasCoverage[ty0 + ly] = covered > outPanoW / 12
            }
            
            // Writes rows ty0 until ty1 into the output bitmap in one call.
            outBmp.setPixels(tileColors, 0, outPanoW, 0, ty0, outPanoW, tileHCurrent)
            // Progress runs from 46 to 90 across the tiles.
            onProgress((((tile + 1).toFloat() / nTiles * 44f).roundToInt() + 46).coerceIn(46, 90), "stitch")
        }
        
        onProgress(92, "blend")
        // Relies on the alpha left by the render loop: zero-alpha pixels are the holes it fills.
        fillUncoveredRegionsSmooth(outBmp, rowHasCoverage)
        onProgress(96, "metadata")
        config.outputFile.parentFile?.mkdirs()
        // JPEG stores no alpha, so holes must be filled before this point.
        FileOutputStream(config.outputFile).use { stream ->
            outBmp.compress(Bitmap.CompressFormat.JPEG, 92, stream)
            stream.flush()
        }
        // The bitmap is recycled before metadata is written; only the file is used from here on.
        outBmp.recycle()
        // Embeds GPano metadata giving the 4096×2048 full size, the cropped size and offsets, the
        // heading, two zero values, the projection type and the optional location.
        XmpGpanoWriter.writeMetadata(
            config.outputFile,
            XmpGpanoWriter.GpanoMeta(
                4096, 2048, outPanoW, outPanoH, yawStartPx, pitchStartPx, config.poseHeadingDeg, 0f, 0f,
                "equirectangular", config.latitude, config.longitude, config.altitude
            )
        )
        onProgress(100, "done")
        // The returned sizes match the JPEG written above, and hFovDeg and vFovDeg give the angles
        // it covers.
        return StitchResult(config.outputFile, config.mode, outPanoW, outPanoH, 4096, 2048, outHFovDeg, outVFovDeg, config.poseHeadingDeg)
    }

    /**
     * Wraps an angle into [-π, π] by whole turns, one loop pass per extra turn: 4 rad becomes
     * about -2.283.
     */
    private fun wrapPi(rad: Float): Float {
        var r = rad
        while (r > PI) r -= 6.2831855f
        while (r < -PI) r += 6.2831855f
        return r
    }

    /**
     * One captured photo: the image path, a 3×3 rotation matrix read as nine floats at indices
     * 0..8, and the field of view in radians. As a data class with a FloatArray field, its
     * equality and hashCode compare the array by reference, not by content.
     */
    data class CapturedFrame(
        val filePath: String,
        val rotMatrix: FloatArray,
        val hFovRad: Float,
        val vFovRad: Float,
    )

    /**
     * mode "ring" or "180" selects a cropped layout and any other value gives a full sphere.
     * poseHeadingDeg centres the output horizontally, and the location fields are only passed to
     * the metadata.
     */
    data class StitchConfig(
        val mode: String,
        val poseHeadingDeg: Float,
        val outputFile: File,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val altitude: Double? = null,
    )

    /**
     * width and height are the cropped output size; fullPanoWidth and fullPanoHeight are always
     * 4096×2048 as stitch fills them.
     */
    data class StitchResult(
        val outputFile: File,
        val mode: String,
        val width: Int,
        val height: Int,
        val fullPanoWidth: Int,
        val fullPanoHeight: Int,
        val hFovDeg: Float,
        val vFovDeg: Float,
        val poseHeadingDeg: Float,
    )

}
