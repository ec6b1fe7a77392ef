/*
 * Folds camera frames into per-pixel accumulators and turns that state into NV21 bytes, 16-bit RAW
 * samples or preview bitmaps. begin must be called before each stack, because it sets the mode and
 * clears the accumulators and frame counters. addYuv and addRaw then fold frames into luma, chroma
 * and RAW state according to that mode. finishNv21 and finishRaw read that state, using the frame
 * counters to normalise SUM and MEAN results. previewFrom and thumbnailFrom draw single frames
 * without touching the accumulators, and measureBias produces the Bias that the rendering methods
 * subtract. addYuv and previewFrom overwrite the same staging byte arrays.
 */
package com.prinonex.hunter.camera

import android.graphics.Bitmap
import android.media.Image
import android.util.Size
import com.prinonex.hunter.session.StackMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Accumulates YUV (and optionally RAW) camera frames into running sums
 * or per-pixel maxima, and renders the stacked result as NV21, 16-bit
 * RAW data or preview bitmaps.
 *
 * Chroma is accumulated as deltas from the neutral value 128.
 */
class FrameStacker(
    private val width: Int,
    private val height: Int,
    private val rawSize: Size?,
) {
    /**
     * Chroma plane size for 4:2:0 subsampling; integer division drops an odd last column or row,
     * so a width of 4001 gives cw 2000.
     */
    private val cw = width / 2
    private val ch = height / 2

    /**
     * Holds per-pixel luma sums in SUM and MEAN, but the per-pixel maximum in MAX. It is indexed y
     * * width + x with no row padding.
     */
    private val ySum = IntArray(width * height)
    /**
     * One entry per 2x2 pixel block, holding chroma as signed offsets from 128, so neutral grey
     * adds nothing.
     */
    private val uSum = IntArray(cw * ch)
    private val vSum = IntArray(cw * ch)
    // Plane data is copied into these before the loops read it; they
    // grow as needed and are reused across frames.
    private var yBuf = ByteArray(0)
    private var uBuf = ByteArray(0)
    private var vBuf = ByteArray(0)

    /**
     * Allocated by the first addRaw with rawSize's pixel count; while it is null, finishRaw writes
     * nothing.
     */
    private var rawSum: IntArray? = null
    /**
     * Scratch row reused by addRaw, grown only when narrower than the RAW width.
     */
    private var rawRow = ShortArray(0)

    var mode: StackMode = StackMode.SUM
        private set
    /**
     * Frames added since begin; in MAX a value of zero marks the first frame, which is copied
     * rather than compared.
     */
    var yuvFrames = 0
        private set
    var rawFrames = 0
        private set

    /** Starts a new stack in [mode], clearing all accumulated data. */
    fun begin(mode: StackMode) {
        this.mode = mode
        yuvFrames = 0
        rawFrames = 0
        ySum.fill(0)
        uSum.fill(0)
        vSum.fill(0)
        // A RAW accumulator that was never allocated needs no clearing, because addRaw creates it
        // zero-filled.
        rawSum?.fill(0)
    }

    /**
     * Adds one YUV_420_888 frame. SUM and MEAN add luma and centered
     * chroma; MAX keeps the brightest luma and takes chroma from the
     * frame that supplied the luma maximum at the chroma sample's
     * top-left pixel.
     */
    fun addYuv(image: Image) {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        // Offsets below use each plane's rowStride, so padding bytes at the end of each row are
        // skipped.
        yBuf = copy(yPlane.buffer, yBuf)
        uBuf = copy(uPlane.buffer, uBuf)
        vBuf = copy(vPlane.buffer, vBuf)
        val yRs = yPlane.rowStride
        val uRs = uPlane.rowStride
        // A pixel stride of 1 means planar chroma and 2 means interleaved chroma; indexing with cx
        // * pixelStride handles both.
        val uPs = uPlane.pixelStride
        val vRs = vPlane.rowStride
        val vPs = vPlane.pixelStride
        val first = yuvFrames == 0
        when (mode) {
            StackMode.SUM, StackMode.MEAN -> {
                for (y in 0 until height) {
                    val ro = y * yRs
                    val so = y * width
                    for (x in 0 until width) {
                        // For example, values 200 and 100 from two frames leave 300.
                        ySum[so + x] += yBuf[ro + x].toInt() and 0xff
                    }
                }
                for (cy in 0 until ch) {
                    val uo = cy * uRs
                    val vo = cy * vRs
                    val so = cy * cw
                    for (cx in 0 until cw) {
                        val s = so + cx
                        // For example, U samples of 140 and 120 add +12 and then -8, leaving 4.
                        uSum[s] += (uBuf[uo + cx * uPs].toInt() and 0xff) - 128
                        vSum[s] += (vBuf[vo + cx * vPs].toInt() and 0xff) - 128
                    }
                }
            }
            StackMode.MAX -> {
                for (y in 0 until height) {
                    val ro = y * yRs
                    val so = y * width
                    for (x in 0 until width) {
                        val v = yBuf[ro + x].toInt() and 0xff
                        // The first frame is stored unconditionally, so it becomes the starting
                        // maximum.
                        if (first || v > ySum[so + x]) ySum[so + x] = v
                    }
                }
                for (cy in 0 until ch) {
                    val y = cy * 2
                    val yo = y * yRs
                    val sy = y * width
                    val uo = cy * uRs
                    val vo = cy * vRs
                    val so = cy * cw
                    for (cx in 0 until cw) {
                        val x = cx * 2
                        val v = yBuf[yo + x].toInt() and 0xff
                        // ySum has just been updated, so equality means this frame set or tied the
                        // maximum at the block's top-left pixel. For example, luma 90 over a
                        // stored 80 takes this frame's chroma. On a tie, the later frame's chroma
                        // wins.
                        if (first || v == ySum[sy + x]) {
                            val s = so + cx
                            uSum[s] = (uBuf[uo + cx * uPs].toInt() and 0xff) - 128
                            vSum[s] = (vBuf[vo + cx * vPs].toInt() and 0xff) - 128
                        }
                    }
                }
            }
        }
        yuvFrames++
    }

    /** Adds one 16-bit little-endian RAW frame; ignored when no RAW size was given. */
    fun addRaw(image: Image) {
        val size = rawSize ?: return
        val sums = rawSum ?: IntArray(size.width * size.height).also { rawSum = it }
        val plane = image.planes[0]
        // Byte order is set before asShortBuffer so that samples are decoded little-endian.
        // Positions in the short view count 16-bit units, so the byte row stride is halved.
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val stride = plane.rowStride / 2
        if (rawRow.size < size.width) rawRow = ShortArray(size.width)
        for (y in 0 until size.height) {
            // Positioning each row separately skips any row padding.
            buf.position(y * stride)
            buf.get(rawRow, 0, size.width)
            val o = y * size.width
            if (mode == StackMode.MAX) {
                for (x in 0 until size.width) {
                    // The mask reads samples as unsigned, so 0xFFFF becomes 65535 rather than -1.
                    val v = rawRow[x].toInt() and 0xffff
                    if (v > sums[o + x]) sums[o + x] = v
                }
            } else {
                for (x in 0 until size.width) sums[o + x] += rawRow[x].toInt() and 0xffff
            }
        }
        rawFrames++
    }

    /**
     * Renders the stack into [out] as NV21. Luma goes through
     * [Companion.buildLut]'s curve; chroma has the measured bias removed
     * and is scaled by the curve's slope at the co-sited luma value.
     * @param ev exposure compensation in stops.
     */
    fun finishNv21(out: ByteArray, bias: Bias, ev: Float) {
        // Flooring at 1 lets an empty stack render with a one-frame curve instead of a zero-sized
        // range.
        val n = max(1, yuvFrames)
        val (lut, slope) = buildLut(mode, n, bias.y, ev)
        // Summed chroma carries n frames' worth of bias, so bias is multiplied by n. MAX holds
        // single-frame values and uses 1.
        val den = if (mode == StackMode.MAX) 1 else n
        val uBias = (bias.u * den).toFloat()
        val vBias = (bias.v * den).toFloat()
        val p = width * height
        for (i in 0 until p) {
            // The clamp keeps indices within the LUT, which has n * 255 + 1 entries in SUM and
            // MEAN and 256 in MAX.
            out[i] = lut[ySum[i].coerceIn(0, lut.size - 1)]
        }
        val gain = 2.0.pow(ev.toDouble()).toFloat()
        // MEAN divides both the luma curve and the chroma by n, so the two stay on the same scale.
        val chromaDiv = if (mode == StackMode.MEAN) n.toFloat() else 1f
        for (cy in 0 until ch) {
            val yo = cy * 2 * width
            val o = p + cy * width
            val so = cy * cw
            for (cx in 0 until cw) {
                val x = cx * 2
                // Chroma is scaled by the luma curve's slope at the block's top-left pixel, so
                // colour follows the local tone mapping. For example, MEAN with n = 4 turns a
                // chroma sum of 40 into 10 before the slope and gain are applied.
                val m = slope[ySum[yo + x].coerceIn(0, slope.size - 1)] * gain / chromaDiv
                val j = o + x
                val s = so + cx
                // NV21 stores the full luma plane, then interleaved V,U pairs, one pair per 2x2
                // block. Each chroma row holds width bytes, starting at p + cy * width.
                out[j] = (128f + (vSum[s] - vBias) * m).toInt().coerceIn(0, 255).toByte()
                out[j + 1] = (128f + (uSum[s] - uBias) * m).toInt().coerceIn(0, 255).toByte()
            }
        }
    }

    /**
     * Writes the RAW stack into [out] as 16-bit little-endian samples:
     * the maximum in MAX mode, otherwise the sum divided by the frame count.
     */
    fun finishRaw(out: ByteBuffer) {
        val size = rawSize ?: return
        val sums = rawSum ?: return
        // MAX stores values, not sums.
        val norm = if (mode == StackMode.MAX) 1 else max(1, rawFrames)
        // clear resets the position so writing starts at zero. flip sets the limit to the bytes
        // written, leaving the buffer ready to read.
        out.clear()
        out.order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until size.width * size.height) {
            // Integer division truncates; for example, a sum of 3001 over 4 frames writes 750.
            out.putShort((sums[i] / norm).toShort())
        }
        out.flip()
    }

    /**
     * Renders a single YUV frame as a preview bitmap, simulating a SUM
     * stack of [previewFrames] frames. With [crop] it shows a centered
     * full-resolution window, otherwise every 8th pixel of the frame.
     */
    fun previewFrom(
        image: Image,
        previewFrames: Int,
        ev: Float,
        mode: StackMode,
        rotation: Int,
        crop: Boolean,
        bias: Bias,
    ): Bitmap {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yRs = yPlane.rowStride
        val uRs = uPlane.rowStride
        val uPs = uPlane.pixelStride
        val vRs = vPlane.rowStride
        val vPs = vPlane.pixelStride
        yBuf = copy(yPlane.buffer, yBuf)
        uBuf = copy(uPlane.buffer, uBuf)
        vBuf = copy(vPlane.buffer, vBuf)
        // Only SUM previews simulate the stacked exposure; other modes show one frame.
        val frames = if (mode != StackMode.SUM) 1 else previewFrames
        // A one-frame curve with scale = frames maps a single value as if it had been summed
        // frames times. For example, with frames 10, ev 0, v 30 and bias 5, the linear input is
        // (30 - 5) * 10 / 255.
        val (lutF, slopeF) = buildLut(StackMode.SUM, 1, bias.y, ev, frames)
        val gain = 2.0.pow(ev.toDouble()).toFloat() * frames
        val step = if (crop) 1 else 8
        // For a 4000x3000 frame, cropping gives a 600x450 window at x0 1700, y0 1275; otherwise
        // every 8th pixel gives 500x375.
        val vw = if (crop) min(width, 600) else width / step
        val vh = if (crop) min(height, 450) else height / step
        val x0 = if (crop) (width - vw) / 2 else 0
        val y0 = if (crop) (height - vh) / 2 else 0
        // Quarter-turn rotations swap the output width and height.
        val w = if (rotation == 90 || rotation == 270) vh else vw
        val h = if (rotation == 90 || rotation == 270) vw else vh
        val px = IntArray(w * h)
        for (y in 0 until vh) {
            for (x in 0 until vw) {
                val fx = x0 + x * step
                val fy = y0 + y * step
                val yv = yBuf[fy * yRs + fx].toInt() and 0xff
                // The chroma sample covering (fx, fy) lies at half the coordinates, reached
                // through each plane's strides.
                val uo = (fy / 2) * uRs + (fx / 2) * uPs
                val vo = (fy / 2) * vRs + (fx / 2) * vPs
                val yOut = lutF[yv].toInt() and 0xff
                val m = (slopeF[yv] * gain).toDouble()
                val u = (((uBuf[uo].toInt() and 0xff) - 128 - bias.u) * m).toInt()
                val v = (((vBuf[vo].toInt() and 0xff) - 128 - bias.v) * m).toInt()
                val c = yuvToArgb(yOut, u, v)
                // Output positions follow a clockwise rotation. With vw 500 and vh 375 at 90,
                // source (0,0) lands at (374,0), the top-right corner.
                val (tx, ty) = when (rotation) {
                    90 -> (vh - 1 - y) to x
                    180 -> (vw - 1 - x) to (vh - 1 - y)
                    270 -> y to (vw - 1 - x)
                    else -> x to y
                }
                px[ty * w + tx] = c
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** A thumbnail of an NV21 frame, sampling every 8th pixel. */
    fun thumbnailFrom(nv21: ByteArray, rotation: Int): Bitmap {
        val p = width * height
        // Output size is an eighth of the frame, so 4000x3000 gives 500x375 before rotation.
        val tw = width / 8
        val th = height / 8
        val w = if (rotation == 90 || rotation == 270) th else tw
        val h = if (rotation == 90 || rotation == 270) tw else th
        val px = IntArray(w * h)
        for (y in 0 until th) {
            for (x in 0 until tw) {
                val sx = x * 8
                val sy = y * 8
                val yi = sy * width + sx
                // The chroma row begins at p + (sy / 2) * width. Since sx is a multiple of 8, (sx
                // / 2) * 2 lands on a V,U pair, with V at vu and U at vu + 1.
                val vu = p + (sy / 2) * width + (sx / 2) * 2
                val c = yuvToArgb(
                    nv21[yi].toInt() and 0xff,
                    (nv21[vu + 1].toInt() and 0xff) - 128,
                    (nv21[vu].toInt() and 0xff) - 128,
                )
                val (ox, oy) = when (rotation) {
                    90 -> (th - 1 - y) to x
                    180 -> (tw - 1 - x) to (th - 1 - y)
                    270 -> y to (tw - 1 - x)
                    else -> x to y
                }
                px[oy * w + ox] = c
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * y is mean luma; u and v are mean offsets from 128. toString prints two decimals with signed
     * chroma, such as "Y 12.50 U +0.25 V -1.00".
     */
    data class Bias(val y: Double = 0.0, val u: Double = 0.0, val v: Double = 0.0) {
        override fun toString() = "Y %.2f U %+.2f V %+.2f".format(y, u, v)
    }

    /** Mean luma and mean centered chroma of a frame, sampled on a sparse grid. */
    fun measureBias(image: Image): Bias {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        var ySum = 0L
        var n = 0
        var uSum = 0L
        var vSum = 0L
        var cn = 0
        // Luma is sampled every 4th pixel and chroma every 8th pixel, that is every 4th chroma
        // sample. For 4000x3000 that is 750000 luma and 187500 chroma samples.
        for (y in 0 until height step 4) {
            for (x in 0 until width step 4) {
                // Absolute get leaves the buffer's position unchanged.
                ySum += yPlane.buffer.get(y * yPlane.rowStride + x).toInt() and 0xff
                n++
                if (y % 8 == 0 && x % 8 == 0) {
                    uSum += uPlane.buffer.get((y / 2) * uPlane.rowStride + (x / 2) * uPlane.pixelStride).toInt() and 0xff
                    vSum += vPlane.buffer.get((y / 2) * vPlane.rowStride + (x / 2) * vPlane.pixelStride).toInt() and 0xff
                    cn++
                }
            }
        }
        // max(1, …) avoids division by zero when the frame is too small to yield any samples.
        return Bias(ySum.toDouble() / max(1, n), uSum.toDouble() / max(1, cn) - 128.0, vSum.toDouble() / max(1, cn) - 128.0)
    }

    private fun render(rotation: Int, crop: Boolean, pixel: (x: Int, y: Int) -> Int): Bitmap {
        // Source-sample stride: every 8th pixel by default, every pixel
        // of a centered window when cropping.
        val step = if (crop) 1 else 8
        val vw = if (crop) min(width, 600) else width / step
        val vh = if (crop) min(height, 450) else height / step
        val x0 = if (crop) (width - vw) / 2 else 0
        val y0 = if (crop) (height - vh) / 2 else 0
        val w = if (rotation == 90 || rotation == 270) vh else vw
        val h = if (rotation == 90 || rotation == 270) vw else vh
        val px = IntArray(w * h)
        for (y in 0 until vh) {
            for (x in 0 until vw) {
                val c = pixel(x0 + x * step, y0 + y * step)
                val (tx, ty) = when (rotation) {
                    90 -> (vh - 1 - y) to x
                    180 -> (vw - 1 - x) to (vh - 1 - y)
                    270 -> y to (vw - 1 - x)
                    else -> x to y
                }
                px[ty * w + tx] = c
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /**
         * duplicate shares the bytes but has its own position, and rewind reads from the start
         * whatever the original position. dst is reused when large enough, otherwise an array of
         * exactly the needed size is returned, so bytes beyond the copied length may be left from
         * an earlier frame.
         */
        private fun copy(src: ByteBuffer, dst: ByteArray): ByteArray {
            val b = src.duplicate().apply { rewind() }
            val into = if (dst.size >= b.remaining()) dst else ByteArray(b.remaining())
            b.get(into, 0, b.remaining())
            return into
        }

        /** Derivative of the sRGB encoding curve. */
        private fun srgbSlope(x: Double): Double =
            if (x >= 1.0) 0.0 else if (x <= 0.0031308) 12.92 else 0.4395833333333333 * x.pow(-0.5833333333333333)

        /** sRGB encoding of a linear value. */
        private fun srgb(x: Double): Double =
            if (x <= 0.0031308) x * 12.92 else if (x >= 1.0) 1.0 else 1.055 * x.pow(1 / 2.4) - 0.055

        /**
         * Builds the luma curve (stacked value -> sRGB byte) and its slope
         * for every possible stacked luma value.
         */
        private fun buildLut(
            mode: StackMode,
            n: Int,
            bias: Double,
            ev: Float,
            scale: Int = 1,
        ): Pair<ByteArray, FloatArray> {
            // The largest stacked luma value: n * 255 for sums, 255 for maxima.
            val top = if (mode == StackMode.MAX) 255 else n * 255
            val gain = 2.0.pow(ev.toDouble()) * scale
            val norm = if (mode == StackMode.MEAN) n.toDouble() else 1.0
            val offset = if (mode == StackMode.MAX) bias else n * bias
            val lut = ByteArray(top + 1)
            val slope = FloatArray(top + 1)
            for (v in 0..top) {
                // For example, SUM with n = 2, bias 10, ev 1 and v = 120 gives (120 - 20) * 2 /
                // 255 ≈ 0.784, encoded to about 0.90 of full scale.
                val x = ((v - offset) / norm * gain).coerceAtLeast(0.0) / 255.0
                // Linear values at or above 1 saturate to 255.
                lut[v] = (srgb(min(1.0, x)) * 255.0).toInt().coerceIn(0, 255).toByte()
                slope[v] = srgbSlope(x).toFloat()
            }
            return lut to slope
        }

        private fun yuvToArgb(y: Int, u: Int, v: Int): Int {
            // BT.601 full-range YCbCr to RGB conversion with signed chroma, clamped per channel.
            val r = (y + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (y - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255)
            val b = (y + 1.772f * u).toInt().coerceIn(0, 255)
            // Alpha is always fully opaque.
            return ((0xff shl 24) or (r shl 16) or (g shl 8) or b)
        }
    }
}
