/* SKELETON (to be replaced) */
package com.velveria.live

import androidx.activity.ComponentActivity

class FrameActivity : ComponentActivity()
