/*
 * Creates a new Stage owned by the receiver window; it is not shown yet.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.stage.Stage
import javafx.stage.Window

fun Window.createSubStage() = Stage().apply {
    initOwner(this@createSubStage)
}
