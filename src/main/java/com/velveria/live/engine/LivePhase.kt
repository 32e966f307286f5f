package com.velveria.live.engine

/** Fase sebuah siaran. */
enum class LivePhase { IDLE, PREPARING, LIVE, PAUSED }
