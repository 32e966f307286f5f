package com.velveria.live.ui

/** Stateless lambda that returns null for any item. */
object FeedItemNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument; one shared instance serves every caller.
     */
    override fun invoke(item: Any?): Any? = null
}
