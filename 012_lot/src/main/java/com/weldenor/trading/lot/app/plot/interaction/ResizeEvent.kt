/*
 * Event carrying new chart width and height; the handler ignores it.
 */
package com.weldenor.trading.lot.app.plot.interaction

data class ResizeEvent(val width: Float, val height: Float)   : InteractionEvent()
