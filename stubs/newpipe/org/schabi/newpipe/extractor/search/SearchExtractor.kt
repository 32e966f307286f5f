/* Stand-in for NewPipe Extractor's search (see NewPipe.kt): one page of hits from the catalogue. */
package org.schabi.newpipe.extractor.search

import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Unlike NewPipe Extractor, fetchPage needs the JVM property newpipe.catalogue and throws
 * IOException without it; there is no next page.
 */
class SearchExtractor(private val query: String) {
    lateinit var initialPage: InfoItemsPage<InfoItem>
        private set

    fun fetchPage() {
        val base = System.getProperty("newpipe.catalogue") ?: throw IOException("newpipe.catalogue is not set")
        val items = NewPipe.getJson("$base/search?q=" + URLEncoder.encode(query, "UTF-8"))["items"]!!.jsonArray.map {
            val o = it.jsonObject
            StreamInfoItem(o["name"]!!.jsonPrimitive.content, o["url"]!!.jsonPrimitive.content,
                o["uploader"]?.jsonPrimitive?.contentOrNull, o["duration"]!!.jsonPrimitive.long)
        }
        initialPage = InfoItemsPage(items)
    }

    class InfoItemsPage<T>(val items: List<T>)
}
