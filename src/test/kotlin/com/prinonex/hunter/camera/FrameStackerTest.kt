package com.prinonex.hunter.camera

import android.util.Size
import com.prinonex.hunter.session.StackMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN

@RunWith(RobolectricTestRunner::class)
class FrameStackerTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** A 6×2 YUV_420_888 frame, Y rows padded to 8 bytes; chroma planar (pixel stride 1) or interleaved (2). */
    private fun yuv(y: IntArray, u: IntArray, v: IntArray, interleaved: Boolean): FakeImage {
        val yPlane = FakePlane(bytes(*y.copyOfRange(0, 6), 0xEE, 0xEE, *y.copyOfRange(6, 12), 0xEE, 0xEE), 8, 1)
        if (!interleaved) return FakeImage(6, 2, yPlane, FakePlane(bytes(*u, 0xEE), 4, 1), FakePlane(bytes(*v, 0xEE), 4, 1))
        val uv = bytes(u[0], v[0], u[1], v[1], u[2], v[2])
        return FakeImage(6, 2, yPlane, FakePlane(uv, 6, 2), FakePlane(uv.copyOfRange(1, 6), 6, 2))
    }

    // Chroma blocks at x = 0, 2, 4 of row 0; luma there: B brighter / A brighter / tie (the later frame, B, wins).
    private val a = yuv(
        intArrayOf(10, 200, 50, 60, 90, 0, 255, 0, 20, 20, 40, 40), intArrayOf(145, 100, 128), intArrayOf(120, 160, 200), false,
    )
    private val b = yuv(
        intArrayOf(30, 100, 20, 60, 90, 255, 255, 0, 10, 30, 40, 80), intArrayOf(120, 110, 60), intArrayOf(100, 128, 128), true,
    )

    /**
     * Luma = ⌊255 · sRGB((stack − n·4) / norm · 2^ev / 255)⌋, saturating at 255; chroma (V,U pairs) =
     * 128 + (stack − n·bias) · sRGB'(x at the block's top-left) · 2^ev / norm, with n = 1 for MAX and norm = n for MEAN.
     * One stacker serves all modes, so begin must clear the previous stack.
     */
    @Test
    fun finishNv21RendersEachStackMode() {
        val s = FrameStacker(6, 2, null)
        fun nv21(mode: StackMode, ev: Float) = ByteArray(18).also {
            s.begin(mode)
            s.addYuv(a)
            s.addYuv(b)
            s.finishNv21(it, FrameStacker.Bias(y = 4.0, u = 2.0, v = -3.0), ev)
        }.map { it.toInt() and 0xff }
        assertEquals(listOf(99, 255, 135, 176, 214, 251, 255, 0, 82, 112, 144, 176, 83, 135, 166, 77, 171, 88), nv21(StackMode.SUM, 0f))
        assertEquals(listOf(63, 166, 84, 93, 114, 186, 186, 0, 49, 63, 75, 107, 96, 115, 159, 101, 129, 84), nv21(StackMode.MAX, -1f))
        assertEquals(listOf(70, 199, 97, 129, 157, 184, 253, 0, 58, 81, 104, 129, 94, 133, 156, 90, 160, 98), nv21(StackMode.MEAN, 0f))
    }

    /** 130 white frames sum to 33150 per pixel, more than a 16-bit accumulator holds: SUM and MEAN stay white. */
    @Test
    fun longStacksOfWhiteFramesStayWhite() {
        val white = yuv(IntArray(12) { 255 }, IntArray(3) { 128 }, IntArray(3) { 128 }, false)
        val s = FrameStacker(6, 2, null)
        for (mode in listOf(StackMode.SUM, StackMode.MEAN)) {
            s.begin(mode)
            repeat(130) { s.addYuv(white) }
            val out = ByteArray(18).also { s.finishNv21(it, FrameStacker.Bias(), 0f) }
            assertEquals(mode.name, List(12) { 255 }, out.take(12).map { it.toInt() and 0xff })
        }
    }

    /** A 2×2 RAW frame of little-endian 16-bit samples, rows padded to 6 bytes. */
    private fun raw(p0: Int, p1: Int, p2: Int, p3: Int): FakeImage {
        val buf = ByteBuffer.allocate(12).order(LITTLE_ENDIAN)
        listOf(p0, p1, 0x7777, p2, p3, 0x7777).forEach { buf.putShort(it.toShort()) }
        return FakeImage(2, 2, FakePlane(buf.array(), 6, 2))
    }

    @Test
    fun finishRawWritesUnsignedMaximaOrTruncatedMeans() {
        val s = FrameStacker(6, 2, Size(2, 2))
        val out = ByteBuffer.allocate(16)
        fun stack(mode: StackMode): List<Int> {
            s.begin(mode)
            s.addRaw(raw(1000, 2001, 65535, 0))
            s.addRaw(raw(2000, 1000, 65535, 3))
            s.finishRaw(out)
            assertEquals(0 to 8, out.position() to out.limit())
            return List(4) { out.order(LITTLE_ENDIAN).getShort(it * 2).toInt() and 0xffff }
        }
        assertEquals(listOf(1500, 1500, 65535, 1), stack(StackMode.SUM))
        assertEquals(listOf(2000, 2001, 65535, 3), stack(StackMode.MAX))
        assertEquals(listOf(1500, 1500, 65535, 1), stack(StackMode.MEAN))

        val noRaw = FrameStacker(6, 2, null) // no RAW size: frames ignored, output untouched
        noRaw.addRaw(raw(1, 2, 3, 4))
        noRaw.finishRaw(out.position(3))
        assertEquals(3, out.position())
    }
}
