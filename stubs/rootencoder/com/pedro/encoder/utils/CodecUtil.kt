/* Stand-in for the RTMP encoder library (see ../Frame.kt). */
package com.pedro.encoder.utils

object CodecUtil {
    /** Which encoder an error came from. */
    enum class CodecTypeError { CONFIGURE }
}
