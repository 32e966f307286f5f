/*
 * Three device tiers, each carrying a display label string.
 */
package com.velveria.live.stream

enum class PhoneClass(val label: String) { LIGHT("Ringan"), MID("Menengah"), HIGH("Tinggi") }
