/*
 * Reloads positions by calling the view's loadPositions directly, without the fx wrapper.
 */
package com.weldenor.trading.lot.app.view.optionviewer

internal suspend fun PositionsView.reloadPositions() {
    loadPositions()
}
