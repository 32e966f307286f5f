/* SKELETON (to be replaced): stand-in for NewPipe Extractor. */
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService

class StreamInfoItem(name: String, url: String, val uploaderName: String?, val duration: Long) : InfoItem(name, url)

class AudioStream(val content: String, val averageBitrate: Int)

class StreamInfo(val audioStreams: List<AudioStream>) {
    companion object {
        @JvmStatic fun getInfo(service: StreamingService, url: String): StreamInfo = TODO()
    }
}
