/*
 * Compares map entries by their Long values; compareValues sorts null values first.
 */
package com.velveria.live.overlay

import java.util.Comparator

/** 按条目的值升序排列。 */
internal class HistoryEntryComparator<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int = compareValues((a as Map.Entry<*, Long?>).value, (b as Map.Entry<*, Long?>).value)
}
