package com.velveria.live.overlay

/**
 * Kayan yazı öğesi.
 *  - [text] gösterilecek metin.
 *  - [avatar] avatar bağlantısı.
 *  - [name] gönderenin adı.
 */
data class TickerItem(val text: String, val avatar: String = "", val name: String = "")
