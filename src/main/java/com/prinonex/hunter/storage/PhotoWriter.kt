/*
 * Encodes camera frames to JPEG with EXIF, or to DNG, in a temporary file under cacheDir. It then
 * copies that file into MediaStore under a per-date folder of public Pictures and returns the Uri,
 * stored name and size. writeJpeg and writeDng both stage the temp file, hand it to publish and
 * delete it whatever the outcome. nextIndex scans the same folder so callers can choose the next
 * IMG_ number before naming a file. relativePath is the one source of the folder string for both
 * querying and inserting.
 */
package com.prinonex.hunter.storage

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.util.Size

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Writes captures into public "Pictures/PrinonexMeteorHunter/<folderDate>/" via
 * MediaStore and returns a content Uri.
 */
class PhotoWriter(private val context: Context) {

    private val resolver: ContentResolver = context.contentResolver

    /**
     * The trailing slash matters because nextIndex compares RELATIVE_PATH with "=" against exactly
     * this string.
     */
    fun relativePath(folderDate: String): String =
        "${Environment.DIRECTORY_PICTURES}/$ROOT/$folderDate/"

    /** Highest existing IMG_<n> index in the folder, + 1. */
    fun nextIndex(folderDate: String): Int {
        val path = relativePath(folderDate)
        var max = 0
        resolver.query(
            MediaStore.Files.getContentUri("external_primary"),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND " +
                "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE 'IMG_%'",
            arrayOf(path), null
        )?.use { c ->
            while (c.moveToNext()) {
                // Only the leading digits after the prefix count, so IMG_0012.dng and
                // IMG_0012_b.jpg both yield 12; a name with no digits there is skipped.
                val n = c.getString(0).removePrefix("IMG_").takeWhile { it.isDigit() }
                    .toIntOrNull() ?: continue
                if (n > max) max = n
            }
        }
        // Example: IMG_0007.jpg and IMG_0012.dng give max 12 and return 13; an empty folder or a
        // null cursor returns 1.
        return max + 1
    }

    /**
     * Encodes an NV21 buffer at the given size, tags it with EXIF from meta, then publishes it;
     * the caller picks name, usually from nextIndex.
     */
    fun writeJpeg(nv21: ByteArray, size: Size, name: String, folderDate: String,
                  meta: PhotoMeta, quality: Int = 95): SavedFile {
        // The file is staged locally because ExifInterface must rewrite a finished JPEG before it
        // is copied into MediaStore.
        val tmp = File(context.cacheDir, "pending_$name")
        try {
            tmp.outputStream().use { out ->
                val ok = YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(Rect(0, 0, size.width, size.height), quality, out)
                // compressToJpeg reports failure by returning false; throwing turns it into an
                // exception that still passes through the finally delete.
                if (!ok) throw IOException("JPEG encoding failed")
            }
            writeExif(tmp, meta)
            return publish(tmp, name, "image/jpeg", folderDate, meta.takenAtMs)
        } finally {
            // This runs after publish has returned, so publish reads file.length() while the temp
            // file still exists.
            tmp.delete()
        }
    }

    /**
     * Builds a DNG from the capture result and raw buffer, carrying orientation and a description
     * that appends rawNote, which the JPEG path does not add.
     */
    fun writeDng(chars: CameraCharacteristics, result: TotalCaptureResult,
                 raw: ByteBuffer, size: Size, name: String, folderDate: String,
                 meta: PhotoMeta, rawNote: String): SavedFile {
        val tmp = File(context.cacheDir, "pending_$name")
        try {
            DngCreator(chars, result).use { dng ->
                dng.setOrientation(exifOrientation(meta.sensorOrientation))
                dng.setDescription("${meta.description}. RAW data: $rawNote")
                tmp.outputStream().use { out -> dng.writeByteBuffer(out, size, raw, 0) }
            }
            return publish(tmp, name, "image/x-adobe-dng", folderDate, meta.takenAtMs)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Inserts a pending MediaStore row, streams the file into it, and only then clears IS_PENDING
     * so the image becomes visible once fully written.
     */
    private fun publish(file: File, name: String, mime: String,
                        folderDate: String, takenAt: Long): SavedFile {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath(folderDate))
            put(MediaStore.Images.Media.DATE_TAKEN, takenAt)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(
            MediaStore.Images.Media.getContentUri("external_primary"), values
        ) ?: throw IOException("MediaStore refused to create $name")
        try {
            resolver.openOutputStream(uri, "w")?.use { out ->
                file.inputStream().use { it.copyTo(out, 64 * 1024) }
            } ?: throw IOException("Cannot open $name for writing")
            // Clearing first makes the update touch IS_PENDING alone rather than rewriting name,
            // path and date.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: Exception) {
            // Any copy or update failure deletes the row, so no half-written pending entry is
            // left, and the original exception is rethrown.
            resolver.delete(uri, null, null)
            throw e
        }
        // The display name is read back from MediaStore, falling back to the requested name when
        // the query yields nothing.
        val finalName = resolver.query(
            uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null
        )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: name
        return SavedFile(uri, finalName, file.length())
    }

    private fun writeExif(file: File, m: PhotoMeta) {
        val ef = ExifInterface(file)
        // Both formatters use the default time zone, so the local timestamp and its offset (for
        // example "+01:00") describe the same instant.
        val fmt = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(m.takenAtMs))
        val off = SimpleDateFormat("XXX", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }.format(Date(m.takenAtMs))
        ef.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, fmt)
        ef.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, fmt)
        ef.setAttribute(ExifInterface.TAG_DATETIME, fmt)
        ef.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, off)
        ef.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            "%03d".format(m.takenAtMs % 1000))
        ef.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
        ef.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)
        ef.setAttribute(ExifInterface.TAG_SOFTWARE, "Prinonex Meteor Hunter")
        ef.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "${m.totalExposureSec}")
        ef.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "${m.iso}")
        ef.setAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM, "1") // manual
        ef.setAttribute(ExifInterface.TAG_EXPOSURE_MODE, "1")
        ef.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            "%d/100".format((m.outputEv * 100).toInt()))
        ef.setAttribute(ExifInterface.TAG_WHITE_BALANCE, if (m.manualWb) "1" else "0")
        // Flash off
        ef.setAttribute(ExifInterface.TAG_FLASH, "32")
        m.aperture?.let { ef.setAttribute(ExifInterface.TAG_F_NUMBER, "$it") }
        m.focalLengthMm?.let { ef.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
            "${(it * 100).toInt()}/100") }
        m.focusDiopters?.let { d ->
            // Infinity → max uint32
            val sd = if (d <= 0f) "4294967295/1"
                     else "${(100f / d).toInt()}/100" // 1/D metres
            ef.setAttribute(ExifInterface.TAG_SUBJECT_DISTANCE, sd)
        }
        // Swap ×, – and · for ASCII stand-ins.
        val safe = m.description
            .replace("\u00D7", "x")
            .replace("\u2013", "-")
            .replace("\u00B7", "-")
        // The same sanitised text goes into both the description and the user comment.
        ef.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, safe)
        ef.setAttribute(ExifInterface.TAG_USER_COMMENT, safe)
        ef.setAttribute(ExifInterface.TAG_ORIENTATION,
            "${exifOrientation(m.sensorOrientation)}")
        // Nothing reaches the file until this call rewrites it with all the tags set above.
        ef.saveAttributes()
    }

    companion object {
        const val ROOT = "PrinonexMeteorHunter"

        /** Free bytes on the shared storage volume (public Pictures lives there). */
        fun freeBytes(): Long = StatFs(Environment.getExternalStorageDirectory().path).availableBytes

        /**
         * Sensor sits rotated in the body; these are the EXIF codes that make
         * viewers display the image upright.
         */
        fun exifOrientation(sensorOrientation: Int): Int = when (sensorOrientation) {
            // Any other value, including 0 or an angle that is not a multiple of 90, maps to
            // ORIENTATION_NORMAL.
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }
    }
}
