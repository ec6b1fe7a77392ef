/*
 * Stands in for DngCreator's native writer (absent here, so writeByteBuffer would write 0 bytes): a
 * shadow of android.hardware.camera2.DngCreator that writes a minimal valid DNG, a little-endian
 * TIFF with one IFD describing the 16-bit CFA image (pattern from the characteristics), its
 * orientation and description, followed by the RAW samples as given.
 */
package com.prinonex.hunter.stubs

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.os.Build
import android.util.Size
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(DngCreator::class)
class ShadowTiffDngCreator {
    @RealObject
    private lateinit var creator: DngCreator

    private var cfa = byteArrayOf(0, 1, 1, 2)
    private var orientation = 1
    private var description = ""

    @Implementation
    protected fun __constructor__(characteristics: CameraCharacteristics, metadata: CaptureResult) {
        checkNotNull(characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)) { "Missing timestamp source" }
        checkNotNull(metadata.get(CaptureResult.SENSOR_TIMESTAMP)) { "Missing sensor timestamp" }
        cfa = when (characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)) {
            CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG -> byteArrayOf(1, 0, 2, 1)
            CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG -> byteArrayOf(1, 2, 0, 1)
            CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR -> byteArrayOf(2, 1, 1, 0)
            else -> byteArrayOf(0, 1, 1, 2)
        }
    }

    @Implementation
    fun setOrientation(orientation: Int): DngCreator {
        require(orientation in 0..8) { "Orientation $orientation is not a valid EXIF orientation value" }
        this.orientation = if (orientation == 0) 1 else orientation
        return creator
    }

    @Implementation
    fun setDescription(description: String): DngCreator {
        this.description = description
        return creator
    }

    /** Writes the DNG: header, IFD, its out-of-line strings, then width × height 16-bit samples. */
    @Implementation
    fun writeByteBuffer(out: OutputStream, size: Size, pixels: ByteBuffer, offset: Long) {
        val desc = (description + "\u0000").toByteArray(Charsets.UTF_8)
        val model = ("${Build.MANUFACTURER} ${Build.MODEL}\u0000").toByteArray(Charsets.US_ASCII)
        val entries = 16
        val descAt = 8 + 2 + entries * 12 + 4
        // Values start at even offsets, as TIFF asks.
        val modelAt = descAt + (desc.size + 1) / 2 * 2
        val dataAt = modelAt + (model.size + 1) / 2 * 2
        val bytes = size.width * size.height * 2
        val h = ByteBuffer.allocate(dataAt).order(ByteOrder.LITTLE_ENDIAN)
        h.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(8).putShort(entries.toShort())
        fun entry(tag: Int, type: Int, count: Int, value: Int, inline: ByteArray? = null) {
            h.putShort(tag.toShort()).putShort(type.toShort()).putInt(count)
            when {
                inline != null -> h.put(inline.copyOf(4))
                type == SHORT && count == 1 -> h.putShort(value.toShort()).putShort(0)
                else -> h.putInt(value)
            }
        }
        // This stub writes only these sixteen tags, while the real DngCreator also writes the
        // black level, colour matrices, white balance and other calibration tags that it takes
        // from the characteristics and the capture result.
        entry(254, LONG, 1, 0)                       // NewSubfileType: main image
        entry(256, LONG, 1, size.width)              // ImageWidth
        entry(257, LONG, 1, size.height)             // ImageLength
        entry(258, SHORT, 1, 16)                     // BitsPerSample
        entry(259, SHORT, 1, 1)                      // Compression: none
        entry(262, SHORT, 1, 32803)                  // PhotometricInterpretation: CFA
        entry(270, ASCII, desc.size, descAt)         // ImageDescription
        entry(273, LONG, 1, dataAt)                  // StripOffsets
        entry(274, SHORT, 1, orientation)            // Orientation
        entry(277, SHORT, 1, 1)                      // SamplesPerPixel
        entry(278, LONG, 1, size.height)             // RowsPerStrip
        entry(279, LONG, 1, bytes)                   // StripByteCounts
        entry(33421, SHORT, 2, 0, byteArrayOf(2, 0, 2, 0))  // CFARepeatPatternDim 2×2
        entry(33422, BYTE, 4, 0, cfa)                // CFAPattern
        entry(50706, BYTE, 4, 0, byteArrayOf(1, 4, 0, 0))   // DNGVersion 1.4
        entry(50708, ASCII, model.size, modelAt)     // UniqueCameraModel
        h.putInt(0).put(desc).position(modelAt)
        h.put(model)
        out.write(h.array())
        val data = ByteArray(bytes)
        pixels.duplicate().apply { position(offset.toInt()) }.get(data)
        out.write(data)
    }

    /**
     * close does nothing in this stub, since it holds no native writer, while the real DngCreator
     * frees its native resources here.
     */
    @Implementation
    fun close() {}

    private companion object {
        const val BYTE = 1
        const val ASCII = 2
        const val SHORT = 3
        const val LONG = 4
    }
}
