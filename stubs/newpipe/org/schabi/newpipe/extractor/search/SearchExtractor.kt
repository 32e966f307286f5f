/* SKELETON (to be replaced): stand-in for NewPipe Extractor. */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ListExtractor

class SearchExtractor : ListExtractor<InfoItem>() {
    fun fetchPage() { TODO() }
    val initialPage: InfoItemsPage<InfoItem> get() = TODO()
}
