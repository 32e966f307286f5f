/* Stand-in for the RTMP encoder library (see ../../Frame.kt). */
package com.pedro.encoder.input.audio

/** A filter over raw 16-bit PCM, applied before the audio encoder. */
abstract class CustomAudioEffect {
    abstract fun process(pcmBuffer: ByteArray): ByteArray
}
