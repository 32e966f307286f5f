package com.velveria.live.ui

import kotlin.jvm.internal.Lambda

/** Stateless lambda that returns null for any item. */
object FeedItemNoContentType : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Ignores its argument; one shared instance serves every caller.
     */
    override fun invoke(p1: Any?): Any? = null
}
