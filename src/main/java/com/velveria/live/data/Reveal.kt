/*
 * Defines two reveal modes, each carrying a human-readable display label.
 */
package com.velveria.live.data

enum class Reveal(val label: String) {
    TOGETHER("Bersamaan"),
    ONE_BY_ONE("Satu per satu"),
}
