/* Stand-in for the RTMP encoder library (see ../../Frame.kt). */
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

/** Receives PCM frames from an audio source. */
fun interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
