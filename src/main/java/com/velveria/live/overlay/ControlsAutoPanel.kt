/*
 * Opens the connections panel by itself when the control is expanded, shows no panel, and TikTok
 * has a target but is not ON.
 */
package com.velveria.live.overlay

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velveria.live.events.ConnState
import com.velveria.live.events.ConnStatus

/**
 * 展开且未打开面板时，若 TikTok 已配置但未连接，自动打开「合作连线」面板。
 */
internal fun controlsAutoPanel(
    ttTarget: String,
    expanded: MutableState<Boolean>,
    panel: MutableState<String?>,
    tiktok: State<ConnStatus>,
) {
    if (!expanded.value) return
    // A panel the user already picked is never replaced.
    if (panel.value != null) return
    if (ttTarget.isNotBlank() && tiktok.value.state != ConnState.ON) {
        // "conn" is the value Controls matches to show ConnPanel.
        panel.value = "conn"
    }
}
