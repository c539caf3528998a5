/*
 * Opens the main window with a MainPane scene of 1200×600. About 100 ms after showing, it widens
 * the window by one pixel and then restores it on a later FX pulse, which forces a relayout.
 */
@file:JvmName("MainPaneKt")

package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.view.window.initLotWindowStyle
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.stage.Stage
import javafx.util.Duration

fun Stage.showMainPane() {
    title = "Lab of Trades"
    initLotWindowStyle()
    minWidth = 800.0
    minHeight = 480.0
    scene = Scene(MainPane(), 1200.0, 600.0)
    show()
    // briefly resize the window once shown to force a relayout
    PauseTransition(Duration.millis(100.0)).apply {
        onFinished = EventHandler {
            width += 1.0
            // Undoing the change in a later runLater lets the one-pixel resize take effect first.
            Platform.runLater {
                width -= 1.0
            }
        }
    }.play()
}
