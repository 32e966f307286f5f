/*
 * Lists the counter kinds, and each one carries a fixed display label.
 */
package com.velveria.live.data

enum class CounterKind(val label: String) {
    LIKES("Total like"), GIFTS("Jumlah gift"), COINS("Total koin"),
    FOLLOWS("Follow baru"), SHARES("Share"), VIEWERS("Penonton"),
    CHATS("Jumlah chat"), DONATION_TOTAL("Total donasi")
}
