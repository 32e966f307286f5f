/* SKELETON (to be replaced): each screen moves to its own file. */
package com.velveria.live.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velveria.live.MainActivity
import com.velveria.live.data.Scene

@Composable fun SourcesScreen(act: MainActivity) {}
@Composable fun LiveSetupScreen(act: MainActivity, onBack: () -> Unit) {}
@Composable fun EditorScreen(sceneId: String?, onBack: () -> Unit) {}
