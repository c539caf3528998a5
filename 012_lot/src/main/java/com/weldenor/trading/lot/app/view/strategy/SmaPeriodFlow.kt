package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each [MMSViewState] to its SMA period.
 */
fun Flow<MMSViewState>.mapSmaPeriod(): Flow<Int?> = map { it.smaPeriod }
