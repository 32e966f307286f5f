/*
 * Enumerates the event types, each carrying only a display label string.
 */
package com.velveria.live.data

enum class EventType(val label: String) {
    CHAT("Chat"), GIFT("Gift"), LIKE("Like"), FOLLOW("Follow"),
    SHARE("Share"), JOIN("Join"), MEMBER("Member"), DONATION("Donasi"),
    VIEWERS("Penonton"),
}
