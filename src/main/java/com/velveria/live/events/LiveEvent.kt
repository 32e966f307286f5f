/*
 * Models one live-stream event from a platform and turns it into display text. totalValue gives
 * the event's worth: coins times count for gifts, or the raw Rupiah amount for donations. fill
 * substitutes template placeholders using the event's fields plus running totals from
 * SessionStats. It calls caption() for the {event} text and formatRupiah for money.
 */
package com.velveria.live.events

import com.velveria.live.data.EventType
import com.velveria.live.data.Platform

/**
 * Event live dari satu platform.
 */
data class LiveEvent(
    val type: EventType,
    val platform: Platform,
    val user: String,
    val nickname: String = user,
    val avatar: String = "",
    val avatarHd: String = "",
    val giftImage: String = "",
    val comment: String = "",
    val gift: String = "",
    val count: Int = 1,        // gift: jumlah · like: jumlah like
    val coins: Long = 0,       // gift: koin per-gift (× count = total) · donation: Rupiah
    val viewers: Int = 0,
    val isFollower: Boolean = false,
    val time: Long = System.currentTimeMillis(),
) {
    /** Total nilai: koin × count. Donation = Rupiah langsung. */
    val totalValue: Long
        get() = if (type == EventType.DONATION) coins else coins * count

    /** Render placeholder template. */
    fun fill(template: String, stats: SessionStats): String {
        // Replacements run in this order, and placeholders not listed stay as written. {username}
        // falls back to the user id when the nickname is blank. {coins} uses totalValue while
        // {amount} formats the raw coins.
        return template
            .replace("{username}", nickname.ifBlank { user })
            .replace("{userid}", user)
            .replace("{nickname}", nickname)
            .replace("{comment}", comment)
            .replace("{message}", comment)
            .replace("{gift}", gift)
            .replace("{giftCount}", count.toString())
            .replace("{count}", count.toString())
            .replace("{coins}", totalValue.toString())
            .replace("{amount}", formatRupiah(coins))
            .replace("{likes}", if (type == EventType.LIKE) count.toString() else "0")
            .replace("{totalLikes}", stats.likes.toString())
            .replace("{viewers}", stats.viewers.toString())
            .replace("{platform}", platform.label)
            .replace("{event}", caption())
    }

    /**
     * The when has no else branch, so a new EventType value must get a caption here.
     */
    fun caption(): String = when (type) {
        EventType.GIFT -> "kirim $gift ×$count"
        EventType.LIKE -> "like ×$count"
        EventType.FOLLOW -> "follow"
        EventType.SHARE -> "share live"
        EventType.JOIN -> "masuk live"
        EventType.MEMBER -> "jadi member"
        EventType.DONATION -> "donasi ${formatRupiah(coins)}"
        EventType.CHAT -> comment
        EventType.VIEWERS -> ""
    }

    companion object {
        fun formatRupiah(v: Long): String {
            // Groups digits in threes from the right, for example 1234567 reverses to "7654321",
            // chunks to "765.432.1" and reverses back to "1.234.567", giving "Rp1.234.567".
            val s = v.toString().reversed().chunked(3).joinToString(".").reversed()
            return "Rp$s"
        }
    }
}
