/*
 * Screen orientation choice: follow the scene, or fix landscape or portrait.
 */
package com.velveria.live.data

enum class Orientation { FOLLOW_SCENE, LANDSCAPE, PORTRAIT }
