package com.weldenor.trading.lot.business.pnl.service

import java.util.concurrent.CancellationException

/** Tiefe-Kappe von [isConnectionEnd]. */
private const val MAX_CAUSE_DEPTH = 32

/** true, wenn die Cause-Kette eine [CancellationException] enthaelt. */
internal fun Throwable.isConnectionEnd(): Boolean =
    generateSequence(this) { it.cause?.takeIf { c -> c !== it } }.take(MAX_CAUSE_DEPTH).any { it is CancellationException }
