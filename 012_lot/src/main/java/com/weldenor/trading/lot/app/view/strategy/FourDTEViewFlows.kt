package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Projections of the strategy state flow onto the single values the view
// binds to.

internal fun runningFlow(source: Flow<FourDTEState>): Flow<Boolean> =
    source.map { it.running }

/**
 * Emits every snapshot's flag, including repeats of the same value.
 */
internal fun ignorePreconditionAvailableFlow(source: Flow<FourDTEState>): Flow<Boolean> =
    source.map { it.ignorePreconditionAvailable }

/** The snapshot's quantity, passed on unchanged (may be null). */
internal fun quantityFlow(source: Flow<FourDTEState>): Flow<Int?> =
    source.map { it.quantity }
