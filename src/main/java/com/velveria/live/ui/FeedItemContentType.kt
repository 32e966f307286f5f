package com.velveria.live.ui

import com.velveria.live.events.LiveEvent

/** Maps a row index to the content type that [contentType] gives for that item. */
class FeedItemContentType(
    private val contentType: (LiveEvent) -> Any?,
    private val items: List<LiveEvent>,
) : (Int) -> Any? {
    /**
     * Reads the list captured at construction; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
