/*
 * Runs the view's loadPositions inside the fx helper from a suspending caller.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.lot.util.coroutine.fx

internal suspend fun PositionsView.dispatchLoadPositions() {
    fx { loadPositions() }
}
