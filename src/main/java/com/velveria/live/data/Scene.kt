/*
 * Defines the serializable Scene model: one overlay layout with orientation, background colour,
 * waiting text and image, transition, and the positioned elements and groups it holds. It also
 * provides ready-made templates and two shared constants. Element geometry is given as x, y, w, h
 * values between 0 and 1, and `aspect` converts the landscape flag to a ratio: 16/9 ≈ 1.778 or
 * 9/16 = 0.5625. Every template builds a new Scene through the constructor, so the `newId()`
 * default runs again and each result gets its own id. `TICKER_EVENTS` is recomputed on every read
 * and is copied into the portrait template's ticker element as its event filter.
 */
package com.velveria.live.data

import kotlinx.serialization.Serializable

/**
 * Scene = satu tampilan/overlay lengkap.
 */
@Serializable
data class Scene(
    val id: String = newId(),
    val name: String,
    val landscape: Boolean = true,
    val favourite: Boolean = false,
    val bgColor: Long = 0xFF141414,
    val hudZones: Boolean = true,
    val waitingText: String = "Sebentar ya, host segera kembali…",
    val waitingImage: String = "",
    val transition: Transition = Transition.FADE_BLACK,
    val editorBackground: String = "",
    val elements: List<Element> = emptyList(),
    val groups: List<ElementGroup> = emptyList(),
) {
    /** Rasio output scene: landscape = 16:9, portrait = 9:16. */
    val aspect: Float get() = if (landscape) 16f / 9f else 9f / 16f

    /**
     * Kotlin evaluates default arguments on each constructor call, so two calls to the same
     * template give scenes with equal content but different ids.
     */
    companion object {
        /**
         * Landscape 16:9 template relying on the constructor defaults (hudZones true, FADE_BLACK
         * transition). It places a likes progress bar toward a goal of 1000 at top centre,
         * spanning 0.36 to 0.64. A gift notice is triggered only by GIFT and shown for 5 seconds.
         * A leaderboard capped at 3 entries sits on the right, and a chat capped at 6 sits
         * bottom-left.
         */
        fun starter(): Scene = Scene(
            name = "Scene Pertama",
            elements = listOf(
                Element(kind = ElementKind.PROGRESS, name = "Target like",
                    x = 0.36f, y = 0.05f, w = 0.28f, h = 0.06f,
                    text = "Target like",
                    counter = CounterKind.LIKES, goal = 1000),
                Element(kind = ElementKind.DYNAMIC_TEXT, name = "Notif gift",
                    x = 0.33f, y = 0.30f, w = 0.34f, h = 0.13f,
                    text = "{username} mengirim {gift} ×{giftCount}!",
                    trigger = Trigger(enabled = true,
                        events = setOf(EventType.GIFT), showSeconds = 5)),
                Element(kind = ElementKind.LEADERBOARD, name = "Top gifter",
                    x = 0.80f, y = 0.10f, w = 0.18f, h = 0.30f, text = "Top Gifter",
                    maxItems = 3),
                Element(kind = ElementKind.CHAT, name = "Chat",
                    x = 0.02f, y = 0.50f, w = 0.24f, h = 0.40f, maxItems = 6),
            ),
        )

        /**
         * Scene uji event: layar game, satu AVATAR yang muncul untuk semua tipe event TikTok,
         * dan satu teks notifikasi per tipe event yang disusun berurutan ke bawah.
         */
        fun eventTest(name: String): Scene {
            // Seven event types are listed by hand. VIEWERS, which exists in EventType, is not
            // among them, so the avatar below is never triggered by a viewer-count event.
            val allEvents = setOf(
                EventType.GIFT,
                EventType.LIKE,
                EventType.FOLLOW,
                EventType.SHARE,
                EventType.JOIN,
                EventType.CHAT,
                EventType.MEMBER,
            )
            // Each triple is event type, text template and text colour. List order sets vertical
            // order: entry i gets y = 0.55 + 0.06·i. So GIFT sits at 0.55, LIKE (i = 3) at 0.73
            // and MEMBER (i = 6) at 0.91, ending at 0.962 with height 0.052. That leaves a gap of
            // 0.008 between rows. Adding an eighth entry would start at 1.03, past the bottom
            // edge.
            val samples: List<Triple<EventType, String, Long>> = listOf(
                Triple(EventType.GIFT, "🎁 {username} kirim {gift} ×{giftCount}", 0xFFFF8A1F),
                Triple(EventType.FOLLOW, "➕ {username} follow", 0xFF35E0FF),
                Triple(EventType.SHARE, "🔁 {username} share live", 0xFF7CFF6B),
                Triple(EventType.LIKE, "❤️ {username} like ×{likes}", 0xFFFF4D8D),
                Triple(EventType.JOIN, "👋 {username} masuk", 0xFFB9B9B9),
                Triple(EventType.CHAT, "💬 {username}: {comment}", 0xFFFFFFFF),
                Triple(EventType.MEMBER, "⭐ {username} jadi member", 0xFFFFD84D),
            )
            // The game screen is a full-width band from y 0.22 to 0.536 with bgColor 0. The avatar
            // fills the space above it, from 0.012 to 0.212, and is centred horizontally, since
            // 0.30 + 0.40/2 = 0.5. It pops in for 4 seconds on any TikTok event in allEvents. The
            // notices start at 0.55, just under the screen band.
            val base = listOf(
                Element(kind = ElementKind.SCREEN, name = "Layar Game",
                    x = 0f, y = 0.22f, w = 1f, h = 0.316f,
                    bgColor = 0L),
                Element(kind = ElementKind.AVATAR, name = "Avatar semua event",
                    x = 0.30f, y = 0.012f, w = 0.40f, h = 0.20f,
                    anim = Anim.POP,
                    trigger = Trigger(
                        enabled = true,
                        platform = Platform.TIKTOK,
                        events = allEvents,
                        showSeconds = 4,
                    )),
            )
            // Satu teks per tipe event, masing-masing hanya muncul untuk tipe event-nya sendiri.
            val notifs = samples.mapIndexed { i, (type, text, color) ->
                Element(
                    kind = ElementKind.DYNAMIC_TEXT,
                    name = "Notif ${type.label}",
                    x = 0.03f, y = i * 0.06f + 0.55f,
                    w = 0.94f, h = 0.052f,
                    text = text,
                    textColor = color,
                    textSize = 0.02f,
                    align = 0,
                    anim = Anim.SLIDE_LEFT,
                    trigger = Trigger(
                        enabled = true,
                        platform = Platform.TIKTOK,
                        events = setOf(type),
                        showSeconds = 6,
                    ),
                )
            }
            // Portrait with hudZones off; base comes first, so the element list reads screen,
            // avatar, then the notices in sample order.
            return Scene(name = name, landscape = false, hudZones = false,
                elements = base + notifs)
        }

        /** Template untuk scene 9:16 portrait. */
        fun portraitStarter(name: String): Scene {
            // The background image is listed first and covers the whole frame. The game screen
            // uses the same 0.22 to 0.536 band as the event-test scene. The header splits into a
            // leaderboard on the left (0.03 to 0.49) and, on the right (0.52 to 0.97), the likes
            // bar stacked over the viewer counter. Below that come the gift notice at 0.555, the
            // chat from 0.65 to 0.90 and the ticker from 0.93 to 0.975. The ticker's filter is
            // read from TICKER_EVENTS when the scene is built.
            return Scene(
                name = name, landscape = false,
                hudZones = false,
                elements = listOf(
                    Element(
                        kind = ElementKind.IMAGE, name = "Background",
                        x = 0f, y = 0f, w = 1f, h = 1f,
                        bgColor = 0L,
                    ),
                    Element(
                        kind = ElementKind.SCREEN, name = "Layar Game",
                        x = 0f, y = 0.22f, w = 1f, h = 0.316f,
                        bgColor = 0L,
                    ),
                    Element(
                        kind = ElementKind.LEADERBOARD, name = "Top gifter",
                        x = 0.03f, y = 0.035f, w = 0.46f, h = 0.16f,
                        text = "Top Gifter",
                        textSize = 0.02f, align = 0,
                        maxItems = 3,
                    ),
                    Element(
                        kind = ElementKind.PROGRESS, name = "Target like",
                        x = 0.52f, y = 0.05f, w = 0.45f, h = 0.05f,
                        text = "Target like",
                        textSize = 0.018f,
                        counter = CounterKind.LIKES, goal = 1000,
                    ),
                    Element(
                        kind = ElementKind.COUNTER, name = "Penonton",
                        x = 0.52f, y = 0.125f, w = 0.45f, h = 0.045f,
                        text = "👀 Penonton",
                        textSize = 0.02f,
                        counter = CounterKind.VIEWERS,
                    ),
                    Element(
                        kind = ElementKind.DYNAMIC_TEXT, name = "Notif gift",
                        x = 0.06f, y = 0.555f, w = 0.88f, h = 0.075f,
                        text = "{username} mengirim {gift} ×{giftCount}!",
                        textSize = 0.026f,
                        anim = Anim.POP,
                        trigger = Trigger(
                            enabled = true,
                            events = setOf(EventType.GIFT),
                            showSeconds = 5,
                        ),
                    ),
                    Element(
                        kind = ElementKind.CHAT, name = "Chat",
                        x = 0.03f, y = 0.65f, w = 0.94f, h = 0.25f,
                        textSize = 0.02f, align = 0,
                        maxItems = 7,
                    ),
                    // Teks berjalan di bagian bawah, mengikuti event yang ada di TICKER_EVENTS.
                    Element(
                        kind = ElementKind.LIVE_TICKER, name = "Teks Berjalan",
                        x = 0f, y = 0.93f, w = 1f, h = 0.045f,
                        text = "Terima kasih sudah nonton! Kirim gift untuk tampil di sini ✨",
                        textSize = 0.02f,
                        eventFilter = TICKER_EVENTS,
                    ),
                ),
            )
        }
    }
}

/** Тиры видео по умолчанию. */
val DEFAULT_VIDEO_TIERS = listOf(
    VideoTier(1, false, 1, 30),
    VideoTier(99, false, 2, 20),
    VideoTier(1000, true, 3, 30),
)

/** Все типы событий, кроме чата и числа зрителей. */
val TICKER_EVENTS: Set<EventType>
    get() = EventType.entries.toSet() - EventType.CHAT - EventType.VIEWERS
