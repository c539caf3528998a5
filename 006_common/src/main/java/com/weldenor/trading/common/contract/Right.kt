/*
 * Enumerates CALL and PUT; the empty companion object allows companion extension functions.
 */
package com.weldenor.trading.common.contract

enum class Right { CALL, PUT;

companion object
}
