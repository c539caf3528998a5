/*
 * A label that reports its minimum width as its preferred width.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

class AddOrderPreviewLabel : Label() {
    override fun computePrefWidth(height: Double): Double {
        return computeMinWidth(height)
    }
}
