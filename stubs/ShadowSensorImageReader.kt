/*
 * Stands in for ImageReader's native buffer queue (a Robolectric shadow of android.media.ImageReader,
 * in place of ShadowImageReader, whose images have no planes). The sensor stand-in queues images
 * with real planes into the reader that owns a request's target surface; the reader then calls its
 * OnImageAvailableListener on the listener's handler through ImageReader's own dispatch.
 * acquireNextImage hands out at most maxImages at once; Image.close frees a slot.
 */
package com.prinonex.hunter.stubs

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

@Implements(ImageReader::class)
class ShadowSensorImageReader {
    /** The reader this shadows. (No members named like ImageReader's: Robolectric would take them as its.) */
    @RealObject
    lateinit var reader: ImageReader
        private set

    private var surface: Surface? = null
    private val queued = ArrayDeque<Image>()
    private var held = 0
    private var open = true

    @Implementation
    protected fun nativeGetSurface(): Surface =
        surface ?: Surface().also { surface = it; readers[it] = this }

    @Implementation
    protected fun nativeClose() {
        synchronized(this) {
            open = false
            queued.clear()
        }
        surface?.let { readers.remove(it) }
    }

    @Implementation
    fun acquireNextImage(): Image? = synchronized(this) {
        check(open) { "ImageReader is closed" }
        check(held < reader.maxImages) {
            "maxImages (${reader.maxImages}) has already been acquired, call #close before acquiring more."
        }
        queued.removeFirstOrNull()?.also { held++ }
    }

    /** Queues one image, as the camera fills a buffer, and tells the reader's listener. */
    fun deliver(timestampNs: Long, planes: Array<Image.Plane>) {
        synchronized(this) {
            if (!open) return
            queued.addLast(SensorImage(this, timestampNs, planes))
        }
        ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative",
            ReflectionHelpers.ClassParameter(Any::class.java, WeakReference(reader)))
    }

    private fun release() = synchronized(this) { if (held > 0) held-- }

    /** One filled buffer of [owner]; close() hands the slot back. */
    private class SensorImage(
        private val owner: ShadowSensorImageReader,
        private val timestampNs: Long,
        private val planes: Array<Image.Plane>,
    ) : Image() {
        private var closed = false

        override fun getFormat() = owner.reader.imageFormat
        override fun getWidth() = owner.reader.width
        override fun getHeight() = owner.reader.height
        override fun getTimestamp() = timestampNs
        override fun getTransform() = 0
        override fun getScalingMode() = 0

        override fun getPlanes(): Array<Plane> {
            check(!closed) { "Image is already closed" }
            return planes.clone()
        }

        override fun close() {
            if (closed) return
            closed = true
            owner.release()
        }
    }

    /** A plane over [buffer], as a camera buffer lays it out. */
    class SensorPlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    companion object {
        private val readers: MutableMap<Surface, ShadowSensorImageReader> = Collections.synchronizedMap(WeakHashMap())

        /** The open reader whose surface is [surface], if any. */
        fun of(surface: Surface): ShadowSensorImageReader? = readers[surface]
    }
}
