package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app
import com.velveria.live.data.AccountRepo

// The item is dropped from the list whether or not the cloud delete succeeds.
internal suspend fun deleteCloudItem(
    item: AccountRepo.CloudItem,
    itemsState: MutableState<List<AccountRepo.CloudItem>?>,
) {
    // A null list stays null. Every entry with this id is removed, not only the first.
    runCatching { app.account.deletePreset(item.id) }
    itemsState.value = itemsState.value?.filter { it.id != item.id }
}
