/*
 * Lists the video codec choices: AUTO, H264 and H265.
 */
package com.velveria.live.data

enum class Codec { AUTO, H264, H265 }
