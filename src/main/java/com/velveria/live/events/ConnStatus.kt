/*
 * Snapshot of a connector's state, message and emitted-event count.
 */
package com.velveria.live.events

data class ConnStatus(val state: ConnState = ConnState.OFF, val message: String = "", val received: Int = 0)
