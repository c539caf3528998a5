package com.weldenor.trading.lot.app.view.account

/**
 * Marker class used to locate the `account` resource bundle.
 */
internal object AccountBundle
