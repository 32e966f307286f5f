/* SKELETON (to be replaced): stand-in for NewPipe Extractor. */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.search.SearchExtractor

object NewPipe {
    @JvmStatic fun init(d: Downloader) { TODO() }
}

open class InfoItem(val name: String, val url: String)

class StreamingService {
    fun getSearchExtractor(query: String): SearchExtractor = TODO()
}

object ServiceList {
    @JvmField val YouTube = StreamingService()
}

abstract class ListExtractor<T> {
    class InfoItemsPage<T>(val items: List<T>)
}
