package com.velveria.live.ui

import com.velveria.live.events.LiveEvent

/** Maps a row index to the key that [key] gives for that item. */
class FeedItemKey(
    private val key: (LiveEvent) -> Any,
    private val items: List<LiveEvent>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
