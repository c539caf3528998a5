/*
 * Exception carrying an optional numeric code alongside its message.
 */
package com.weldenor.trading.lot.ib.flex

class FlexError(val code: Int?, message: String) : Exception(message)
