package com.weldenor.trading.lot.app.plot.interaction

/**
 * Pointer interactions on the diagram, emitted by `DiagramMouseController`.
 */
sealed class InteractionEvent
