/*
 * Returns the given Boolean unchanged; it has no suspension points.
 */
package com.weldenor.trading.lot.app.view.strategy

internal suspend fun passThrough(result: Boolean): Boolean = result
