package com.velveria.live.events

/** Sinyal retry dengan jeda eksplisit. */
class RetryLater(msg: String, val delayMs: Long, val state: ConnState = ConnState.WAITING) : Exception(msg)
