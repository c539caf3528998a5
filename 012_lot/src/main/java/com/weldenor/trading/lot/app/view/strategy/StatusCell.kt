package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.TableCell

/**
 * Renders backtest [BacktestStatus] names with color coding:
 *  - ACTIVE → bold accent color
 *  - COMPLETED → success color
 *  - ERROR → danger color
 *  - CANCELLED → muted
 *  - anything else → default
 */
class StatusCell : TableCell<BacktestResultRow, String?>() {
    /**
     * Matches on display names, so renaming a status's displayName changes its color here too.
     */
    override fun updateItem(item: String?, empty: Boolean) {
        // The style is always reassigned, including to empty, so a recycled cell never keeps a
        // previous status's color.
        super.updateItem(item, empty)
        // Null or empty cells get null text.
        text = item
        style = when (item) {
            BacktestStatus.ACTIVE.displayName -> "-fx-text-fill: -color-accent-fg; -fx-font-weight: bold;"
            BacktestStatus.COMPLETED.displayName -> "-fx-text-fill: -color-success-fg;"
            BacktestStatus.ERROR.displayName -> "-fx-text-fill: -color-danger-fg;"
            BacktestStatus.CANCELLED.displayName -> "-fx-text-fill: -color-fg-muted;"
            else -> ""
        }
    }
}
