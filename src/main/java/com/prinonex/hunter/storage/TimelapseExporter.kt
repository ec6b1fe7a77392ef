/*
 * Turns one session's saved photos into a Motion-JPEG AVI. The photo names come from the session's
 * captures.csv in capture order, each photo is opened through MediaStore by its folder and display
 * name, and its JPEG bytes become one video frame as they are. The video is staged in cacheDir,
 * because the RIFF sizes are only known once every frame is in, and is then published under
 * Movies/PrinonexMeteorHunter/<folderDate>/<session id>.avi.
 */
package com.prinonex.hunter.storage

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore

import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.SessionRepository

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class TimelapseExporter(private val context: Context) {

    private val resolver = context.contentResolver

    /**
     * Writes the video and returns it; [progress] gets (done, total) after each frame. Throws
     * IOException when the session has no saved photo or a photo can't be read.
     */
    fun export(record: SessionRecord, progress: (Int, Int) -> Unit): SavedFile {
        val names = savedPhotos(record)
        if (names.isEmpty()) throw IOException("No saved photos in this session")
        val tmp = File(context.cacheDir, "pending_${record.id}.avi")
        try {
            RandomAccessFile(tmp, "rw").use { out ->
                out.setLength(0)
                val avi = AviWriter(out)
                names.forEachIndexed { i, name ->
                    avi.addFrame(readPhoto(record.folderDate, name))
                    progress(i + 1, names.size)
                }
                avi.finish()
            }
            return publish(tmp, "${record.id}.avi", record.folderDate)
        } finally {
            tmp.delete()
        }
    }

    /** File names of the rows whose status is ok, in the order they were logged. */
    private fun savedPhotos(record: SessionRecord): List<String> {
        val csv = SessionRepository(context).capturesFile(record)
        if (!csv.exists()) return emptyList()
        // The header line is skipped; file and status are the second and third columns.
        return csv.readLines().drop(1)
            .map { it.split(",", limit = 4) }
            .filter { it.size > 2 && it[2] == "ok" }
            .map { it[1] }
    }

    private fun readPhoto(folderDate: String, name: String): ByteArray {
        val collection = MediaStore.Images.Media.getContentUri("external_primary")
        val id = resolver.query(
            collection, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            arrayOf(PhotoWriter(context).relativePath(folderDate), name), null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: throw IOException("$name not found")
        return resolver.openInputStream(ContentUris.withAppendedId(collection, id))?.use { it.readBytes() }
            ?: throw IOException("Cannot read $name")
    }

    /** Same pending-row pattern as the photos: insert, stream, then clear IS_PENDING. */
    private fun publish(file: File, name: String, folderDate: String): SavedFile {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/x-msvideo")
            put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/${PhotoWriter.ROOT}/$folderDate/")
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), values)
            ?: throw IOException("MediaStore refused to create $name")
        try {
            resolver.openOutputStream(uri, "w")?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: throw IOException("Cannot open $name for writing")
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        return SavedFile(uri, name, file.length())
    }

    /**
     * A RIFF AVI with one MJPG video stream: hdrl, a movi list of "00dc" chunks and an idx1 index.
     * Sizes and the frame count are written as 0 first and patched by [finish].
     */
    private class AviWriter(private val out: RandomAccessFile) {
        private val index = mutableListOf<Pair<Int, Int>>()  // offset in movi, chunk size
        private var width = 0
        private var height = 0
        private var moviStart = 0L

        init {
            fourcc("RIFF"); int(0); fourcc("AVI ")
            fourcc("LIST"); int(HDRL_SIZE); fourcc("hdrl")
            // Main header: µs per frame, max bytes/s, padding, flags (has index), frames, initial
            // frames, streams, buffer size, width, height, four reserved.
            fourcc("avih"); int(56)
            int(1_000_000 / FPS); int(0); int(0); int(0x10); int(0); int(0); int(1); int(0)
            int(0); int(0); repeat(4) { int(0) }
            fourcc("LIST"); int(116); fourcc("strl")
            // Stream header: type, handler, flags, priority+language, initial frames, scale, rate,
            // start, length, buffer size, quality, sample size, frame rectangle.
            fourcc("strh"); int(56)
            fourcc("vids"); fourcc("MJPG"); int(0); int(0); int(0); int(1); int(FPS); int(0)
            int(0); int(0); int(-1); int(0); int(0); int(0)
            // BITMAPINFOHEADER: size, width, height, planes+bit count, compression, image size,
            // resolution, colours.
            fourcc("strf"); int(40)
            int(40); int(0); int(0); short(1); short(24); fourcc("MJPG"); int(0)
            int(0); int(0); int(0); int(0)
            fourcc("LIST"); int(0); fourcc("movi")
            moviStart = out.filePointer - 4
        }

        fun addFrame(jpeg: ByteArray) {
            if (width == 0) jpegSize(jpeg)?.let { (w, h) -> width = w; height = h }
            index += (out.filePointer - moviStart).toInt() to jpeg.size
            fourcc("00dc"); int(jpeg.size); out.write(jpeg)
            // Chunks are word aligned.
            if (jpeg.size % 2 == 1) out.write(0)
        }

        fun finish() {
            val moviEnd = out.filePointer
            fourcc("idx1"); int(index.size * 16)
            // Every frame is a key frame (flag 0x10).
            for ((offset, size) in index) { fourcc("00dc"); int(0x10); int(offset); int(size) }
            val end = out.filePointer
            patch(4, end - 8)
            patch(moviStart - 4, moviEnd - moviStart)
            patch(AVIH + 16, index.size.toLong())
            patch(AVIH + 32, width.toLong()); patch(AVIH + 36, height.toLong())
            patch(STRH + 32, index.size.toLong())
            // strh's frame rectangle ends with 16-bit right and bottom.
            patch(STRH + 52, (height.toLong() shl 16) or width.toLong())
            patch(STRF + 4, width.toLong()); patch(STRF + 8, height.toLong())
            patch(STRF + 20, (width * height * 3).toLong())
            out.seek(end)
        }

        private fun fourcc(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        private fun int(v: Int) = repeat(4) { out.write(v ushr (8 * it)) }
        private fun short(v: Int) = repeat(2) { out.write(v ushr (8 * it)) }

        private fun patch(at: Long, v: Long) {
            out.seek(at)
            int(v.toInt())
        }

        /** Width and height from the first start-of-frame marker (SOF0 to SOF2). */
        private fun jpegSize(b: ByteArray): Pair<Int, Int>? {
            var i = 2
            while (i + 9 < b.size && b[i] == 0xFF.toByte()) {
                val marker = b[i + 1].toInt() and 0xFF
                if (marker in 0xC0..0xC2) {
                    val h = (b[i + 5].toInt() and 0xFF) shl 8 or (b[i + 6].toInt() and 0xFF)
                    val w = (b[i + 7].toInt() and 0xFF) shl 8 or (b[i + 8].toInt() and 0xFF)
                    return w to h
                }
                i += 2 + ((b[i + 2].toInt() and 0xFF) shl 8 or (b[i + 3].toInt() and 0xFF))
            }
            return null
        }

        companion object {
            const val FPS = 24
            // Offsets of the avih, strh and strf payloads, and the size of the hdrl list.
            const val AVIH = 32L
            const val STRH = 108L
            const val STRF = 172L
            const val HDRL_SIZE = 192
        }
    }
}
