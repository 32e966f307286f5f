/*
 * Holds a suggested resolution, frame rate and bitrate in kbps.
 */
package com.velveria.live.stream

data class Recommendation(val resolution: Int, val fps: Int, val bitrateKbps: Int)
