/*
 * Draws a Scene onto a Canvas in element order, with positions and sizes taken as fractions of the
 * target width and height. For each element, render() checks whether it falls in the requested
 * layer and index window, whether its trigger show is running, and how far its enter/exit
 * animation has gone. It then applies slide, pop, rotation and opacity before draw() dispatches on
 * the element kind to helpers for text, tickers, rows, pictures, media, circles and bubbles. sw
 * and sh are set at the start of each render() call and every helper sizes from them. Per-element
 * state (bubble simulations, marquee offsets, decoded and keyed images) persists across calls, so
 * one renderer serves one view.
 */
package com.velveria.live.overlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.velveria.live.app
import com.velveria.live.data.Anim
import com.velveria.live.data.CounterKind
import com.velveria.live.data.Element
import com.velveria.live.data.ElementKind
import com.velveria.live.data.EventType
import com.velveria.live.data.Reveal
import com.velveria.live.data.Scene
import com.velveria.live.engine.ActiveShow
import com.velveria.live.events.LiveEvent
import com.velveria.live.songs.SongRequest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** GPU'da çizilen en fazla marquee sayısı. */
const val MAX_GPU_MARQUEES = 3

/** Şerit satır yüksekliği (px). */
private const val STRIP_ROW_PX = 4000f

/** Sahnedeki ilk görünür SCREEN elementinin indeksi; yoksa -1. */
fun Scene.screenIndex(): Int {
    // Returns at the first visible SCREEN. With none, -1 makes BELOW draw nothing and ABOVE draw
    // every element.
    elements.forEachIndexed { i, el ->
        if (el.kind == ElementKind.SCREEN && el.visible) return i
    }
    return -1
}

/** Çizilecek elementler: hepsi, SCREEN elementinden öncekiler (oyunun altı) ya da sonrakiler. */
enum class Layer { ALL, BELOW, ABOVE }

/** Çağıranın kendisinin (GPU'da) çizdiği kayan yazı; renderer o elementi atlar. */
data class MarqueeSpec(val elementId: String)

/** Dinamik bir elementin giriş ve çıkış animasyonunun süresi (ms). */
private const val ANIM_MS = 350f

/**
 * Bir sahneyi Canvas'a çizer: konum ve boyutlar sahnenin kesirleri, textSize yüksekliğinin kesri.
 * Element başına durum tutar (baloncuklar, marquee kaymaları, çözülmüş yerel resimler), bu yüzden
 * bir renderer bir görünüme hizmet eder.
 */
class SceneRenderer {
    /**
     * One BubbleSim per element id, created on first draw and kept across frames.
     */
    private val sims = HashMap<String, BubbleSim>()
    /**
     * Per element id: scroll offset in px and the time it was last advanced, so ticker speed does
     * not depend on frame rate.
     */
    private val marquee = HashMap<String, Pair<Float, Long>>()
    /**
     * Local URI to decoded bitmap. A failed decode is stored as null, so the file is not decoded
     * again every frame.
     */
    private val local = HashMap<String, Bitmap?>()
    /**
     * Chroma-keyed copies, keyed by uri, key colour and tolerance.
     */
    private val keyed = HashMap<String, Bitmap>()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Canvas size in px for the current render call; every fraction is scaled by these.
     */
    private var sw = 1f
    private var sh = 1f

    fun render(canvas: Canvas, width: Int, height: Int, input: RenderInput) {
        // A zero or negative size would collapse every rect, so nothing is drawn.
        if (width <= 0 || height <= 0) return
        sw = width.toFloat(); sh = height.toFloat()
        val scene = input.scene
        // Yalnızca sahnenin kendi alanı: önizleme sahneden büyük bir canvas'a çizer.
        val area = canvas.save(); canvas.clipRect(0f, 0f, sw, sh)
        // The background is painted only with the layer at or below the screen, so an ABOVE pass
        // on top does not cover the game.
        if (!input.transparentBg && input.layer != Layer.ABOVE) {
            fill.color = scene.bgColor.toInt()
            canvas.drawRect(0f, 0f, sw, sh, fill)
        }
        val si = scene.screenIndex()
        // Ids the caller draws itself: the first min(marqueeSlots, 3) specs. For example, 5 specs
        // with 2 slots skip only the first 2 ids.
        val gpu = input.marquees?.take(min(input.marqueeSlots, MAX_GPU_MARQUEES))?.map { it.elementId }.orEmpty()
        scene.elements.forEachIndexed { i, el ->
            val inLayer = when (input.layer) { Layer.ALL -> true; Layer.BELOW -> i < si; Layer.ABOVE -> i > si }
            // minIndex and maxIndex are exclusive bounds; with the defaults -1 and Int.MAX_VALUE
            // every index passes.
            if (!el.visible || !inLayer || i <= input.minIndex || i >= input.maxIndex || el.id in gpu) return@forEachIndexed
            // Gruptaki elementler grubunun gösterimiyle, diğerleri kendi gösterimleriyle görünür.
            val group = scene.groups.firstOrNull { it.id == el.groupId && el.groupId.isNotBlank() }
            // A grouped element is gated by its group's trigger, and an ungrouped one by its own,
            // except BUBBLE, which is never gated. A groupId with no matching group leaves the
            // element ungated.
            val gated = if (el.groupId.isNotBlank()) group?.trigger?.enabled == true
                else el.trigger.enabled && el.kind != ElementKind.BUBBLE
            // Group shows are keyed g:<groupId>; other shows are keyed by element id.
            val show = input.shows[if (el.groupId.isNotBlank()) "g:${el.groupId}" else el.id]
            // In the editor, gated elements are always drawn, at full strength when no show runs.
            if (gated && show == null && !input.editor) return@forEachIndexed
            // ONE_BY_ONE: grubun her üyesi bir öncekinden stepMs sonra gelir.
            val lag = if (group?.reveal == Reveal.ONE_BY_ONE)
                // The lag is the member's position within its group times stepMs. For example, the
                // third member with stepMs 200 enters 400 ms after the show starts.
                scene.elements.filter { it.groupId == el.groupId }.indexOf(el) * group.stepMs else 0L
            val k = if (show == null || !gated) 1f else {
                // inK rises from 0 to 1 over ANIM_MS after start plus lag, and outK falls from 1
                // to 0 over the last ANIM_MS before until; the smaller wins. With start 0 and
                // until 5000, k is 0.5 at 175 ms and again at 4825 ms. A sticky show past until
                // keeps outK at 1 and stays up.
                val inK = (input.now - show.start - lag) / ANIM_MS
                val outK = if (show.sticky && input.now >= show.until) 1f else (show.until - input.now) / ANIM_MS
                min(inK, outK).coerceIn(0f, 1f)
            }
            // Skipped before its lag has passed and after the show has ended.
            if (k <= 0f) return@forEachIndexed
            val anim = group?.anim ?: el.anim
            val r = RectF(el.x * sw, el.y * sh, (el.x + el.w) * sw, (el.y + el.h) * sh)
            val saved = canvas.save()
            when (anim) {
                // At k=0 the element sits one own height lower (SLIDE_UP) or one width to the
                // right (SLIDE_LEFT), and it moves into place as k reaches 1.
                Anim.SLIDE_UP -> canvas.translate(0f, (1 - k) * r.height())
                Anim.SLIDE_LEFT -> canvas.translate((1 - k) * r.width(), 0f)
                Anim.POP -> canvas.scale(k, k, r.centerX(), r.centerY())
                else -> {}
            }
            canvas.rotate(el.rotation, r.centerX(), r.centerY())
            // Opacity follows k for every animation except NONE, so NONE elements appear fully
            // opaque at once.
            val alpha = el.opacity * (if (anim == Anim.NONE) 1f else k)
            // The layer is popped by restoreToCount(saved) together with the transforms.
            if (alpha < 1f) canvas.saveLayerAlpha(null, (alpha.coerceIn(0f, 1f) * 255).toInt())
            draw(canvas, el, r, input, show)
            canvas.restoreToCount(saved)
        }
        // Restores the clip set at the top.
        canvas.restoreToCount(area)
    }

    private fun draw(c: Canvas, el: Element, r: RectF, input: RenderInput, show: ActiveShow?) {
        // COMBO son hediyeyi gösterir, diğerleri son olayı.
        val ev = show?.event ?: input.history.firstOrNull { el.kind != ElementKind.COMBO || it.type == EventType.GIFT }
        val stats = input.stats
        val tpl = when (el.kind) {
            // Blank text falls back to a default template: COMBO shows gift and count, and the
            // other text kinds show the username.
            ElementKind.TEXT, ElementKind.DYNAMIC_TEXT, ElementKind.USERNAME, ElementKind.COMBO -> el.text.ifBlank { if (el.kind == ElementKind.COMBO) "{gift} ×{count}" else "{username}" }
            ElementKind.RUNNING_TEXT -> el.text
            else -> ""
        }
        // Editör dışında, olay isteyen bir metin olayı gelmeden hiç çizilmez: ham {…} gösterilmez.
        if (ev == null && !input.editor && '{' in tpl) return
        // These kinds draw their own background or none; every other kind gets a bgColor box
        // first.
        if (el.kind !in setOf(ElementKind.SCREEN, ElementKind.AUDIO, ElementKind.DIVIDER, ElementKind.BUBBLE,
                ElementKind.AVATAR, ElementKind.PNGTUBER, ElementKind.STICKER_SET, ElementKind.PROGRESS)) box(c, r, el, el.bgColor.toInt())
        when (el.kind) {
            ElementKind.TEXT, ElementKind.DYNAMIC_TEXT, ElementKind.USERNAME, ElementKind.COMBO -> {
                var tr = r
                // Gönderenin fotoğrafı solda durur; LiveEngine.faceFor onu önceden yükler.
                val face = ev?.avatar?.takeIf { el.showAvatar && el.kind != ElementKind.TEXT && show != null }
                // The avatar appears only for kinds other than TEXT and only while a show runs.
                // Once the image is loaded, the text box starts one element height to the right.
                MediaHub.remoteImage(face.orEmpty())?.let { b ->
                    val d = min(r.height(), r.width()) * 0.8f
                    circle(c, b, r.left + r.height() / 2, r.centerY(), d / 2)
                    tr = RectF(r.left + r.height(), r.top, r.right, r.bottom)
                }
                // Without an event the template is drawn raw, which outside the editor happens
                // only for templates without braces.
                text(c, ev?.fill(tpl, stats) ?: tpl, tr, el)
            }
            ElementKind.RUNNING_TEXT -> ticker(c, r, el, ev?.fill(el.text, stats) ?: el.text, input.now)
            ElementKind.LIVE_TICKER -> {
                // Events are filtered by user, type, platform and age, with tickerTtl in minutes
                // and 0 meaning no limit, then capped at maxItems. For example, tickerTtl 5 keeps
                // events younger than 300 000 ms.
                val items = if (!el.tickerEvents) emptyList() else input.history.filter {
                    it.user.isNotBlank() && it.type in el.eventFilter && (el.platformFilter == null || it.platform == el.platformFilter) &&
                        (el.tickerTtl == 0 || input.now - it.time < el.tickerTtl * 60_000L)
                }.take(el.maxItems).map { e ->
                    if (el.tickerFormat.isBlank()) TickerItem(e.caption(), e.avatar, e.nickname)
                    else TickerItem(e.fill(el.tickerFormat.replace("{user}", e.nickname), stats), e.avatar)
                }
                // With no matching events the element's own text scrolls; otherwise name and text
                // pairs are joined by the separator.
                ticker(c, r, el, if (items.isEmpty()) el.text else items.joinToString(el.separator) { "${it.name} ${it.text}".trim() }, input.now)
            }
            ElementKind.IMAGE -> if (!picture(c, r, el, el.imageUri) && input.editor) placeholder(c, r, el)
            ElementKind.SCREEN -> if (input.editor) placeholder(c, r, el)
            ElementKind.SHAPE -> {}
            ElementKind.DIVIDER -> box(c, r, el, el.accentColor.toInt(), 0f)
            // The first maxItems matches are reversed, so the first history entry lands in the
            // lowest drawn row.
            ElementKind.CHAT, ElementKind.EVENT_FEED -> rows(c, r, el, input.history.filter {
                if (el.kind == ElementKind.CHAT) it.type == EventType.CHAT && (el.platformFilter == null || it.platform == el.platformFilter)
                else it.user.isNotBlank() && it.type in el.eventFilter && (el.platformFilter == null || it.platform == el.platformFilter)
            }.take(el.maxItems).reversed().map { e -> e.avatar to if (el.showCaption) "${e.nickname}: ${e.caption()}" else e.nickname })
            ElementKind.COUNTER -> text(c, "${el.text.ifBlank { el.counter.label }}  ${value(el.counter, stats.counter(el.counter))}", r, el)
            ElementKind.PROGRESS -> {
                val v = stats.counter(el.counter)
                // The goal is at least 1, so there is no division by zero. The bar fills v/goal,
                // clamped to 0..1; for example, 30 of 120 fills a quarter.
                val goal = el.goal.coerceAtLeast(1)
                box(c, r, el, el.bgColor.toInt())
                box(c, RectF(r.left, r.top, r.left + r.width() * (v.toFloat() / goal).coerceIn(0f, 1f), r.bottom), el, el.accentColor.toInt())
                text(c, "${el.text}  ${value(el.counter, v)} / ${value(el.counter, goal)}".trim(), r, el)
            }
            ElementKind.LEADERBOARD, ElementKind.TOP_LIKE -> {
                // An optional header row from el.text, with no avatar, then ranks numbered from 1.
                val top = if (el.kind == ElementKind.LEADERBOARD) stats.top(el.maxItems) else stats.topLikes(el.maxItems)
                rows(c, r, el, listOfNotNull(el.text.takeIf { it.isNotBlank() }?.let { "" to it }) +
                    top.mapIndexed { i, row -> row.avatar to "${i + 1}. ${row.nickname}  ${row.score}" })
            }
            ElementKind.VIDEO -> media(c, r, el, input, MediaHub.video(el.imageUri.ifBlank { el.url }, el.loop, el.volume))
            ElementKind.AUDIO -> {}
            ElementKind.CAMERA -> {
                // A camera URL uses the remote stream with its rotation and mirror flags;
                // otherwise the device camera is used.
                val (b, rot, mirror) = if (el.cameraUrl.isNotBlank()) RemoteCams.frame(el.cameraUrl) else MediaHub.camera(el.frontCamera)
                if (b != null) image(c, b, r, el, rot, mirror) else if (input.editor) placeholder(c, r, el)
            }
            // The embed is requested at the element's pixel size, at least 1×1.
            ElementKind.EMBED -> media(c, r, el, input, MediaHub.embed(el.url, r.width().toInt().coerceAtLeast(1), r.height().toInt().coerceAtLeast(1)))
            ElementKind.AVATAR -> {
                // Shown only while a show runs or when the element has no trigger. It tries the HD
                // avatar at 360 and falls back to the normal one.
                val b = ev?.takeIf { show != null || !el.trigger.enabled }?.let { MediaHub.remoteImage(it.avatarHd.ifBlank { it.avatar }, 360) ?: MediaHub.remoteImage(it.avatar) }
                if (b != null) circle(c, b, r.centerX(), r.centerY(), min(r.width(), r.height()) / 2)
                else if (input.editor) placeholder(c, r, el)
            }
            ElementKind.STICKER_SET -> {
                // Uses up to three fixed images, otherwise the event's gift image. The event count
                // sets the cells, clamped to 1..10; for example, count 4 with two URIs draws A B A
                // B in four equal columns.
                val uris = listOf(el.imageUri, el.imageUri2, el.imageUri3).filter { it.isNotBlank() }.ifEmpty { listOfNotNull(ev?.giftImage) }
                val n = (ev?.count ?: 1).coerceIn(1, 10)
                // This return leaves draw() entirely.
                if (uris.isEmpty()) { if (input.editor) placeholder(c, r, el); return }
                val cell = r.width() / n
                for (i in 0 until n) picture(c, RectF(r.left + i * cell, r.top, r.left + (i + 1) * cell, r.bottom), el, uris[i % uris.size])
            }
            ElementKind.PNGTUBER -> {
                val uri = when {
                    // The mic level picks the image: above -20 dB the third, above -45 dB the
                    // second, each only if set. For example, -30 dB shows imageUri2.
                    input.micDb > -20f && el.imageUri3.isNotBlank() -> el.imageUri3
                    input.micDb > -45f && el.imageUri2.isNotBlank() -> el.imageUri2
                    else -> el.imageUri
                }
                if (!picture(c, r, el, uri) && input.editor) placeholder(c, r, el)
            }
            ElementKind.SONG_REQUEST -> {
                val s = SongRequest.state.value
                // The first row is the song now playing, otherwise el.text as a header; then up to
                // maxItems queued titles follow.
                rows(c, r, el, (listOfNotNull(s.now?.let { "" to "🎧 ${it.title} — ${it.artist}" } ?: el.text.takeIf { it.isNotBlank() }?.let { "" to it }) +
                    s.queue.take(el.maxItems).mapIndexed { i, song -> "" to "${i + 1}. ${song.title}" }))
            }
            ElementKind.LYRICS -> {
                val s = SongRequest.state.value
                val i = SongRequest.currentLine(s)
                // With no lyric line the note is shown, but only while a song plays.
                val cur = s.lyrics.getOrNull(i)?.text ?: s.lyricsNote.takeIf { s.now != null }.orEmpty()
                val half = r.height() / 2
                text(c, cur, RectF(r.left, r.top, r.right, r.top + half), el)
                // The next line is drawn in the bottom half in the text colour, with RGB kept and
                // alpha forced to 0x80.
                s.lyrics.getOrNull(i + 1)?.let { text(c, it.text, RectF(r.left, r.top + half, r.right, r.bottom), el, color = (el.textColor.toInt() and 0x00FFFFFF) or 0x80000000.toInt()) }
            }
            ElementKind.BUBBLE -> bubbles(c, r, el, input)
            ElementKind.TIKTOK_VIDEO -> {
                // Anahtar, LiveEngine.syncVideoShows'un gösterimin sonunu eşitlemek için geri okuduğu anahtardır.
                val b = show?.takeIf { it.media.isNotBlank() }?.let { MediaHub.clip("${el.id}:${it.start}", it.media, el.volume) }
                media(c, r, el, input, b)
            }
        }
    }

    /**
     * DONATION_TOTAL goes through LiveEvent.formatRupiah; other counters are shown as plain
     * numbers.
     */
    private fun value(k: CounterKind, v: Long) = if (k == CounterKind.DONATION_TOTAL) LiveEvent.formatRupiah(v) else v.toString()

    /**
     * corner is a fraction of half the shorter side: 1 gives a pill or circle, 0 gives sharp
     * corners. A fully transparent colour draws nothing.
     */
    private fun box(c: Canvas, r: RectF, el: Element, color: Int, corner: Float = el.corner) {
        if (Color.alpha(color) == 0) return
        fill.color = color
        val rad = corner * min(r.width(), r.height()) / 2
        c.drawRoundRect(r, rad, rad, fill)
    }

    /** Yalnızca editörde: türün emojisi ve adıyla çerçeve, içeriği olmayan bir element de yerleştirilebilsin. */
    private fun placeholder(c: Canvas, r: RectF, el: Element) {
        // The stroke is 1/300 of the scene height, at least 2 px.
        stroke.color = el.accentColor.toInt(); stroke.strokeWidth = max(2f, sh / 300)
        c.drawRect(r, stroke)
        text(c, "${el.kind.emoji} ${el.name}", r, el, size = min(el.textSize * sh, r.height() * 0.5f), lines = 1)
    }

    private fun text(c: Canvas, s: String, r: RectF, el: Element, size: Float = el.textSize * sh,
                     color: Int = el.textColor.toInt(), lines: Int = Int.MAX_VALUE) {
        // Blank text or a rect under 1 px wide is skipped before a layout is built.
        if (s.isBlank() || r.width() < 1f) return
        style(el, size, color)
        // align 0 means start, 2 means end, and any other value centres.
        val al = when (el.align) { 0 -> Layout.Alignment.ALIGN_NORMAL; 2 -> Layout.Alignment.ALIGN_OPPOSITE; else -> Layout.Alignment.ALIGN_CENTER }
        val lay = StaticLayout.Builder.obtain(s, 0, s.length, tp, r.width().toInt()).setAlignment(al)
            .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build()
        // The layout is centred vertically in r and clipped to it; text beyond the line limit ends
        // with an ellipsis.
        c.save(); c.clipRect(r); c.translate(r.left, r.centerY() - lay.height / 2f); lay.draw(c); c.restore()
    }

    private fun style(el: Element, size: Float, color: Int) {
        tp.textSize = size; tp.color = color
        tp.typeface = Typeface.create(el.fontFamily, if (el.bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /** Öğe başına bir satır (avatar url → metin), yukarıdan, her biri 1,5 yazı boyu yüksekliğinde. */
    private fun rows(c: Canvas, r: RectF, el: Element, items: List<Pair<String, String>>) {
        // Row height is 1.5× the text size, and only rows that fit are drawn. For example,
        // textSize 0.02 at 1080 px gives 32.4 px rows, so a 100 px box holds 3.
        val rh = el.textSize * sh * 1.5f
        items.take((r.height() / rh).toInt()).forEachIndexed { i, (avatar, s) ->
            val row = RectF(r.left, r.top + i * rh, r.right, r.top + (i + 1) * rh)
            val b = if (el.showAvatar) MediaHub.remoteImage(avatar) else null
            // The avatar circle's radius is 0.4 of the row height, and the text then starts one
            // row height to the right.
            if (b != null) { circle(c, b, row.left + rh / 2, row.centerY(), rh * 0.4f); row.left += rh }
            text(c, s, row, el, lines = 1)
        }
    }

    /** Kayan yazı: sağdan sola kayar (ters ise soldan sağa), hız 1 = saniyede sahne genişliğinin onda biri. */
    private fun ticker(c: Canvas, r: RectF, el: Element, s: String, now: Long) {
        if (s.isBlank()) return
        style(el, el.textSize * sh, el.textColor.toInt())
        // One period is the width of the text plus separator. The offset wraps at it, so the
        // copies tile without a gap.
        val period = tp.measureText(s + el.separator)
        val (off0, at) = marquee[el.id] ?: (0f to now)
        // The offset advances by speed × 10 % of the scene width per second since the last draw;
        // for example, speed 2 at 1920 px moves 384 px/s. Negative elapsed time counts as zero.
        val off = (off0 + (now - at).coerceAtLeast(0) / 1000f * el.speed * sw * 0.1f) % period
        marquee[el.id] = off to now
        val base = r.centerY() - (tp.ascent() + tp.descent()) / 2
        c.save(); c.clipRect(r)
        // Copies are drawn one period apart until the right edge. With reverse, the start moves
        // rightwards with the offset, so the text travels left to right.
        var x = if (el.reverse) r.left + off - period else r.left - off
        while (x < r.right) { c.drawText(s + el.separator, x, base, tp); x += period }
        c.restore()
    }

    private fun media(c: Canvas, r: RectF, el: Element, input: RenderInput, b: Bitmap?) {
        if (b != null) image(c, b, r, el) else if (input.editor) placeholder(c, r, el)
    }

    /** URI'den (http, content, file ya da yol) durağan veya hareketli resim; henüz yoksa false. */
    private fun picture(c: Canvas, r: RectF, el: Element, uri: String): Boolean {
        if (uri.isBlank()) return false
        val http = uri.startsWith("http://") || uri.startsWith("https://")
        // Non-http URIs are tried as animated drawables first; http ones only as remote bitmaps.
        if (!http) MediaHub.animated(uri)?.let { d ->
            c.save(); c.clipRect(r)
            // fit returns a rect centred on 0,0; offset moves it to the element centre.
            d.bounds = fit(d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat(), r.width(), r.height(), el.cover)
                .apply { offset(r.centerX(), r.centerY()) }.let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }
            d.draw(c); c.restore()
            return true
        }
        var b = (if (http) MediaHub.remoteImage(uri) else {
            // Absolute paths decode as files and anything else goes through the content resolver;
            // any exception becomes null.
            if (uri !in local) local[uri] = runCatching {
                if (uri.startsWith("/")) BitmapFactory.decodeFile(uri)
                else app.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            local[uri]
        }) ?: return false
        // Chroma key: alfası olan bir renk onu açar; tolerans içindeki pikseller saydamlaşır.
        if (el.chromaColor ushr 24 != 0L) b = keyed.getOrPut("$uri|${el.chromaColor}|${el.chromaTolerance}") { chroma(b, el.chromaColor.toInt(), el.chromaTolerance) }
        image(c, b, r, el)
        return true
    }

    private fun chroma(b: Bitmap, key: Int, tol: Int): Bitmap {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        for (i in px.indices) {
            val p = px[i]
            // A pixel is cleared when its largest channel distance to the key is within tol. For
            // example, key (0,255,0) with tol 40 clears (30,220,10), whose largest distance is 35.
            if (max(abs(Color.red(p) - Color.red(key)), max(abs(Color.green(p) - Color.green(key)), abs(Color.blue(p) - Color.blue(key)))) <= tol) px[i] = 0
        }
        // Builds a new ARGB_8888 bitmap from the edited pixels; b itself is not written to.
        return Bitmap.createBitmap(px, b.width, b.height, Bitmap.Config.ARGB_8888)
    }

    /** bw×bh içine sığdırılmış (ya da onu kaplayan) sw×sh dikdörtgen, 0,0 merkezli. */
    private fun fit(sw: Float, sh: Float, bw: Float, bh: Float, cover: Boolean): RectF {
        // A source without size fills the whole box.
        if (sw <= 0f || sh <= 0f) return RectF(-bw / 2, -bh / 2, bw / 2, bh / 2)
        // Contain uses the smaller scale and cover the larger. For example, 1920×1080 into 500×500
        // gives about 500×281 or 889×500.
        val k = if (cover) max(bw / sw, bh / sh) else min(bw / sw, bh / sh)
        return RectF(-sw * k / 2, -sh * k / 2, sw * k / 2, sh * k / 2)
    }

    /** Elementin kırpmasıyla, sığdırılmış ya da kaplayan, rot derece döndürülmüş ve aynalanmış bitmap. */
    private fun image(c: Canvas, b: Bitmap, r: RectF, el: Element, rot: Int = 0, mirror: Boolean = false) {
        // Crop values are fractions trimmed from each side; for example, cropL 0.1 on 1000 px
        // starts at 100.
        val src = Rect((b.width * el.cropL).toInt(), (b.height * el.cropT).toInt(),
            (b.width * (1 - el.cropR)).toInt(), (b.height * (1 - el.cropB)).toInt())
        // Crops that meet or cross leave nothing to draw.
        if (src.width() <= 0 || src.height() <= 0) return
        // At 90 or 270 degrees the box sides are swapped before fitting, because the canvas itself
        // is rotated.
        val turned = rot % 180 != 0
        c.save(); c.clipRect(r)
        // Order matters: move to the centre, rotate, then mirror about the rotated vertical axis.
        c.translate(r.centerX(), r.centerY()); c.rotate(rot.toFloat()); if (mirror) c.scale(-1f, 1f)
        val dst = fit(src.width().toFloat(), src.height().toFloat(),
            if (turned) r.height() else r.width(), if (turned) r.width() else r.height(), el.cover)
        c.drawBitmap(b, src, dst, bmpPaint)
        c.restore()
    }

    private fun circle(c: Canvas, b: Bitmap, cx: Float, cy: Float, rad: Float, alpha: Int = 255) {
        c.save()
        c.clipPath(Path().apply { addCircle(cx, cy, rad, Path.Direction.CW) })
        // Takes a centred square crop, so non-square images are not stretched into the circle.
        val s = min(b.width, b.height)
        val src = Rect((b.width - s) / 2, (b.height - s) / 2, (b.width + s) / 2, (b.height + s) / 2)
        bmpPaint.alpha = alpha
        c.drawBitmap(b, src, RectF(cx - rad, cy - rad, cx + rad, cy + rad), bmpPaint)
        // Reset because bmpPaint is shared with image().
        bmpPaint.alpha = 255
        c.restore()
    }

    /** BUBBLE: element başına bir BubbleSim; boyutlar 1080 yüksekliğinde bir sahnenin pikselleri. */
    private fun bubbles(c: Canvas, r: RectF, el: Element, input: RenderInput) {
        val sim = sims.getOrPut(el.id) { BubbleSim() }
        // The simulation keeps its bubbles across frames and is fed the history and current time
        // each call.
        sim.update(el, input.history, input.now, input.editor)
        // Scales 1080-px design units to this canvas, times bubbleScale; for example, sh 720 at
        // scale 1 gives k ≈ 0.667.
        val k = sh / 1080f * el.bubbleScale
        for (b in sim.bubbles()) {
            val (s, a) = sim.scaleAlpha(b, input.now)
            // Radius is the tier's base size × that tier's percentage × k × the animated scale,
            // halved.
            val rad = BubbleSim.SIZE_PX[b.tier] * BubbleSim.pct(el, b.tier) * k * s / 2
            val cx = r.left + b.x * r.width(); val cy = r.top + b.y * r.height()
            val al = (a * 255).toInt().coerceIn(0, 255)
            fill.color = b.color; fill.alpha = al
            c.drawCircle(cx, cy, rad, fill)
            val border = BubbleSim.BORDER_PX[b.tier] * k
            // The avatar is inset by the tier's border width, leaving a ring in the bubble colour.
            MediaHub.remoteImage(b.event.avatar)?.let { circle(c, it, cx, cy, rad - border, al) }
            // The name is at least 10 px and centred under the circle. Alignment is reset to LEFT
            // afterwards because tp is shared with text() and ticker().
            style(el, max(10f, rad * 0.35f), b.nickColor); tp.alpha = al; tp.textAlign = Paint.Align.CENTER
            c.drawText(b.event.nickname, cx, cy + rad + tp.textSize, tp)
            tp.textAlign = Paint.Align.LEFT
        }
    }
}
