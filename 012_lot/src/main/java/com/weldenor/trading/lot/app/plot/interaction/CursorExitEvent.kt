package com.weldenor.trading.lot.app.plot.interaction

/** Cursor left the diagram. */
object CursorExitEvent : InteractionEvent()
