/*
 * Shows the pending-payment notice for order id and a button that checks its status. The button
 * runs through accountSectionAct with the shared busy and error state. It queries the order
 * status, refreshes the account, then turns the status into a message in error. On "paid" it also
 * clears lastOrder and shows a toast.
 */
package com.velveria.live.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velveria.live.app
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.PaymentCheckSlab(
    id: String,
    scope: CoroutineScope,
    ctx: Context,
    error: MutableState<String>,
    lastOrder: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    Label("Pembayaran berjalan")
    Hint("Order $id. Selesaikan pembayaran di halaman Midtrans, lalu kembali ke sini.")

    // Keyed only on scope, id and ctx, so the callback keeps the busy, error and lastOrder holders
    // it was first built with.
    val onCheckStatus = remember(scope, id, ctx) {
        {
            accountSectionAct(
                scope,
                busy,
                error
            ) {
                val status = app.account.orderStatus(id)
                // The refresh runs whatever the status is, before the message is set.
                app.account.refresh()
                // For example, "paid" clears the message, "pending" asks to retry, and "expire"
                // shows "Status: expire".
                error.value = when (status) {
                    "paid" -> ""
                    "pending" -> "Belum lunas — coba periksa lagi sebentar lagi."
                    else -> "Status: $status"
                }
                // A settled payment clears the pending order
                if (status == "paid") {
                    lastOrder.value = null
                    toast(ctx, "Pembayaran berhasil, paket aktif ✓")
                }
            }
        }
    }

    ActionButton(
        label = "Cek status pembayaran",
        onClick = onCheckStatus
    )
}
