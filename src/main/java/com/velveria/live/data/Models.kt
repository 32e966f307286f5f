/*
 * Makes short ids from the first 8 hex digits of a random UUID.
 */
package com.velveria.live.data

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString().take(8)
