/*
 * Drives one screen recording: the video encoder draws from a Surface handed to the virtual
 * display, an optional second encoder is fed PCM from the microphone, and both outputs go into one
 * MediaMuxer. All codec work runs as one task on a HandlerThread, looping until quit() sets the
 * flag; then everything is released and the callback gets onStop. The muxer can start only after
 * every encoder reports its output format, so drain() holds samples back until then.
 */
package com.velmezo.huaji.http.core

import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread

/**
 * Encodes what the display shows (and the microphone when audio is given) into an MP4 at path,
 * on its own thread. start() returns at once; quit() returns once the file is written.
 * Every failure ends the recording and goes to onStop(error).
 */
class ScreenRecorder(
    private val video: VideoEncodeConfig,
    private val audio: AudioEncodeConfig?,
    private val display: VirtualDisplay?,
    path: String
) {
    interface Callback {
        fun onStart()
        fun onRecording(presentationTimeUs: Long)
        fun onStop(error: Throwable?)
    }

    val savedPath = path
    private var callback: Callback? = null
    private val thread = HandlerThread("ScreenRecorder")
    /**
     * Written by the caller's thread in quit() and read by the recording loop, which must see the
     * change.
     */
    @Volatile
    private var quit = false
    private val codecs = arrayOfNulls<MediaCodec>(2) // video, audio
    /**
     * Muxer track index per codec, -1 until that codec's output format is added.
     */
    private val tracks = intArrayOf(-1, -1)
    private val info = MediaCodec.BufferInfo()
    private var muxer: MediaMuxer? = null
    private var started = false
    private var mic: AudioRecord? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun start() {
        thread.start()
        Handler(thread.looper).post {
            val error = runCatching { record() }.exceptionOrNull()
            val released = release()
            // A failure in record() wins over one from release(); with no failure at all the
            // callback gets null.
            callback?.onStop(error ?: released)
            thread.quitSafely()
        }
    }

    fun quit() {
        quit = true
        // Waits up to 3 seconds for the task to release and the thread to end; skipped on the
        // recorder thread itself, where joining would never return.
        if (Thread.currentThread() != thread) thread.join(3000)
    }

    private fun record() {
        val v = MediaCodec.createByCodecName(video.codecName)
        codecs[0] = v
        v.configure(video.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        display?.surface = v.createInputSurface()
        v.start()
        if (audio != null) {
            val a = MediaCodec.createByCodecName(audio.codecName)
            codecs[1] = a
            a.configure(audio.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            a.start()
            val channels = if (audio.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            val min = AudioRecord.getMinBufferSize(audio.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is twice the larger of the minimum size and 8192 bytes, so 16384 when the
            // minimum is smaller.
            mic = AudioRecord(
                MediaRecorder.AudioSource.MIC, audio.sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192) * 2
            ).apply { startRecording() }
        }
        muxer = MediaMuxer(savedPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Audio time comes from the bytes read, on the clock the display's frames use.
        val t0 = System.nanoTime() / 1000
        // For 44100 Hz stereo this is 44100 × 2 × 2 = 176400 bytes per second; without audio the 1
        // only keeps the divisor non-zero.
        val bytesPerSecond = audio?.run { sampleRate * channelCount * 2L } ?: 1L
        var read = 0L
        while (!quit) {
            drain(0, 10000)
            val a = codecs[1] ?: continue
            val i = a.dequeueInputBuffer(10000)
            if (i >= 0) {
                val buffer = a.getInputBuffer(i)!!
                val n = mic!!.read(buffer, minOf(buffer.remaining(), 2048))
                check(n >= 0) { "AudioRecord.read: $n" }
                // Continuing the example, after 2048 bytes the next buffer is stamped t0 + 2048 ×
                // 1000000 / 176400 = t0 + 11609 µs.
                a.queueInputBuffer(i, 0, n, t0 + read * 1000000 / bytesPerSecond, 0)
                read += n
            }
            drain(1, 0)
        }
    }

    /** Moves encoded samples into the muxer, which starts once every track has its format. */
    private fun drain(k: Int, timeoutUs: Long) {
        val codec = codecs[k]!!
        // Before the muxer starts, a codec whose track is already added stops draining and leaves
        // its output queued until the other format arrives; video formatted first waits this way
        // for audio.
        while (tracks[k] < 0 || started) {
            val i = codec.dequeueOutputBuffer(info, timeoutUs)
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                tracks[k] = muxer!!.addTrack(codec.outputFormat)
                if (tracks[0] >= 0 && (codecs[1] == null || tracks[1] >= 0)) {
                    muxer!!.start()
                    started = true
                    callback?.onStart()
                }
            } else if (i >= 0) {
                // Empty buffers and codec-config data are skipped, since the config already
                // reached the muxer inside the output format.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer!!.writeSampleData(tracks[k], codec.getOutputBuffer(i)!!, info)
                    if (k == 0) callback?.onRecording(info.presentationTimeUs)
                }
                codec.releaseOutputBuffer(i, false)
            }
        }
    }

    /** Releases everything it can and returns the first failure. */
    private fun release() = listOf<() -> Any?>(
        { display?.surface = null },
        { mic?.stop() }, { mic?.release() },
        { codecs[0]?.stop() }, { codecs[0]?.release() },
        { codecs[1]?.stop() }, { codecs[1]?.release() },
        { if (started) muxer?.stop() else error("nothing was recorded") }, { muxer?.release() }
    ).mapNotNull { runCatching(it).exceptionOrNull() }.firstOrNull()
}
