/*
 * Builds one test LiveEvent from the dialog's form states when the confirm button is tapped, emits
 * it through app.hub and then calls close. Every form value is read inside the click lambda, so
 * the event uses what the form holds at tap time.
 */
package com.velveria.live.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velveria.live.app
import com.velveria.live.data.EventType
import com.velveria.live.data.Platform
import com.velveria.live.events.LiveEvent
import kotlin.text.toIntOrNull
import kotlin.text.toLongOrNull

// Confirm button of the custom test dialog: emits one test event built from the form, then closes.
internal class CustomTestDialogConfirm(
  private val close: () -> Unit,
  private val countState: MutableState<String>,
  private val typeState: MutableState<EventType>,
  private val userState: MutableState<String>,
  private val giftState: MutableState<String>,
  private val amountState: MutableState<String>,
  private val coinsState: MutableState<String>,
  private val textState: MutableState<String>,
  private val followerState: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {
    // A count that isn't an integer becomes 1 ("abc" gives 1, "5" gives 5). DONATION uses a fixed
    // gift name and takes coins from the amount field (default 0); other types take coins from the
    // coins field (default 1). Viewers equals the count only for VIEWERS, otherwise 0. The lambda
    // is keyed only on close.
    TextButton(onClick = remember(close) { { val n = countState.value.toIntOrNull() ?: 1; app.hub.emit(LiveEvent(
      type = typeState.value,
      platform = Platform.TEST,
      user = userState.value,
      nickname = userState.value,
      comment = textState.value,
      gift = if (typeState.value == EventType.DONATION) "uji" else giftState.value,
      count = n,
      coins = if (typeState.value == EventType.DONATION) amountState.value.toLongOrNull() ?: 0L else coinsState.value.toLongOrNull() ?: 1L,
      viewers = if (typeState.value == EventType.VIEWERS) n else 0,
      isFollower = followerState.value,
    )); close() } }) { Text("Pancarkan") }
  }
}
