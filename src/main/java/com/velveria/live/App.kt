package com.velveria.live

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.velveria.live.data.AccountRepo
import com.velveria.live.data.Store
import com.velveria.live.engine.LiveEngine
import com.velveria.live.events.EventHub
import com.velveria.live.overlay.MediaHub
import com.velveria.live.songs.SongRequest
import com.velveria.live.update.Updater

/** The running application; every screen, service and collector reaches the app's parts through it. */
lateinit var app: App
    private set

class App : Application() {
    lateinit var store: Store
        private set
    lateinit var hub: EventHub
        private set
    lateinit var engine: LiveEngine
        private set
    lateinit var account: AccountRepo
        private set

    override fun onCreate() {
        super.onCreate()
        app = this
        store = Store(this)
        hub = EventHub()
        // The leaderboard setting: gifts score by count instead of coin value.
        hub.scoreByCount = { store.value.boardByCount }
        engine = LiveEngine(this, store, hub)
        account = AccountRepo(store)
        // Channel of the foreground services (stream, floating window, camera sender).
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("live", "Live", NotificationManager.IMPORTANCE_LOW)
        )
        MediaHub.init(this)
        Updater.init(this)
        SongRequest.init(this)
    }
}
