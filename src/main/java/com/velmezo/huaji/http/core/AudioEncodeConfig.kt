/*
 * Settings for the audio encoder; ScreenRecorder creates the codec by codecName, configures it
 * with toFormat(), and opens the microphone at sampleRate and channelCount.
 */
package com.velmezo.huaji.http.core

import android.media.MediaFormat

data class AudioEncodeConfig(
    val codecName: String,
    val mimeType: String,
    val bitrate: Int,
    val sampleRate: Int,
    val channelCount: Int,
    val profile: Int
) {
    fun toFormat(): MediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount).apply {
        setInteger(MediaFormat.KEY_AAC_PROFILE, profile)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
    }
}
