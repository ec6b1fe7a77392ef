/*
 * Shared fixtures for the camera tests: a CameraCapabilities with fixed ranges, Robolectric
 * CameraCharacteristics that hold only the chosen entries, colour matrices built from decimals,
 * and Image and Plane fakes backed by byte arrays.
 */
package com.prinonex.hunter.camera

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.ColorSpaceTransform
import android.media.Image
import android.util.Range
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.nio.ByteBuffer

/** Capabilities of a made-up rear camera: ISO 100–3200, focus 0–10 diopters. */
internal fun testCaps(
    exposureNs: Range<Long> = Range(100_000L, 10_000_000_000L),
    maxSubExposureNs: Long = 10_000_000_000L,
    manualPostProcessing: Boolean = true,
    minFocusDiopters: Float = 10f,
    hotPixelModes: IntArray = intArrayOf(),
) = CameraCapabilities(
    "0", Range(100, 3200), exposureNs, maxSubExposureNs, "test", true, manualPostProcessing, false,
    Size(6, 2), null, minFocusDiopters, 0, 90, null, null, -1, intArrayOf(), hotPixelModes, null,
)

/**
 * A characteristics key paired with its value; chars and twoIlluminants take these as varargs.
 */
internal typealias Entry = Pair<CameraCharacteristics.Key<*>, Any>

/** Characteristics holding only [entries]. */
internal fun chars(vararg entries: Entry): CameraCharacteristics =
    ShadowCameraCharacteristics.newCameraCharacteristics().also { c ->
        @Suppress("UNCHECKED_CAST")
        entries.forEach { (k, v) -> shadowOf(c).set(k as CameraCharacteristics.Key<Any>, v) }
    }

/**
 * Each of the nine values becomes a rational with numerator round(m × 1e7) at the even index and
 * 10,000,000 at the odd index, e.g. 0.4360747 gives 4360747/10000000. Fewer than nine values
 * throws out of bounds.
 */
internal fun matrix(vararg m: Double) =
    ColorSpaceTransform(IntArray(18) { if (it % 2 == 0) Math.round(m[it / 2] * 1e7).toInt() else 10_000_000 })

internal class FakePlane(bytes: ByteArray, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
    // The bytes are copied into a direct buffer and rewound, so a reader starts at position 0 and
    // sees all of them.
    private val buffer: ByteBuffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { rewind() }
    override fun getRowStride() = rowStride
    override fun getPixelStride() = pixelStride
    override fun getBuffer(): ByteBuffer = buffer
}

internal class FakeImage(private val w: Int, private val h: Int, private vararg val planes: Plane) : Image() {
    /**
     * The format follows the plane count alone: three planes give YUV_420_888, any other count
     * gives RAW_SENSOR.
     */
    override fun getFormat() = if (planes.size == 3) ImageFormat.YUV_420_888 else ImageFormat.RAW_SENSOR
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    /**
     * Returns a fresh array on each call, holding the same plane objects.
     */
    override fun getPlanes(): Array<Plane> = arrayOf(*planes)
    /**
     * Closing does nothing, so the fake can still be read afterwards.
     */
    override fun close() {}
}
