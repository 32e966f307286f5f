/*
 * Checks the entered voucher code and writes a discount message into voucherInfo.
 */
package com.velveria.live.ui

import androidx.compose.runtime.MutableState
import com.velveria.live.app

suspend fun loadVoucherInfo(voucherCode: MutableState<String>, voucherInfo: MutableState<String>) {
    val off = app.account.checkVoucher(voucherCode.value)
    // For example, off = 20 gives "Potongan 20% dipakai saat bayar ✓". If checkVoucher throws, the
    // text is left unchanged.
    voucherInfo.value = "Potongan $off% dipakai saat bayar ✓"
}
