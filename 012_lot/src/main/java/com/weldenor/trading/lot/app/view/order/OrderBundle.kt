package com.weldenor.trading.lot.app.view.order

/**
 * Anchor class for loading the order subsystem's resource bundles.
 */
internal object OrderBundle
