package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each [MMSViewState] to its second Pi long threshold.
 */
fun Flow<MMSViewState>.mapPiLongThreshold2(): Flow<Double?> = map { it.piLongThreshold2 }
