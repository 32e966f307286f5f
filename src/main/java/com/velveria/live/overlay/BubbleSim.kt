package com.velveria.live.overlay

import android.graphics.Bitmap
import android.graphics.Color
import com.velveria.live.data.Element
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.engine.matches
import com.velveria.live.events.LiveEvent
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Random
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Simulasi bubble 2D di memori:
 *  - Event baru diantrikan; tiap event memunculkan satu paket bubble per tier (lihat [packageOf]).
 *  - Tiap bubble punya warna tubuh acak dari [PALETTE] dan warna nama acak dari seed-nya.
 *  - Gerak acak lewat titik-titik kurva bertahap; dikontrol `speed`.
 *
 * Bubble hilang saat masa hidupnya habis atau saat jumlahnya melebihi maks.
 */
class BubbleSim {

    class Bubble(
        var event: LiveEvent,
        /** Tier ukuran: 0 kecil · 1 sedang · 2 besar · 3 super. */
        var tier: Int,
        /** Nilai hadiah (lihat giftValue); dipakai untuk urutan buang saat melebihi maks. */
        var value: Long,
        val color: Int,
        val born: Long,
        var until: Long,
        val seed: Long, // > 0 event nyata · negatif demo
    ) {
        /** Warna nama acak (hue) dari seed. */
        val nickColor: Int = hsl(Random(mix(seed * 31 + 7)).nextInt(360).toFloat(), 1f, 0.72f)
        var sprite: Bitmap? = null
        var spriteKey = 0L
        val rnd = Random(mix(seed))
        // posisi ternormalisasi 0..1 + lintasan dari (sx,sy) ke (tx,ty)
        var x = 0f; var y = 0f
        var sx = 0f; var sy = 0f
        var tx = 0f; var ty = 0f
        var moveStart = 0L
        var moveDur = 4000L
    }

    private val list = ArrayList<Bubble>()
    fun bubbles(): List<Bubble> = list
    val active get() = list.isNotEmpty() || queue.isNotEmpty()

    private var lastTime = 0L
    /**
     * This compares by identity, so two value-equal events at the same time both count as new.
     */
    private val seenAtLast = Collections.newSetFromMap(IdentityHashMap<LiveEvent, Boolean>())
    private var seq = 0L
    private var demoAt = 0L

    /** Hadiah ke-2.. menyusul beberapa frame (pop-pop bertahap, ga sekaligus). */
    private val queue = ArrayDeque<Pair<LiveEvent, Long>>()

    private fun wanted(el: Element, e: LiveEvent): Boolean {
        // VIEWERS events and events with a blank user never make bubbles, whatever the trigger
        // says.
        if (e.type == EventType.VIEWERS || e.user.isBlank()) return false
        if (!el.trigger.enabled) return e.type in el.eventFilter
        return el.trigger.matches(e)
    }

    private fun lifeOf(el: Element, tier: Int): Long = (
        when (tier) { 0 -> el.bubbleLifeSmall; 3 -> el.bubbleLifeBig; else -> el.bubbleLifeMid }
        ).coerceAtLeast(2).toLong() * 1000L

    fun update(el: Element, history: List<LiveEvent>, now: Long, editor: Boolean) {
        // 1) event baru (history dari baru ke lama)
        val newer = ArrayList<LiveEvent>()
        for (e in history) {
            if (e.time < lastTime) break
            // Several events can share one timestamp. The identity set lists those already taken
            // at lastTime, so events seen in an earlier pass stop the scan.
            if (e.time == lastTime && e in seenAtLast) break
            newer.add(e)
        }
        // Pertama kali (bukan editor): abaikan event yang lebih tua dari 3 detik.
        if (lastTime == 0L && !editor) newer.removeAll { now - it.time > 3000L }
        for (e in newer.asReversed()) {
            if (e.time > lastTime) {
                lastTime = e.time
                seenAtLast.clear()
            }
            seenAtLast.add(e)
            if (!wanted(el, e)) continue
            // Jumlah paket = jumlah gift (1..10), tiap paket berjeda 180 ms.
            val packages = if (e.type == EventType.GIFT) e.count.coerceIn(1, 10) else 1
            // Example: count 4 queues packages at now, +180, +360 and +540 ms. Count is clamped to
            // 1..10, so 0 still gives one package.
            for (k in 0 until packages) queue.addLast(e to now + k * 180L)
        }

        // 2) pop paket yang sudah waktunya keluar
        while (queue.isNotEmpty() && queue.first().second <= now) {
            // Only the front entry is checked. A due entry behind a later one waits until the
            // front is due.
            spawnPackage(el, queue.removeFirst().first, now)
        }

        // 3) DEMO di editor selama belum ada bubble nyata: satu user per 1,5 detik (maks 6 user).
        val emptyDemo = editor && list.all { it.seed < 0 }
        if (emptyDemo && now - demoAt > 1500L) {
            demoAt = now
            val demoUsers = listOf("Raka", "Sinta", "Budi", "Nadia", "Dimas", "Ayu")
            val demoCounts = listOf(3, 2, 1, 1, 0, 0)
            // Demo users already on screen are skipped. Once all six are shown, nothing more is
            // spawned until one expires.
            val i = demoUsers.indices.firstOrNull { idx -> list.none { it.event.user == demoUsers[idx] } }
            if (i != null) {
                val t = if (demoCounts[i] > 0) EventType.GIFT else EventType.LIKE
                // demoCounts is passed as the tier: Raka 3, Sinta 2, Budi and Nadia 1, the rest 0.
                // Each lives 20 s.
                spawn(el, LiveEvent(t, Platform.TEST, demoUsers[i], demoUsers[i], "", "", "", "", "Rose", 1, 0L), demoCounts[i], now, 20000L, true)
            }
        }

        // 4) gerak acak lewat titik-titik kurva, mulus
        val sp = el.speed.coerceIn(0.25f, 4f)
        val it = list.iterator()
        while (it.hasNext()) {
            val b = it.next()
            if (now >= b.until) { it.remove(); continue }
            if (now < b.moveStart) continue
            // Clamping to at least 1 prevents division by zero.
            val p = ((now - b.moveStart).toFloat() / b.moveDur.coerceAtLeast(1)).coerceIn(0f, 1f)
            val e = easeInOut(p)
            b.x = b.sx + (b.tx - b.sx) * e
            b.y = b.sy + (b.ty - b.sy) * e
            if (p >= 1f) nextMove(b, now, sp)
        }
    }

    /** Munculkan satu paket bubble (mulai tier terbesar), lalu buang yang terkecil/termurah/tertua bila melebihi maks. */
    private fun spawnPackage(el: Element, e: LiveEvent, now: Long) {
        val pkg = packageOf(e)
        for (t in 3 downTo 0) {
            repeat(pkg[t]) { spawn(el, e, t, now, -1L, false) }
        }
        val maxItems = el.maxItems.coerceIn(5, 120)
        while (list.size > maxItems) {
            // This can also remove bubbles created in this same package. The lowest tier goes
            // first, then the lowest value, then the oldest.
            val victim = list.minWith(compareBy({ it.tier }, { it.value }, { it.born }))
            list.remove(victim)
        }
    }

    private fun spawn(el: Element, e: LiveEvent, tier: Int, now: Long, life: Long, demo: Boolean) {
        // seq starts the seed at 1, so a seed is never 0 and its sign alone tells demo from real.
        val serial = ++seq
        val rr = Random(serial * 7919 + now)
        val b = Bubble(
            event = e,
            tier = tier,
            value = giftValue(e),
            color = PALETTE[rr.nextInt(PALETTE.size)],
            born = now,
            until = now + (if (life > 0) life else lifeOf(el, tier)),
            seed = if (demo) -serial else serial,
        )
        b.x = b.rnd.nextFloat()
        b.y = b.rnd.nextFloat()
        nextMove(b, now, el.speed.coerceIn(0.25f, 4f))
        list.add(b)
        // The first real bubble clears every demo bubble.
        if (!demo) list.removeAll { it.seed < 0 } // demo diganti bubble nyata
    }

    private fun nextMove(b: Bubble, now: Long, sp: Float) {
        b.sx = b.x; b.sy = b.y
        b.tx = b.rnd.nextFloat(); b.ty = b.rnd.nextFloat()
        b.moveStart = now
        // Example: speed 2 gives 2000 ms. Over 0.25..4 the range is 1000..16000 ms.
        b.moveDur = (4000f / sp).toLong().coerceIn(700, 16000)
    }

    /** Skala & alpha: muncul dengan overshoot + fade-in, lalu berdenyut pelan,
     *  lalu mengecil dan memudar di detik terakhir. */
    fun scaleAlpha(b: Bubble, now: Long): Pair<Float, Float> {
        var s: Float; var a: Float
        val age = now - b.born
        if (age < 800) {
            val q = (age / 800f).coerceIn(0f, 1f)
            val e = easeOutCubic(q)          // keluar cepat dari pop
            a = e
            // overshoot sekali (puncak +0.12), habis di 70%
            s = e + sin((q / 0.7f).coerceAtMost(1f) * Math.PI).toFloat() * 0.12f
            s = s.coerceAtLeast(0.01f)
        } else {
            // The phase restarts at 0 when age is 800, so the scale continues at 1.0 from the end
            // of the pop.
            val e = ((1 - cos(((age - 800) / 3000.0) * Math.PI * 2.0)) / 2.0).toFloat()
            // berdenyut 1.0..1.15 tiap 3 detik
            s = 1f + e * 0.15f
            a = 1f
        }
        val left = b.until - now
        if (left <= 1000) {
            val k = ((1000 - left) / 1000f).coerceIn(0f, 1f)
            a = (1f - k).coerceAtLeast(0f)
            // At removal, alpha is 0 and the scale is a quarter.
            s *= (1f - k * 0.75f).coerceAtLeast(0.25f) // mengecil saat hilang
        }
        return s to a
    }

    companion object {
        fun hsl(h: Float, s: Float, l: Float): Int {
            val c = (1f - kotlin.math.abs(2f * l - 1f)) * s
            // h must be in 0..360. With s = 1 and l = 0.72, c = 0.56 and m = 0.44, so every
            // channel stays between 112 and 255.
            val x = c * (1f - kotlin.math.abs((h / 60f) % 2f - 1f))
            val m = l - c / 2f
            val (r, g, b) = when {
                h < 60 -> Triple(c, x, 0f); h < 120 -> Triple(x, c, 0f); h < 180 -> Triple(0f, c, x)
                h < 240 -> Triple(0f, x, c); h < 300 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
            }
            return Color.rgb(((r + m) * 255).toInt(), ((g + m) * 255).toInt(), ((b + m) * 255).toInt())
        }

        /**
         * This scrambles the seed so that consecutive seeds (1, 2, 3…) give unrelated Random
         * streams.
         */
        fun mix(x0: Long): Long {
            var x = x0
            x += -7046029254386353131L
            x = (x xor (x ushr 30)) * -4658895280553007687L
            x = (x xor (x ushr 27)) * -7723592293110705685L
            return x xor (x ushr 31)
        }

        fun easeOutCubic(v: Float) = 1f - (1f - v).pow(3)
        fun easeInOut(v: Float): Float = if (v < 0.5f) 2f * v * v else 1f - (-2f * v + 2f).pow(2) / 2f

        // ukuran 4 tier (px): 0 kecil=S · 1 sedang=M · 2 besar=L · 3 super=XL.
        val SIZE_PX = floatArrayOf(80f, 150f, 150f, 250f)
        // tebal border per tier (px).
        val BORDER_PX = floatArrayOf(2f, 3f, 3f, 4f)

        /** Palet warna tubuh bubble (dipilih acak). */
        val PALETTE = intArrayOf(
            0xFFFF3B30.toInt(), 0xFFFF9500.toInt(), 0xFFFFCC00.toInt(), 0xFF4CD964.toInt(),
            0xFF5AC8FA.toInt(), 0xFF007AFF.toInt(), 0xFFFF2D55.toInt(), 0xFF1ABC9C.toInt(),
            0xFF2ECC71.toInt(), 0xFF3498DB.toInt(), 0xFF9B59B6.toInt(), 0xFFF39C12.toInt(),
            0xFFE74C3C.toInt(), 0xFFE67E22.toInt(), 0xFF00A8FF.toInt(), 0xFF00FFC6.toInt(),
            0xFFFFD700.toInt(), 0xFFFF69B4.toInt(), 0xFF00CED1.toInt(),
        )

        fun giftValue(e: LiveEvent): Long = when (e.type) {
            EventType.GIFT -> e.coins
            // Donation coins are scaled down by 250 to compare with gift coins.
            EventType.DONATION -> e.coins / 250
            else -> 0L
        }

        /** Jumlah bubble per tier untuk satu event, diurut S/M/L/XL. */
        fun packageOf(e: LiveEvent): IntArray {
            if (e.type != EventType.GIFT && e.type != EventType.DONATION) return intArrayOf(1, 0, 0, 0)
            val total = giftValue(e)

            if (total <= 0L) return packages(small = 0, mid = 0, large = 0, extra = 1)

            if (total == 1L) return packages(small = 0, mid = 1, large = 1, extra = 1)

            if (total in 2L..9L) {
                // Example: total 5 gives [1,3,1,0], meaning three tier-1 bubbles.
                return packages(small = 0, mid = 1, large = (total - 2).toInt(), extra = 1)
            }

            return when {
                total >= 200L -> packages(small = 6, mid = 5, large = 4, extra = 4)
                total >= 100L -> packages(small = 5, mid = 5, large = 4, extra = 4)
                total >= 50L -> packages(small = 4, mid = 5, large = 4, extra = 4)
                total >= 30L -> packages(small = 3, mid = 4, large = 4, extra = 4)
                total >= 20L -> packages(small = 2, mid = 3, large = 3, extra = 3)
                else -> packages(small = 1, mid = 2, large = 3, extra = 3)
            }
        }

        /**
         * The order is reversed: index 0 gets `extra` and index 3 gets `small`. spawnPackage uses
         * the index as the tier, so total = 1 gives [1,1,1,0]: one bubble each of tiers 0, 1 and
         * 2.
         */
        private fun packages(small: Int, mid: Int, large: Int, extra: Int): IntArray =
            intArrayOf(extra, large, mid, small)

        /** Pengali ukuran per tier dari `bubblePct*` (30..300 %). */
        fun pct(el: Element, tier: Int): Float {
            val raw = when (tier) {
                0 -> el.bubblePctSmall
                1 -> el.bubblePctMid
                2 -> el.bubblePctSuper
                else -> el.bubblePctBig
            }
            return raw.coerceIn(30, 300) / 100f
        }
    }
}
