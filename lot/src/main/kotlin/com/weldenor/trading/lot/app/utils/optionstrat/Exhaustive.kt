package com.weldenor.trading.lot.app.utils.optionstrat

/** Turns a `when` used as a statement into an expression, so the compiler checks that it covers every case. */
internal val <T> T.exhaustive: T
    get() = this
