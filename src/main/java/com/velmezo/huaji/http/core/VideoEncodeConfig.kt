/*
 * Settings for the screen video encoder; toFormat() turns them into a MediaFormat whose colour
 * format says frames arrive through an input Surface, adding profile and level only when
 * profileLevel is given.
 */
package com.velmezo.huaji.http.core

import android.media.MediaCodecInfo
import android.media.MediaFormat

data class VideoEncodeConfig(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val framerate: Int,
    val iframeInterval: Int,
    val codecName: String,
    val mimeType: String,
    val profileLevel: MediaCodecInfo.CodecProfileLevel?
) {
    /** The encoder's format; its input is a Surface. */
    fun toFormat(): MediaFormat = MediaFormat.createVideoFormat(mimeType, width, height).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, framerate)
        // Seconds between key frames, so 1 gives one key frame per second of video.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval)
        if (profileLevel != null) {
            setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile)
            setInteger("level", profileLevel.level)
        }
    }
}
