/*
 * Declares a module-internal string constant named for rejected transitions.
 */
package com.weldenor.trading.lot.relayclient.facade

internal const val TRANSITION_REJECTED = "REJECTED"
