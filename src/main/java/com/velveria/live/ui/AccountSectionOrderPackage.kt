/*
 * Orders a package, with a voucher if one was entered. It stores the returned order id, then opens
 * the returned payment URL through a VIEW intent.
 */
package com.velveria.live.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velveria.live.app
import com.velveria.live.data.PackageInfo

suspend fun orderPackage(
    p: PackageInfo,
    ctx: Context,
    voucherCode: MutableState<String>,
    lastOrder: MutableState<String?>
) {
    // A blank or whitespace-only voucher code falls back to a plain order.
    val (orderId, url) = if (voucherCode.value.isNotBlank()) {
        app.account.orderWithVoucher(p.code, voucherCode.value)
    } else {
        app.account.order(p.code)
    }
    // The id is stored before the link opens, so it is kept even if starting the activity throws.
    lastOrder.value = orderId
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
