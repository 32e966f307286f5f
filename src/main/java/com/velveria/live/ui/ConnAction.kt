/*
 * Bundles a button label, a primary flag and the callback it runs.
 */
package com.velveria.live.ui

class ConnAction(val label: String, val primary: Boolean, val run: () -> Unit)
