package com.weldenor.trading.lot.app.plot.interaction

/** Cursor moved; coordinates are local to the diagram node. */
data class CursorMoveEvent(val x: Double, val y: Double) : InteractionEvent()
