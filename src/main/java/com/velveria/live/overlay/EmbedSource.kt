/*
 * Loads a web page in an offscreen WebView and keeps a Bitmap copy of it in frame, refreshed about
 * every 250 ms. All WebView work runs on the main looper: init posts the setup, snapshot
 * reschedules itself, and release stops the loop and posts destroy.
 */
package com.velveria.live.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 内嵌网页源的离屏 WebView。
 * 在主线程内离屏加载页面，并每 250ms 快照成 Bitmap，由 frame 提供。
 */
internal class EmbedSource(ctx: Context, url: String, private val w: Int, private val h: Int) {
    /**
     * Volatile so a reader on another thread sees the newest bitmap; it stays null until the first
     * draw succeeds.
     */
    @Volatile var frame: Bitmap? = null
    private var web: WebView? = null
    private val main = Handler(Looper.getMainLooper())
    private var alive = true

    init {
        main.post {
            val wv = WebView(ctx)
            wv.setBackgroundColor(0)
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.mediaPlaybackRequiresUserGesture = false
            wv.webViewClient = WebViewClient()
            // The view is never attached to a window, so it is measured and laid out by hand at w
            // by h to have a size to draw.
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, w, h)
            wv.loadUrl(url)
            web = wv
            snapshot()
        }
    }

    private fun snapshot() {
        if (!alive) return
        web?.let { wv ->
            runCatching {
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                wv.draw(Canvas(bmp))
                frame = bmp
            }
        }
        // Reschedules even after a failure; the loop ends only once release clears alive.
        main.postDelayed({ snapshot() }, 250)
    }

    fun release() {
        alive = false
        // Destroy runs on the main thread; a snapshot still queued sees alive false and returns.
        main.post { web?.destroy(); web = null }
    }
}
