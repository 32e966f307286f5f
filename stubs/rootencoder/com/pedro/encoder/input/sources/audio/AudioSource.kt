/* Stand-in for the RTMP encoder library (see ../../../Frame.kt). */
package com.pedro.encoder.input.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

/** Where the stream's audio comes from: the stream creates it, starts it and takes its PCM. */
abstract class AudioSource {
    protected var getMicrophoneData: GetMicrophoneData? = null

    var sampleRate = 0
        private set
    var isStereo = true
        private set

    /** Prepares the source for [sampleRate] Hz; false when it cannot record. */
    fun init(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        this.sampleRate = sampleRate
        this.isStereo = isStereo
        return create(sampleRate, isStereo, echoCanceler, noiseSuppressor)
    }

    protected abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
    abstract fun start(getMicrophoneData: GetMicrophoneData)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
}
