/*
 * Handles video encoder failures reported by the encoder library. An H.265 session first records
 * the failure in the stored live settings, and then the stream is stopped on the main thread.
 */
package com.velveria.live.stream

import android.media.MediaCodec
import com.pedro.encoder.CodecErrorCallback
import com.pedro.encoder.utils.CodecUtil
import com.velveria.live.app
import com.velveria.live.data.Codec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StartLiveCodecErrorCallback(private val video: ResolvedVideo, private val service: StreamService) :
    CodecErrorCallback {
    /** Encoder video gagal: hentikan sesi. */
    override fun onCodecError(type: CodecUtil.CodecTypeError, e: MediaCodec.CodecException) {
        // Encoder H.265 gagal: tandai di pengaturan live.
        if (video.codec == Codec.H265) app.store.edit { s -> s.copy(live = s.live.copy(h265Failed = true)) }
        service.scope.launch(Dispatchers.Main) { service.stopLive("Encoder video berhenti mendadak") }
    }

    /**
     * Encode errors are ignored here: nothing is stopped or recorded, and only false is returned.
     */
    override fun onEncodeError(type: CodecUtil.CodecTypeError, e: IllegalStateException): Boolean = false
}
