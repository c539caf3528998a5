package com.weldenor.trading.lot.app.view.strategy

/** Marker class anchoring this feature's ResourceBundles to its package. */
internal object IncomeIwmFibMessagesBundle
