package com.velveria.live.data

import com.velveria.live.events.http
import java.io.File
import okhttp3.Request

/** Unduh SFX dari [url] ke [dir] sebagai `<name>.mp3` dengan nama yang disanitasi. */
internal fun downloadSfxFile(dir: File, name: String, url: String): File {
    dir.mkdirs()
    // Anything other than word characters, space, dot or hyphen becomes "_", so "a/b" writes
    // "a_b.mp3" inside dir.
    val safe = name.replace(Regex("[^\\w .-]"), "_") + ".mp3"
    val out = File(dir, safe)
    http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw ApiException("Unduhan gagal (${resp.code})")
        out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
    }
    return out
}
