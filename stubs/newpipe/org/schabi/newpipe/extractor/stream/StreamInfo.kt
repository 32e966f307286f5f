/* Stand-in for NewPipe Extractor's streams (see NewPipe.kt): a hit and its audio streams from the catalogue. */
package org.schabi.newpipe.extractor.stream

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService

/**
 * getInfo ignores its service argument, unlike NewPipe Extractor, and reads only audio streams at
 * url.
 */
class StreamInfoItem(name: String, url: String, val uploaderName: String?, val duration: Long) : InfoItem(name, url)

class AudioStream(val content: String, val averageBitrate: Int)

class StreamInfo(val audioStreams: List<AudioStream>) {
    companion object {
        fun getInfo(service: StreamingService, url: String) = StreamInfo(
            NewPipe.getJson(url)["audioStreams"]!!.jsonArray.map {
                val o = it.jsonObject
                AudioStream(o["content"]!!.jsonPrimitive.content, o["averageBitrate"]!!.jsonPrimitive.int)
            })
    }
}
