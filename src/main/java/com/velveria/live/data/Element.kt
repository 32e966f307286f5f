package com.velveria.live.data

import kotlinx.serialization.Serializable

/** Единый тип элемента: всё на сцене (фото, звезда, текст, виджет…) — это он же. */
@Serializable
data class Element(
    val id: String = newId(),
    val kind: ElementKind,
    val name: String = kind.label,
    // Позиция/размер — в процентах сцены (0..1)
    val x: Float = 0.30f,
    val y: Float = 0.30f,
    val w: Float = 0.40f,
    val h: Float = 0.12f,
    val rotation: Float = 0f,
    val opacity: Float = 1f,
    val visible: Boolean = true,
    val locked: Boolean = false,

    // Общий пресет
    val text: String = "",
    val textColor: Long = 0xFFFFFFFF,
    val accentColor: Long = 0xFFFF8A1F,
    val bgColor: Long = 0x99000000,
    val textSize: Float = 0.045f,      // доля высоты сцены
    val bold: Boolean = true,
    val align: Int = 1,                // 0 left, 1 center, 2 right

    val corner: Float = 0.2f,          // скругление

    // Медиа
    val imageUri: String = "",
    val cover: Boolean = false,
    val imageUri2: String = "",
    val imageUri3: String = "",
    val url: String = "",
    val loop: Boolean = true,
    val volume: Int = 100,             // 0..100
    val frontCamera: Boolean = true,
    // Группа: элементы с одним groupId двигаются/выделяются вместе
    val groupId: String = "",
    val chromaColor: Long = 0x00000000L,   // прозрачный фон -> хромакей выключен
    val chromaTolerance: Int = 60,          // допуск по цвету
    val fontFamily: String = "sans-serif",   // шрифт текста
    val blur: Int = 0,                   // 0..100, размытие видимых пикселей

    // Сообщения чата
    val showAvatar: Boolean = true,
    val showCaption: Boolean = true,
    val bubbleScale: Float = 1f,
    val tierMid: Long = 10,
    val tierSuper: Long = 100,
    val tierBig: Long = 1000,
    // Жизнь пузырей по классу («N» сек., 0 = не исчезает) и % их размера по классу.
    // lifeSmall/pctSmall — обычные сообщения; lifeMid/pctMid — подарки от 10;
    // pctSuper/pctBig — % подарков от 100 и от 1000 (их жизнь одна, lifeBig).
    val bubbleLifeSmall: Int = 50,
    val bubbleLifeMid: Int = 40,
    val bubbleLifeBig: Int = 30,
    val bubblePctSmall: Int = 100,
    val bubblePctMid: Int = 100,
    val bubblePctSuper: Int = 100,
    val bubblePctBig: Int = 100,

    // Камера со смартфона (DroidCam, IP Webcam — URL на MJPEG/snapshot)
    val cameraUrl: String = "",

    // Обрезка кадра фото/камеры: сколько срезать с каждого края, доля 0..1
    val cropL: Float = 0f,
    val cropT: Float = 0f,
    val cropR: Float = 0f,
    val cropB: Float = 0f,

    // Подарки: 1 «доп.» элементу — раздать подарки поштучно по центру на трансформацию
    val centerOnTrigger: Boolean = false,

    // Список последних подарков
    val maxItems: Int = 5,

    // Счётчик
    val counter: CounterKind = CounterKind.LIKES,
    val goal: Long = 1000,

    // Бегущая строка
    val speed: Float = 1f,
    val separator: String = "   •   ",
    val reverse: Boolean = false,

    // Тикер событий
    val tickerFormat: String = "",        // текст на событие; пусто = формат по умолч.; {user},{gift}
    val tickerEvents: Boolean = true,     // копить события и крутить парами «было → стало»
    val tickerCycle: Boolean = false,     // крутить бесконечно, а не однократно
    val tickerTtl: Int = 0,               // 0=не затирать; N — из смены/сброса видно N мин.
    val tickerFade: Boolean = false,      // мягкое исчезновение/появление

    // Видео по подаркам
    val videoTiers: List<VideoTier> = DEFAULT_VIDEO_TIERS,
    val videoQueue: Int = 0,            // 0=по трансформации, 1=очередь, 2=параллельно, 3=наложение
    val videoTestUser: String = "",

    // Анимация появления/исчезания в автопоказе
    val anim: Anim = Anim.SLIDE_UP,

    // Фильтр событий (какие события запускают показ)
    val eventFilter: Set<EventType> = EventType.entries.toSet(),
    val platformFilter: Platform? = null,

    // Запуск из телефона: пороги подарков + какие события запускают (если шаблон выбран для телефона)
    val trigger: Trigger = Trigger()
)
