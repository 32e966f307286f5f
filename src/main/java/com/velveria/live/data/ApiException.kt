package com.velveria.live.data

/** Error API dengan pesan yang siap ditampilkan apa adanya. */
class ApiException(msg: String) : Exception(msg)
