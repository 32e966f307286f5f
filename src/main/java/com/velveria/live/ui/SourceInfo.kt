/*
 * Holds a source's display strings: target label, placeholder, help and an optional key label.
 */
package com.velveria.live.ui

data class SourceInfo(val targetLabel: String, val placeholder: String, val keyLabel: String? = null, val help: String)
