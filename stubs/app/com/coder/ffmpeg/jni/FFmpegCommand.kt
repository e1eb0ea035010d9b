// Stand-in for AnJoiner's FFmpegCommand: getMediaInfo type 0 reads an MP4/MOV's duration (microseconds) from its mvhd box.
package com.coder.ffmpeg.jni

import java.io.RandomAccessFile

/**
 * Seeks the moov box among top-level boxes, then mvhd inside it; a version 1 header holds a 64-bit
 * duration, version 0 a 32-bit one, each divided by the timescale.
 */
object FFmpegCommand {
    fun getMediaInfo(path: String, type: Int): Long? = if (type != 0) null else try {
        RandomAccessFile(path, "r").use { f ->
            box(f, 0, f.length(), "moov")?.let { box(f, it.first, it.second, "mvhd") }?.let {
                f.seek(it.first)
                if (f.readInt() ushr 24 == 1) {
                    f.skipBytes(16)
                    val scale = f.readInt()
                    f.readLong() * 1000000 / scale
                } else {
                    f.skipBytes(8)
                    val scale = f.readInt()
                    (f.readInt().toLong() and 0xffffffffL) * 1000000 / scale
                }
            }
        }
    } catch (e: Exception) {
        null
    }

    // The content range of the first box of that type within [start, end).
    private fun box(f: RandomAccessFile, start: Long, end: Long, type: String): Pair<Long, Long>? {
        var p = start
        while (p + 8 <= end) {
            f.seek(p)
            var size = f.readInt().toLong() and 0xffffffffL
            val name = ByteArray(4).also { f.readFully(it) }
            var head = 8
            if (size == 1L) {
                size = f.readLong()
                head = 16
            } else if (size == 0L) size = end - p
            if (String(name, Charsets.ISO_8859_1) == type) return p + head to p + size
            if (size < head) return null
            p += size
        }
        return null
    }
}
