/*
 * Adjusts an encoder bitrate from periodic throughput samples and a congestion flag, reporting
 * each change through apply. Congestion cuts the rate and caps recovery for 90 seconds. Two
 * overshooting samples in a row past 130% of max scale it down. After 10 seconds without
 * congestion, it climbs 6% per 4 seconds.
 */
package com.velveria.live.stream

class SmoothBitrate(max: Int, private val apply: (Int) -> Unit) {
    var max = max
        set(value) { field = value; if (current > value) set(value) }
    var current = max
        private set
    private var ceiling = Int.MAX_VALUE
    private var ceilingUntil = 0L
    private var stableSince = System.currentTimeMillis()
    private var lastDown = 0L
    private var lastUp = 0L
    private var overshoot = 0
    var overshoots = 0
        private set
    var lowest = max
        private set
    var decreases = 0
        private set

    /**
     * The floor is a quarter of max but never below 300000; for example, max 2000000 gives 500000.
     */
    private val min get() = (max / 4).coerceAtLeast(300_000)

    fun onSample(sentBps: Long, congested: Boolean, now: Long = System.currentTimeMillis()) {
        if (congested) {
            stableSince = now
            if (now - lastDown >= 1500L) {
                lastDown = now
                val target = if (sentBps > 0) (sentBps * 0.85).toInt() else current
                // Example: with current 2000000 and sent 1800000, the result is min(1500000,
                // 1530000) = 1500000.
                val next = minOf((current * 0.75).toInt(), target).coerceAtLeast(min)
                ceiling = current
                ceilingUntil = now + 90_000
                decreases++
                set(next)
            }
            return
        }

        val maxBps = max
        if (sentBps > maxBps * 1.3) {
            // Any sample that does not overshoot resets this count to zero.
            if (++overshoot >= 2 && now - lastDown > 3000L) {
                overshoot = 0
                lastDown = now
                overshoots++
                val enforced = (current.toLong() * maxBps / sentBps).toInt().coerceIn(min, current)
                set(enforced)
            }
            return
        }
        overshoot = 0

        if (now - stableSince >= 10_000L && now - lastUp >= 4_000L && current < maxBps) {
            lastUp = now
            // While the ceiling is active, climbing stops at 90% of the rate that was in place
            // before the last cut.
            val cap = if (now < ceilingUntil) (ceiling * 0.9).toInt() else maxBps
            val next = minOf((current * 1.06).toInt(), minOf(cap, maxBps))
            if (next > current) set(next)
        }
    }

    fun onDropped(now: Long = System.currentTimeMillis()) = onSample(0L, true, now)

    private fun set(v: Int) {
        current = v
        if (v < lowest) lowest = v
        apply(v)
    }
}
