package com.velveria.live.interaction

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.velveria.live.app
import com.velveria.live.data.InteractionStep
import com.velveria.live.data.StepKind

/**
 * Interaksi live lewat aksesibilitas: memutar langkah pemicu (ketuk, geser, tunggu,
 * tombol sistem) di layar HP. Tanpa izin aksesibilitas tidak ada yang terjadi.
 */
class InteractionService : AccessibilityService() {

    companion object {
        /** Layanan yang sedang tersambung (null = belum diaktifkan di Pengaturan). */
        @Volatile var instance: InteractionService? = null
            private set

        /** Putar `steps` sebanyak `times` kali, berurutan, di belakang langkah yang masih antre, bila paket termasuk interaksi. */
        fun run(steps: List<InteractionStep>, times: Int) {
            val s = instance?.takeIf { app.account.allows("interaction") } ?: return
            // Called on the main thread, where the gesture callbacks also arrive.
            repeat(times) { s.queue.addAll(steps) }
            if (!s.busy) s.next()
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<InteractionStep>()
    private var busy = false

    override fun onServiceConnected() { instance = this }
    override fun onUnbind(intent: Intent?): Boolean { instance = null; queue.clear(); return super.onUnbind(intent) }
    override fun onDestroy() { if (instance === this) instance = null; queue.clear(); super.onDestroy() }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** Langkah berikutnya dimulai setelah gerakan sebelumnya selesai (atau batal) / waktu tunggu habis. */
    private fun next() {
        val s = queue.removeFirstOrNull()
        busy = s != null
        if (s == null) return
        when (s.kind) {
            StepKind.WAIT -> main.postDelayed({ next() }, s.durationMs)
            StepKind.HOME -> { performGlobalAction(GLOBAL_ACTION_HOME); next() }
            StepKind.BACK -> { performGlobalAction(GLOBAL_ACTION_BACK); next() }
            StepKind.RECENTS -> { performGlobalAction(GLOBAL_ACTION_RECENTS); next() }
            StepKind.TAP, StepKind.SWIPE -> {
                // x/y are fractions of the whole screen, system bars included.
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION") getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(dm)
                val path = Path().apply {
                    moveTo(s.x * dm.widthPixels, s.y * dm.heightPixels)
                    if (s.kind == StepKind.SWIPE) lineTo(s.x2 * dm.widthPixels, s.y2 * dm.heightPixels)
                }
                val stroke = GestureDescription.StrokeDescription(path, 0, s.durationMs.coerceIn(1, GestureDescription.getMaxGestureDuration()))
                val done = object : GestureResultCallback() {
                    override fun onCompleted(d: GestureDescription?) { next() }
                    override fun onCancelled(d: GestureDescription?) { next() }
                }
                if (!dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), done, null)) next()
            }
        }
    }
}
