/* SKELETON (to be replaced) */
package com.velveria.live.songs

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

object OkDownloader : Downloader() {
    override fun execute(request: Request): Response = TODO()
}
