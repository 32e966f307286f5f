package com.velveria.live.data

/** Тиры видео по умолчанию. */
val DEFAULT_VIDEO_TIERS = listOf(
    VideoTier(1, false, 1, 30),
    VideoTier(99, false, 2, 20),
    VideoTier(1000, true, 3, 30),
)

/** Все типы событий, кроме чата и числа зрителей. */
val TICKER_EVENTS: Set<EventType>
    get() = EventType.entries.toSet() - EventType.CHAT - EventType.VIEWERS
