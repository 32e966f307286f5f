/* Stand-in for the RTMP encoder library (see Frame.kt). */
package com.pedro.encoder

import android.media.MediaCodec
import com.pedro.encoder.utils.CodecUtil

/** Told when an encoder fails. */
interface CodecErrorCallback {
    fun onCodecError(type: CodecUtil.CodecTypeError, e: MediaCodec.CodecException)

    /** Returns whether the encoder should try to go on. */
    fun onEncodeError(type: CodecUtil.CodecTypeError, e: IllegalStateException): Boolean = true
}
