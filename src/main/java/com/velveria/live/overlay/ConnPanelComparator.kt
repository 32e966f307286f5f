/*
 * Orders connection configs so TikTok ones come first; sortedWith is stable, so the others keep
 * their relative order.
 */
package com.velveria.live.overlay

import com.velveria.live.data.ConnectionConfig
import com.velveria.live.data.Platform

import java.util.Comparator

/** TikTok 连线配置排在最前。 */
internal class ConnPanelComparator<T> : Comparator<Any?> {
    /**
     * Both arguments must be ConnectionConfig or the cast throws; two non-TikTok configs compare
     * equal.
     */
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int =
        compareValues(
            if ((a as ConnectionConfig).platform == Platform.TIKTOK) 0 else 1,
            if ((b as ConnectionConfig).platform == Platform.TIKTOK) 0 else 1,
        )
}
