package com.velveria.live.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Warna aksen lama. Dipakai hanya untuk migrasi di [Store]. */
private const val LEGACY_LIME: Long = 0xFFC6FF3DL

/** Warna aksen. */
private const val ACCENT: Long = 0xFFFF8A1FL

/** The shipped server; the JVM property "velveria.server" points runs and tests elsewhere. */
val SERVER_LOCKED: String get() = System.getProperty("velveria.server", "https://stream.server.example").trim().trimEnd(*charArrayOf())

/**
 * Persisted state, stored as JSON in app-private files.
 */
class Store(context: Context) {

    private val file = File(context.filesDir, "state.json")
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }

    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppState> = _state.asStateFlow()

    val value: AppState get() = _state.value

    /** Keeps an unreadable state file as <name>.bad, before the next save replaces it. */
    private fun keepAside(f: File) = runCatching { f.copyTo(File(f.path + ".bad"), overwrite = true) }

    private fun load(): AppState {
        val loaded = runCatching {
            if (file.exists()) json.decodeFromString<AppState>(file.readText()) else AppState()
        }.getOrElse { keepAside(file); AppState() }
        val active = if (loaded.activeSceneId.isBlank() && loaded.scenes.isNotEmpty()) {
            loaded.copy(activeSceneId = loaded.scenes.first().id)
        } else loaded
        // Migrasi: warna aksen lama diganti warna baru.
        val recolored = active.copy(
            scenes = active.scenes.map { scene ->
                scene.copy(
                    elements = scene.elements.map { el ->
                        val migrated = if (el.accentColor == LEGACY_LIME) el.copy(accentColor = ACCENT) else el
                        // Nama lama elemen teks berjalan diganti ke "Teks Berjalan".
                        // Nama yang diketik sendiri tetap aman.
                        if (migrated.kind == ElementKind.LIVE_TICKER &&
                            migrated.name in setOf("Ticker", "Ticker Live", "Teks Berjalan Live")
                        )
                            migrated.copy(name = "Teks Berjalan")
                        else migrated
                    },
                )
            },
        )
        // Kunci server: kalau state masih bawa server lain, paksa ke SERVER_LOCKED.
        val locked = SERVER_LOCKED
        val server = if (locked.isNotBlank() && recolored.backendUrl.trimEnd(*charArrayOf()) != locked) {
            recolored.copy(
                backendUrl = locked,
                // Kalau server sebelumnya belum di-set, token-nya disimpan.
                // Kalau server sudah lain, token itu berasal dari server asing → buang.
                backendToken = if (recolored.backendUrl.isBlank()) recolored.backendToken else "",
            )
        } else recolored
        return server
    }

    /**
     * Multi-akun lokal: tiap akun punya state sendiri di "state_<kunci>.json". State akun yang
     * sedang aktif disimpan dulu sebelum beralih, lalu state akun tujuan dimuat kalau ada.
     */
    fun switchAccount(key: String, token: String) {
        val current = value
        if (current.accountKey == key) {
            // Akun sama: cukup segarkan backendToken.
            edit { it.copy(backendToken = token) }
            return
        }
        // Simpan dulu akun yang sedang keluar  tanpa ini switch bolak-balik menghilangkan datanya.
        if (current.accountKey.isNotBlank()) {
            runCatching {
                File(file.parentFile, "state_${current.accountKey}.json")
                    .writeText(json.encodeToString(current))
            }
        }
        // Lalu muat file state akun tujuan.
        val target = File(file.parentFile, "state_$key.json")
        val loaded = if (target.exists())
            runCatching { json.decodeFromString<AppState>(target.readText()) }
                .getOrElse { keepAside(target); null } else null
        // Server yang sedang aktif dan token baru dibawa ke akun tujuan.
        edit { base ->
            (loaded ?: base).copy(
                accountKey = key,
                backendUrl = current.backendUrl,
                backendToken = token,
            )
        }
    }

    fun edit(block: (AppState) -> AppState) {
        _state.update(block)
        runCatching { file.writeText(json.encodeToString(_state.value)) }
    }

    val activeScene: Scene?
        get() = value.scenes.firstOrNull { it.id == value.activeSceneId } ?: value.scenes.firstOrNull()

    fun scene(id: String): Scene? = value.scenes.firstOrNull { it.id == id }

    fun saveScene(scene: Scene) = edit { s ->
        val exists = s.scenes.any { it.id == scene.id }
        s.copy(
            scenes = if (exists) s.scenes.map { if (it.id == scene.id) scene else it }
            else s.scenes + scene,
        )
    }

    fun deleteScene(id: String) = edit { s ->
        val next = s.scenes.filterNot { it.id == id }
        s.copy(
            scenes = next,
            activeSceneId = if (s.activeSceneId == id) next.firstOrNull()?.id.orEmpty()
            else s.activeSceneId,
        )
    }

    /** Saved config for the platform, or a default one if none is saved. */
    fun connection(platform: Platform): ConnectionConfig =
        value.connections.find { it.platform == platform } ?: ConnectionConfig(platform)

    fun saveConnection(config: ConnectionConfig) = edit { s ->
        s.copy(connections = (s.connections.filterNot { it.platform == config.platform } + config)
            .sortedBy { it.platform.ordinal })
    }

    fun saveDestination(destination: Destination) = edit { s ->
        s.copy(live = s.live.copy(destinations = s.live.destinations.map {
            if (it.platform == destination.platform) destination else it
        }))
    }

    fun exportScene(scene: Scene): String = json.encodeToString(scene)

    fun importScene(text: String): Scene? = runCatching {
        json.decodeFromString<Scene>(text).copy(id = newId())
    }.getOrNull()
}
