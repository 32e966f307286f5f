/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor), which is not served here: only the
 * members the app calls. It reaches no video site: it asks a music catalogue on this machine, named
 * by the JVM property "newpipe.catalogue" (the backend stand-in sets it to its /standin/music),
 * through the Downloader given to NewPipe.init:
 *   GET <catalogue>/search?q=<query>  → {"items":[{"name","url","uploader","duration"}]}
 *   GET <an item's url>               → {"audioStreams":[{"content","averageBitrate"}]}
 */
package org.schabi.newpipe.extractor

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.search.SearchExtractor

object NewPipe {
    private lateinit var downloader: Downloader

    fun init(d: Downloader) { downloader = d }

    /** GET of [url] through the downloader, read as a JSON object. */
    internal fun getJson(url: String): JsonObject {
        val r = downloader.execute(Request("GET", url, emptyMap(), null))
        if (r.responseCode !in 200..299) throw IOException("HTTP ${r.responseCode} $url")
        return Json.parseToJsonElement(r.responseBody.orEmpty()).jsonObject
    }
}

open class InfoItem(val name: String, val url: String)

class StreamingService {
    fun getSearchExtractor(query: String) = SearchExtractor(query)
}

object ServiceList {
    val YouTube = StreamingService()
}
