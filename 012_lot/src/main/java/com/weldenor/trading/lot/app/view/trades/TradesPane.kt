/*
 * Sets up a decorated stage at 1200×700, minimum 900×500, around a new TradesPane, then shows it.
 */
package com.weldenor.trading.lot.app.view.trades

import javafx.scene.Scene
import javafx.stage.Stage
import javafx.stage.StageStyle

fun Stage.showTradesPane() {
    title = "Trades & Auswertung"
    initStyle(StageStyle.DECORATED)
    minWidth = 900.0
    minHeight = 500.0
    scene = Scene(TradesPane(), 1200.0, 700.0)
    show()
}
