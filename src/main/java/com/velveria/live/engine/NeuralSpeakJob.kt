package com.velveria.live.engine

/** Task yang mengucapkan [text] lewat [LiveEngine.speakPhone]. */
internal class NeuralSpeakJob(
    private val engine: LiveEngine,
    private val text: String
) {
    /**
     * Returns only after speakPhone returns for this text.
     */
    suspend fun run() { engine.speakPhone(text) }
}
