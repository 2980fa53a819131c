/*
 * Finds corner keypoints in grayscale frames, matches them between frames that face roughly the
 * same way, and refines the frame orientations plus a shared field-of-view scale and radial
 * coefficient. extractFeatures runs once per frame and produces FrameFeatures.
 * solveBundleAdjustment takes those features indexed the same way as the poses list, so features
 * must hold at least poses.size entries. It pairs frames, matches descriptors near each keypoint's
 * predicted world ray, keeps matches that agree with a RANSAC rotation, then iterates per-frame
 * rotation updates. It mutates the PoseBasis objects in place and reports progress from 0 to 50
 * while matching and from 50 to 100 while refining.
 */
package com.briverix.fieldapp.pro.photosphere

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object PhotoSphereBundleAdjuster {

    /**
     * ux and uy are pixel coordinates rescaled so the image centre is 0, and desc is zero-mean
     * with unit length, so the dot product of two descriptors is their normalized
     * cross-correlation.
     */
    data class Keypoint(
        val ux: Float,      // -1..1
        val uy: Float,      // -1..1 (+up)
        val desc: FloatArray // normalized 7x7 descriptor
    )

    data class FrameFeatures(
        val frameIndex: Int,
        val keypoints: List<Keypoint>,
        val hFovRad: Float,
        val vFovRad: Float
    )

    /**
     * Holds three axis vectors in world coordinates, which localToWorld uses as the columns of the
     * frame's rotation; the fields are mutable because applyRodriguesLeft rewrites them during
     * refinement.
     */
    data class PoseBasis(
        var rx: Float, var ry: Float, var rz: Float,
        var ux: Float, var uy: Float, var uz: Float,
        var fx: Float, var fy: Float, var fz: Float
    )

    /**
     * frameTieCounts counts verified ties per frame, and each accepted match adds to both of its
     * frames.
     */
    data class BundleResult(
        val fovScale: Float,
        val radialK1: Float,
        val verifiedTiePoints: Int,
        val frameTieCounts: IntArray
    )

    /**
     * frameA and frameB index the features and poses lists, and kpA and kpB index the keypoints of
     * those frames.
     */
    data class TieMatch(
        val frameA: Int,
        val kpA: Int,
        val frameB: Int,
        val kpB: Int
    )

    /**
     * Rotates every axis by angle |w| about the direction of w in world coordinates, then
     * re-orthonormalizes so rounding errors do not build up over many updates. A vector shorter
     * than 1e-7 is skipped so the axis division cannot blow up.
     */
    private fun applyRodriguesLeft(p: PoseBasis, wx: Float, wy: Float, wz: Float) {
        val theta = sqrt(wx * wx + wy * wy + wz * wz)
        if (theta < 1e-7f) return

        val ax = wx / theta
        val ay = wy / theta
        val az = wz / theta

        val c = cos(theta)
        val s = sin(theta)
        val oneMinusC = 1f - c

        /**
         * Rodrigues rotation: v·cos + (a×v)·sin + a(a·v)(1−cos), with a as the unit axis.
         */
        fun rotVec(vx: Float, vy: Float, vz: Float): Triple<Float, Float, Float> {
            val dot = ax * vx + ay * vy + az * vz
            val crossX = ay * vz - az * vy
            val crossY = az * vx - ax * vz
            val crossZ = ax * vy - ay * vx
            return Triple(
                vx * c + crossX * s + ax * dot * oneMinusC,
                vy * c + crossY * s + ay * dot * oneMinusC,
                vz * c + crossZ * s + az * dot * oneMinusC
            )
        }

        val (nrx0, nry0, nrz0) = rotVec(p.rx, p.ry, p.rz)
        // The up axis is not rotated; u is rebuilt below as r × f from the orthonormalized pair.
        val (nfx0, nfy0, nfz0) = rotVec(p.fx, p.fy, p.fz)

        var nfx = nfx0
        var nfy = nfy0
        var nfz = nfz0
        /**
         * The lower bound stops a division by zero if the vector degenerates.
         */
        val nfLen = sqrt(nfx * nfx + nfy * nfy + nfz * nfz).coerceAtLeast(1e-6f)
        nfx /= nfLen
        nfy /= nfLen
        nfz /= nfLen

        /**
         * Gram–Schmidt step that removes from r its component along the new f, which keeps r
         * perpendicular to f.
         */
        val dotRF = nrx0 * nfx + nry0 * nfy + nrz0 * nfz
        var nrx = nrx0 - dotRF * nfx
        var nry = nry0 - dotRF * nfy
        var nrz = nrz0 - dotRF * nfz
        val nrLen = sqrt(nrx * nrx + nry * nry + nrz * nrz).coerceAtLeast(1e-6f)
        nrx /= nrLen
        nry /= nrLen
        nrz /= nrLen

        val nux = nry * nfz - nrz * nfy
        val nuy = nrz * nfx - nrx * nfz
        val nuz = nrx * nfy - nry * nfx

        p.rx = nrx
        p.ry = nry
        p.rz = nrz
        p.ux = nux
        p.uy = nuy
        p.uz = nuz
        p.fx = nfx
        p.fy = nfy
        p.fz = nfz
    }

    /**
     * Samples a 7×7 grid at stride 2, covering a 13×13 pixel window centred on (cx, cy), so the
     * centre must lie at least 6 pixels from every image border. The samples are mean-subtracted
     * and scaled to unit length.
     */
    private fun buildPatchDescriptor(luma: FloatArray, w: Int, cx: Int, cy: Int): FloatArray? {
        val out = FloatArray(49)
        var idx = 0
        var mean = 0f
        var q = -6
        while (q <= 6) {
            val row = (cy + q) * w
            var p = -6
            while (p <= 6) {
                val v = luma[row + cx + p]
                out[idx++] = v
                mean += v
                p += 2
            }
            q += 2
        }
        mean /= 49f
        var norm = 0f
        for (i in 0 until 49) {
            val d = out[i] - mean
            out[i] = d
            norm += d * d
        }
        // Rejects flat patches: 320/49 ≈ 6.5, so a patch whose RMS deviation from its mean is
        // below about 2.56 luma units returns null.
        if (norm < 320f) return null
        val inv = 1f / sqrt(norm)
        for (i in 0 until 49) out[i] *= inv
        return out
    }

    /**
     * TRIAD construction that builds an orthonormal frame (a1, e = unit a1×a2, f = a1×e) and a
     * matching frame (b1, g, h), then writes R = Σ b·aᵀ row-major into outR. R maps a1 onto b1 and
     * the a1–a2 plane onto the b1–b2 plane, and it is a proper rotation only if a1 and b1 are unit
     * vectors. Returns false when either pair is nearly collinear.
     */
    private fun computeTriadRotation(
        a1x: Float, a1y: Float, a1z: Float,
        a2x: Float, a2y: Float, a2z: Float,
        b1x: Float, b1y: Float, b1z: Float,
        b2x: Float, b2y: Float, b2z: Float,
        outR: FloatArray
    ): Boolean {
        val cx = a1y * a2z - a1z * a2y
        val cy = a1z * a2x - a1x * a2z
        val cz = a1x * a2y - a1y * a2x
        val cl = sqrt(cx * cx + cy * cy + cz * cz)
        if (cl < 1e-4f) return false

        val ex = cx / cl
        val ey = cy / cl
        val ez = cz / cl

        val fx = a1y * ez - a1z * ey
        val fy = a1z * ex - a1x * ez
        val fz = a1x * ey - a1y * ex

        val dx = b1y * b2z - b1z * b2y
        val dy = b1z * b2x - b1x * b2z
        val dz = b1x * b2y - b1y * b2x
        val dl = sqrt(dx * dx + dy * dy + dz * dz)
        if (dl < 1e-4f) return false

        val gx = dx / dl
        val gy = dy / dl
        val gz = dz / dl

        val hx = b1y * gz - b1z * gy
        val hy = b1z * gx - b1x * gz
        val hz = b1x * gy - b1y * gx

        outR[0] = b1x * a1x + gx * ex + hx * fx
        outR[1] = b1x * a1y + gx * ey + hx * fy
        outR[2] = b1x * a1z + gx * ez + hx * fz

        outR[3] = b1y * a1x + gy * ex + hy * fx
        outR[4] = b1y * a1y + gy * ey + hy * fy
        outR[5] = b1y * a1z + gy * ez + hy * fz

        outR[6] = b1z * a1x + ex * gz + fx * hz
        outR[7] = b1z * a1y + ey * gz + fy * hz
        outR[8] = b1z * a1z + gz * ez + hz * fz
        return true
    }

    /**
     * Returns positions within rawA and rawB, not keypoint indices, for the largest set of
     * candidate matches that one rotation maps onto each other within the cosine threshold. The
     * rays are already in world space, so pass 0 tests the identity rotation. The remaining passes
     * test rotations built from two random candidates. Returns an empty list when there are fewer
     * than 6 candidates.
     */
    private fun runSphericalRansac(
        rawA: List<Int>,
        rawB: List<Int>,
        raysI: FloatArray,
        raysJ: FloatArray,
        inlierCosThresh: Float
    ): List<Int> {
        val n = rawA.size
        if (n < 6) return emptyList()

        var bestInliers = ArrayList<Int>()
        // Caps the passes at the number of unordered pairs, limited to 65. For n = 8 that gives
        // 28, and the inclusive loop below adds the identity pass, for 29 passes.
        val iterations = minOf(65, (n * (n - 1)) / 2)
        val r = FloatArray(9)

        // Deterministic LCG seeded from the candidate count.
        var state = n * 31 + 1337
        fun nextRand(maxExclusive: Int): Int {
            // Int overflow wraps silently. Bits 16–30 give a value in 0..32767 before the modulo,
            // so the same candidate count always gives the same sample sequence.
            state = (state * 1103515245) + 12345
            return ((state ushr 16) and 0x7fff) % maxExclusive
        }

        for (iter in 0..iterations) {
            if (iter == 0) {
                r[0] = 1f; r[1] = 0f; r[2] = 0f
                r[3] = 0f; r[4] = 1f; r[5] = 0f
                r[6] = 0f; r[7] = 0f; r[8] = 1f
            } else {
                val i1 = nextRand(n)
                var i2 = nextRand(n)
                // Two equal indices would make the rays collinear, so the second index moves to
                // the next candidate.
                if (i2 == i1) i2 = (i1 + 1) % n

                val ai1 = rawA[i1] * 3
                val bi1 = rawB[i1] * 3
                val ai2 = rawA[i2] * 3
                val bi2 = rawB[i2] * 3

                val a1x = raysI[ai1]; val a1y = raysI[ai1 + 1]; val a1z = raysI[ai1 + 2]
                val a2x = raysI[ai2]; val a2y = raysI[ai2 + 1]; val a2z = raysI[ai2 + 2]
                val b1x = raysJ[bi1]; val b1y = raysJ[bi1 + 1]; val b1z = raysJ[bi1 + 2]
                val b2x = raysJ[bi2]; val b2y = raysJ[bi2 + 1]; val b2z = raysJ[bi2 + 2]

                val angA = a1x * a2x + a1y * a2y + a1z * a2z
                val angB = b1x * b2x + b1y * b2y + b1z * b2z
                // A rotation preserves angles, so a sample is skipped if its two rays in frame i
                // lie within about 10° of each other (|cos| > 0.985) or if their dot products in
                // the two frames differ by more than 0.015.
                if (abs(angA) > 0.985f || abs(angA - angB) > 0.015f) continue

                if (!computeTriadRotation(a1x, a1y, a1z, a2x, a2y, a2z, b1x, b1y, b1z, b2x, b2y, b2z, r)) continue
                // The trace of a rotation is 1 + 2cosθ, so a trace ≥ 2.97 means cosθ ≥ 0.985. Only
                // hypotheses that stay within about 10° of the current alignment are kept.
                if (r[0] + r[4] + r[8] < 2.97f) continue
            }

            val inliers = ArrayList<Int>(n)
            for (idx in 0 until n) {
                val ai = rawA[idx] * 3
                val bi = rawB[idx] * 3

                val ax = raysI[ai]
                val ay = raysI[ai + 1]
                val az = raysI[ai + 2]

                val rx = r[0] * ax + r[1] * ay + r[2] * az
                val ry = r[3] * ax + r[4] * ay + r[5] * az
                val rz = r[6] * ax + r[7] * ay + r[8] * az

                val dot = rx * raysJ[bi] + ry * raysJ[bi + 1] + rz * raysJ[bi + 2]
                if (dot >= inlierCosThresh) inliers.add(idx)
            }

            // The comparison is strict, so on a tie the earlier hypothesis stays, and the identity
            // wins any tie.
            if (inliers.size > bestInliers.size) {
                bestInliers = inliers
            }
        }

        return bestInliers
    }

    /**
     * Harris-style corner detector over a row-major w×h luma buffer. Responses are computed every
     * 3 pixels from central-difference gradients at 9 points of a 5×5 window. Each cell of a 12×16
     * grid keeps up to two corners, and frames smaller than 64 pixels on either side yield no
     * keypoints.
     */
    fun extractFeatures(
        frameIndex: Int,
        luma: FloatArray,
        w: Int,
        h: Int,
        hFovRad: Float,
        vFovRad: Float
    ): FrameFeatures {
        val margin = 12
        if (w < 64 || h < 64) {
            return FrameFeatures(frameIndex, emptyList(), hFovRad, vFovRad)
        }

        val gridX = 12
        val gridY = 16
        val bestResp = FloatArray(gridX * gridY) { 0f }
        val bestPx = IntArray(gridX * gridY) { -1 }
        val bestPy = IntArray(gridX * gridY) { -1 }
        val secondResp = FloatArray(gridX * gridY) { 0f }
        val secondPx = IntArray(gridX * gridY) { -1 }
        val secondPy = IntArray(gridX * gridY) { -1 }

        val step = 3
        val harrisK = 0.055f
        val th = 18000f

        var y = margin
        while (y < h - margin) {
            // Maps y into a grid row. For h = 480 the span is 456, so y = 12 gives row 0 and y =
            // 467 gives (455·16)/456 = 15.
            val gy = (((y - margin) * gridY) / maxOf(1, h - margin * 2)).coerceIn(0, gridY - 1)
            var x = margin
            while (x < w - margin) {
                var sxx = 0f
                var syy = 0f
                var sxy = 0f
                var q = -2
                while (q <= 2) {
                    val row = (y + q) * w
                    val rowU = row - w
                    val rowD = row + w
                    var p = -2
                    while (p <= 2) {
                        val idx = row + x + p
                        val gxr = luma[idx + 1] - luma[idx - 1]
                        val gyr = luma[rowD + x + p] - luma[rowU + x + p]
                        sxx += gxr * gxr
                        syy += gyr * gyr
                        sxy += gxr * gyr
                        p += 2
                    }
                    q += 2
                }

                val tr = sxx + syy
                val det = sxx * syy - sxy * sxy
                // Harris response det − k·tr². The threshold th is absolute, so it depends on the
                // scale of the luma values.
                val resp = det - harrisK * tr * tr
                if (resp > th) {
                    val gx = (((x - margin) * gridX) / maxOf(1, w - margin * 2)).coerceIn(0, gridX - 1)
                    val cell = gy * gridX + gx
                    // A new best that is more than 7 pixels from the old best in x or y demotes
                    // the old best to second place. A new best closer than that replaces the old
                    // best outright, which suppresses near-duplicates.
                    if (resp > bestResp[cell]) {
                        if (abs(x - bestPx[cell]) > 7 || abs(y - bestPy[cell]) > 7) {
                            secondResp[cell] = bestResp[cell]
                            secondPx[cell] = bestPx[cell]
                            secondPy[cell] = bestPy[cell]
                        }
                        bestResp[cell] = resp
                        bestPx[cell] = x
                        bestPy[cell] = y
                    } else if (resp > secondResp[cell] && (abs(x - bestPx[cell]) > 7 || abs(y - bestPy[cell]) > 7)) {
                        secondResp[cell] = resp
                        secondPx[cell] = x
                        secondPy[cell] = y
                    }
                }
                x += step
            }
            y += step
        }

        val keypoints = ArrayList<Keypoint>(gridX * gridY * 2)
        // Normalization puts pixel 0 at −1 and pixel w−1 at +1, and flips y so that up is
        // positive. For w = 640, cx = 319.5, so px = 12 gives ux ≈ −0.962.
        val cx = (w - 1) * 0.5f
        val cy = (h - 1) * 0.5f
        fun addKp(px: Int, py: Int) {
            if (px < margin || py < margin) return
            val d = buildPatchDescriptor(luma, w, px, py) ?: return
            val ux = (px - cx) / cx
            val uy = (cy - py) / cy
            keypoints.add(Keypoint(ux, uy, d))
        }

        // A position of −1 marks an empty slot, so only filled slots are described.
        for (i in 0 until gridX * gridY) {
            if (bestPx[i] >= 0) addKp(bestPx[i], bestPy[i])
            if (secondPx[i] >= 0) addKp(secondPx[i], secondPy[i])
        }

        return FrameFeatures(frameIndex, keypoints, hFovRad, vFovRad)
    }

    /**
     * Converts normalized image coordinates to a unit ray whose third component is the forward
     * direction. Example: ux = 1, uy = 0, tanHalfH = tan 30° ≈ 0.577, fovScale = 1, k1 = 0 gives
     * (0.577, 0, 1)/1.155 = (0.5, 0, 0.866), which is 30° off axis.
     */
    fun pixelToLocalRay(
        ux: Float,
        uy: Float,
        tanHalfH: Float,
        tanHalfV: Float,
        fovScale: Float,
        k1: Float,
        out: FloatArray
    ) {
        var rx = ux * tanHalfH * fovScale
        var ry = uy * tanHalfV * fovScale
        if (abs(k1) > 1e-5f) {
            val baseX = rx
            val baseY = ry
            // Two fixed-point passes invert the distortion by dividing the undistorted base by 1 +
            // k1·r², where r² is taken from the previous estimate.
            repeat(2) {
                val r2 = rx * rx + ry * ry
                // Capping r² at 2.5 and clamping the divisor to [0.65, 1.45] bounds the correction
                // even for extreme coordinates or k1 values.
                val den = (1f + k1 * r2.coerceAtMost(2.5f)).coerceIn(0.65f, 1.45f)
                rx = baseX / den
                ry = baseY / den
            }
        }
        val inv = 1f / sqrt(rx * rx + ry * ry + 1f)
        out[0] = rx * inv
        out[1] = ry * inv
        out[2] = inv
    }

    /**
     * Multiplies by the matrix whose columns are r, u and f, so local x runs along r, local y
     * along u and local z along f.
     */
    private fun localToWorld(p: PoseBasis, lx: Float, ly: Float, lz: Float, out: FloatArray) {
        out[0] = p.rx * lx + p.ux * ly + p.fx * lz
        out[1] = p.ry * lx + p.uy * ly + p.fy * lz
        out[2] = lx * p.rz + ly * p.uz + lz * p.fz
    }

    /**
     * Sums the Huber loss of the chord distance between the two world rays of each tie,
     * recomputing the rays from the candidate intrinsics instead of reading the cached local rays.
     * It evaluates every k-th match, with k = size/1200 rounded down and at least 1. For 3000
     * matches k = 2 and 1500 terms are summed. Within one solve the list is unchanged, so costs
     * stay comparable.
     */
    private fun evalTotalHuberCost(
        matches: ArrayList<TieMatch>,
        features: List<FrameFeatures>,
        tanH: FloatArray,
        tanV: FloatArray,
        poses: List<PoseBasis>,
        huberDelta: Float,
        fovScale: Float,
        radialK1: Float
    ): Float {
        val ra = FloatArray(3)
        val rb = FloatArray(3)
        val wa = FloatArray(3)
        val wb = FloatArray(3)
        var cost = 0f

        val sampleStep = maxOf(1, matches.size / 1200)
        var mi = 0
        while (mi < matches.size) {
            val m = matches[mi]
            val kpA = features[m.frameA].keypoints[m.kpA]
            val kpB = features[m.frameB].keypoints[m.kpB]
            pixelToLocalRay(kpA.ux, kpA.uy, tanH[m.frameA], tanV[m.frameA], fovScale, radialK1, ra)
            pixelToLocalRay(kpB.ux, kpB.uy, tanH[m.frameB], tanV[m.frameB], fovScale, radialK1, rb)
            localToWorld(poses[m.frameA], ra[0], ra[1], ra[2], wa)
            localToWorld(poses[m.frameB], rb[0], rb[1], rb[2], wb)

            val ddx = wa[0] - wb[0]
            val ddy = wa[1] - wb[1]
            val ddz = wa[2] - wb[2]
            val d = sqrt(ddx * ddx + ddy * ddy + ddz * ddz)
            cost += if (d <= huberDelta) {
                0.5f * d * d
            } else {
                huberDelta * (d - 0.5f * huberDelta)
            }
            mi += sampleStep
        }
        return cost
    }

    /**
     * Refills the per-keypoint cache of unit local rays, three floats each. It must run after
     * every change to fovScale or radialK1, because the pose update loop reads only this cache.
     */
    private fun rebuildLocalRays(
        frames: Int,
        features: List<FrameFeatures>,
        localRays: Array<FloatArray>,
        tanH: FloatArray,
        tanV: FloatArray,
        fovScale: Float,
        radialK1: Float
    ) {
        val tmp = FloatArray(3)
        for (f in 0 until frames) {
            val kps = features[f].keypoints
            val out = localRays[f]
            val th = tanH[f]
            val tv = tanV[f]
            var k = 0
            while (k < kps.size) {
                val kp = kps[k]
                pixelToLocalRay(kp.ux, kp.uy, th, tv, fovScale, radialK1, tmp)
                out[k * 3] = tmp[0]; out[k * 3 + 1] = tmp[1]; out[k * 3 + 2] = tmp[2]
                k++
            }
        }
    }

    /**
     * Solves a symmetric 3×3 system through its cofactors (adjugate divided by the determinant).
     * Returns null when |det| < 1e-8.
     */
    private fun solveSym3x3(
        a00: Float, a01: Float, a02: Float,
        a11: Float, a12: Float,
        a22: Float,
        b0: Float, b1: Float, b2: Float
    ): FloatArray? {
        val c00 = a11 * a22 - a12 * a12
        val c01 = a02 * a12 - a01 * a22
        val c02 = a01 * a12 - a02 * a11
        val det = a00 * c00 + a01 * c01 + a02 * c02
        if (abs(det) < 1e-8f) return null
        val invDet = 1f / det
        val c11 = a00 * a22 - a02 * a02
        val c12 = a02 * a01 - a12 * a00
        val c22 = a00 * a11 - a01 * a01
        return floatArrayOf(
            (c00 * b0 + c01 * b1 + c02 * b2) * invDet,
            (c01 * b0 + c11 * b1 + c12 * b2) * invDet,
            (c02 * b0 + c12 * b1 + c22 * b2) * invDet
        )
    }

    /**
     * Returns fovScale 1 and k1 0 with poses untouched when there is at most one pose or fewer
     * than 20 verified ties.
     */
    fun solveBundleAdjustment(
        features: List<FrameFeatures>,
        poses: List<PoseBasis>,
        onProgress: (Int) -> Unit
    ): BundleResult {
        val n = poses.size
        val frameTieCounts = IntArray(n)
        if (n <= 1) {
            return BundleResult(1f, 0f, 0, frameTieCounts)
        }

        val tanH = FloatArray(n) { tan(features[it].hFovRad * 0.5f) }
        val tanV = FloatArray(n) { tan(features[it].vFovRad * 0.5f) }

        // World rays per frame for matching.
        val worldRays = Array(n) { FloatArray(0) }
        // Computes world rays once from the starting poses with nominal intrinsics. They serve
        // only for pairing, matching and RANSAC, and refinement does not update them.
        run {
            val tmp = FloatArray(3)
            val world = FloatArray(3)
            for (i in 0 until n) {
                val kps = features[i].keypoints
                val arr = FloatArray(kps.size * 3)
                var k = 0
                while (k < kps.size) {
                    val kp = kps[k]
                    pixelToLocalRay(kp.ux, kp.uy, tanH[i], tanV[i], 1f, 0f, tmp)
                    localToWorld(poses[i], tmp[0], tmp[1], tmp[2], world)
                    arr[k * 3] = world[0]
                    arr[k * 3 + 1] = world[1]
                    arr[k * 3 + 2] = world[2]
                    k++
                }
                worldRays[i] = arr
            }
        }

        val pairs = ArrayList<Pair<Int, Int>>()
        // Pairs frames whose forward axes lie within 58° of each other, skipping frames with fewer
        // than 12 keypoints, and checks every pair of frames.
        val pairCosThresh = cos(Math.toRadians(58.0)).toFloat()
        for (i in 0 until n) {
            if (features[i].keypoints.size < 12) continue
            for (j in i + 1 until n) {
                if (features[j].keypoints.size < 12) continue
                val dot = poses[i].fx * poses[j].fx + poses[i].fy * poses[j].fy + poses[i].fz * poses[j].fz
                if (dot >= pairCosThresh) {
                    pairs.add(i to j)
                }
            }
        }

        val matches = ArrayList<TieMatch>(pairs.size * 24)
        // Searches for a match only among keypoints whose predicted world rays lie within 7.5°.
        // RANSAC inliers must agree within 0.95°.
        val cosNearThresh = cos(Math.toRadians(7.5)).toFloat()
        val ransacCosThresh = cos(Math.toRadians(0.95)).toFloat()
        var pairIter = 0
        for ((i, j) in pairs) {
            pairIter++
            val ai = features[i].keypoints
            val bj = features[j].keypoints
            val ri = worldRays[i]
            val rj = worldRays[j]
            val rawA = ArrayList<Int>(48)
            val rawB = ArrayList<Int>(48)

            for (ak in ai.indices) {
                val ii = ak * 3
                val ix = ri[ii]
                val iy = ri[ii + 1]
                val iz = ri[ii + 2]
                val da = ai[ak].desc

                var best = -1f
                var second = -1f
                var bestK = -1
                for (bk in bj.indices) {
                    val jj = bk * 3
                    val dot = ix * rj[jj] + iy * rj[jj + 1] + iz * rj[jj + 2]
                    if (dot < cosNearThresh) continue
                    val db = bj[bk].desc
                    var ncc = 0f
                    var q = 0
                    while (q < 49) {
                        ncc += da[q] * db[q]
                        q++
                    }
                    if (ncc > best) {
                        second = best
                        best = ncc
                        bestK = bk
                    } else if (ncc > second) {
                        second = ncc
                    }
                }

                // Requires NCC ≥ 0.78 and a ratio test on 1 − NCC. With best 0.90 and second 0.85,
                // 0.10 < 0.15·0.86 = 0.129 passes; with second 0.89, 0.10 ≥ 0.0946 fails. With
                // only one candidate, second stays −1 and the test passes.
                if (bestK >= 0 && best >= 0.78f) {
                    val ratioOk = (1f - best) < (1f - second).coerceAtLeast(0.0001f) * 0.86f
                    if (ratioOk) {
                        rawA.add(ak)
                        rawB.add(bestK)
                    }
                }
            }

            if (rawA.size >= 6) {
                val inlierPairs = runSphericalRansac(
                    rawA = rawA,
                    rawB = rawB,
                    raysI = ri,
                    raysJ = rj,
                    inlierCosThresh = ransacCosThresh
                )
                // A frame pair contributes only if at least 6 inliers survive, and then the count
                // goes to both frames.
                if (inlierPairs.size >= 6) {
                    for (k in inlierPairs) {
                        matches.add(TieMatch(i, rawA[k], j, rawB[k]))
                    }
                    frameTieCounts[i] += inlierPairs.size
                    frameTieCounts[j] += inlierPairs.size
                }

                // Reports progress on pairs 1, 9, 17 and so on, scaled into 0..50. The report runs
                // only for pairs that reached RANSAC.
                if (((pairIter - 1) and 7) == 0) {
                    onProgress(((pairIter.toFloat() / max(1, pairs.size)) * 50f).roundToInt())
                }
            }
        }

        if (matches.size < 20) {
            onProgress(100)
            return BundleResult(1f, 0f, matches.size, frameTieCounts)
        }

        // Each match is listed under both of its frames, so every frame's update sees all of its
        // ties.
        val matchLists = Array(n) { ArrayList<TieMatch>() }
        for (m in matches) {
            matchLists[m.frameA].add(m)
            matchLists[m.frameB].add(m)
        }

        // Picks the frame that is never updated, which fixes the overall rotation. The score
        // favours many ties and a small |fz|: 100 ties with fz = 0 scores 120, while 150 ties with
        // |fz| = 0.9 scores 45.
        var anchor = 0
        var anchorScore = -1f
        for (i in 0 until n) {
            val score = frameTieCounts[i] * (1.2f - abs(poses[i].fz))
            if (score > anchorScore) {
                anchorScore = score
                anchor = i
            }
        }

        var fovScale = 1f
        var radialK1 = 0f

        val localRays = Array(n) { FloatArray(features[it].keypoints.size * 3) }
        rebuildLocalRays(n, features, localRays, tanH, tanV, fovScale, radialK1)

        // damping is added to the diagonal of every normal matrix, and rotClamp limits each
        // rotation component per step in radians. Huber delta 0.42° ≈ 0.0073 is compared with
        // chord lengths, which about equal angles at this size.
        val damping = 0.08f
        val rotClamp = 0.08f
        val huberDelta = Math.toRadians(0.42).toFloat()
        val outerIters = 24
        val ra = FloatArray(3)
        val rb = FloatArray(3)

        // Updates frames one after another using the poses as they stand, so later frames in the
        // same sweep see the earlier updates. Intrinsics are searched after sweeps 5, 11 and 17.
        for (iter in 0 until outerIters) {
            for (i in 0 until n) {
                if (i == anchor) continue
                val list = matchLists[i]
                if (list.size < 4) continue

                var h00 = damping
                var h01 = 0f
                var h02 = 0f
                var h11 = damping
                var h12 = 0f
                var h22 = damping
                var b0 = 0f
                var b1 = 0f
                var b2 = 0f

                for (m in list) {
                    val selfIsA = m.frameA == i
                    val kIdx = if (selfIsA) m.kpA else m.kpB
                    val oIdx = if (selfIsA) m.frameB else m.frameA
                    val oKp = if (selfIsA) m.kpB else m.kpA

                    val lx = localRays[i]
                    val oxl = localRays[oIdx]
                    val kk = kIdx * 3
                    val oo = oKp * 3
                    localToWorld(poses[i], lx[kk], lx[kk + 1], lx[kk + 2], ra)
                    localToWorld(poses[oIdx], oxl[oo], oxl[oo + 1], oxl[oo + 2], rb)

                    val dx = rb[0] - ra[0]
                    val dy = rb[1] - ra[1]
                    val dz = rb[2] - ra[2]
                    val d = sqrt(dx * dx + dy * dy + dz * dz)
                    // Huber reweighting: weight 1 inside delta and delta/d beyond it, so large
                    // residuals pull linearly instead of quadratically.
                    val w = if (d <= huberDelta) 1f else (huberDelta / d)

                    val ax = ra[0]
                    val ay = ra[1]
                    val az = ra[2]
                    // Linearizing the rotated ray a + ω×a toward rb gives the normal matrix Σ(I −
                    // aaᵀ)w and the right side Σ(a×rb)w. The solution ω is a world-frame rotation,
                    // which matches the left-applied update.
                    h00 += (1f - ax * ax) * w
                    h01 += (-ax * ay) * w
                    h02 += (-ax * az) * w
                    h11 += (1f - ay * ay) * w
                    h12 += (-ay * az) * w
                    h22 += (1f - az * az) * w

                    b0 += (ay * rb[2] - az * rb[1]) * w
                    b1 += (az * rb[0] - ax * rb[2]) * w
                    b2 += (ax * rb[1] - ay * rb[0]) * w
                }

                val delta = solveSym3x3(h00, h01, h02, h11, h12, h22, b0, b1, b2) ?: continue
                // The step is scaled by 0.72 and each component clamped to ±0.08 rad (about 4.6°),
                // which limits overshoot when the matches disagree.
                val wx = (delta[0] * 0.72f).coerceIn(-rotClamp, rotClamp)
                val wy = (delta[1] * 0.72f).coerceIn(-rotClamp, rotClamp)
                val wz = (delta[2] * 0.72f).coerceIn(-rotClamp, rotClamp)
                if (abs(wx) + abs(wy) + abs(wz) > 1e-6f) {
                    applyRodriguesLeft(poses[i], wx, wy, wz)
                }
            }

            // Coordinate search: each candidate step is kept only if it lowers the sampled cost.
            // Sweep 5 uses coarse steps and later sweeps use fine ones, with fovScale kept in
            // [0.88, 1.12] and k1 in [−0.14, 0.14]. The k1 search starts from the just-updated
            // fovScale and its cost.
            if (iter == 5 || iter == 11 || iter == 17) {
                var bestCost = evalTotalHuberCost(matches, features, tanH, tanV, poses, huberDelta, fovScale, radialK1)
                val fovCandidates = if (iter == 5) {
                    floatArrayOf(-0.03f, -0.015f, 0.015f, 0.03f)
                } else {
                    floatArrayOf(-0.008f, -0.004f, 0.004f, 0.008f)
                }
                for (fc in fovCandidates) {
                    val cand = (fovScale + fc).coerceIn(0.88f, 1.12f)
                    val cost = evalTotalHuberCost(matches, features, tanH, tanV, poses, huberDelta, cand, radialK1)
                    if (cost < bestCost) {
                        bestCost = cost
                        fovScale = cand
                    }
                }

                val k1Candidates = if (iter == 5) {
                    floatArrayOf(-0.06f, -0.03f, 0.03f, 0.06f)
                } else {
                    floatArrayOf(-0.015f, -0.007f, 0.007f, 0.015f)
                }
                for (kc in k1Candidates) {
                    val cand = (radialK1 + kc).coerceIn(-0.14f, 0.14f)
                    val cost = evalTotalHuberCost(matches, features, tanH, tanV, poses, huberDelta, fovScale, cand)
                    if (cost < bestCost) {
                        bestCost = cost
                        radialK1 = cand
                    }
                }

                // Refreshes the cache so the next sweep uses the accepted intrinsics.
                rebuildLocalRays(n, features, localRays, tanH, tanV, fovScale, radialK1)
            }

            // Maps sweep progress into 51..100, so the last sweep reports exactly 100.
            onProgress(50 + ((((iter + 1).toFloat() / outerIters) * 50f).roundToInt()))
        }

        return BundleResult(
            fovScale = fovScale,
            radialK1 = radialK1,
            verifiedTiePoints = matches.size,
            frameTieCounts = frameTieCounts
        )
    }
}
