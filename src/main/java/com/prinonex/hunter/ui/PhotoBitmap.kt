/*
 * Decodes a content URI photo into a downscaled, upright Bitmap, reading the stream twice: once
 * for EXIF rotation, then for pixels.
 */
package com.prinonex.hunter.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

// Reads the photo at the uri at half resolution, turned upright by its EXIF rotation; null if it can't be read.
internal fun decodeBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    // The EXIF read consumes and closes its own stream; an unopenable URI means no rotation.
    val orientation = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    // A fresh stream is opened for pixels; inSampleSize 2 halves each side, so 4000x3000 decodes
    // as 2000x1500.
    val raw = context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = 2 })
    } ?: return null
    // Rotation 0 keeps the decoded bitmap as is.
    if (orientation == 0) {
        raw
    } else {
        val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
        // A 90 or 270 rotation swaps sides, so 2000x1500 becomes 1500x2000; true enables
        // filtering.
        Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
    }
}.getOrNull()
