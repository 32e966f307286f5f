/*
 * Phases a connector's status moves through, set by setStatus.
 */
package com.velveria.live.events

enum class ConnState { OFF, CONNECTING, ON, WAITING, ERROR }
