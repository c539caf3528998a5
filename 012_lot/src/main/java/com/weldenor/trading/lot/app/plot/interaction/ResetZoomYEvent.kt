/*
 * Data-free singleton event; the handler maps it to resetY.
 */
package com.weldenor.trading.lot.app.plot.interaction

object ResetZoomYEvent     : InteractionEvent()
