package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.view.settings.LicenseView
import com.weldenor.trading.lot.app.view.window.initLotWindowStyle
import javafx.scene.Scene
import javafx.stage.Screen
import javafx.stage.Stage

/**
 * Zeigt die EULA in diesem Fenster an und wartet, bis es geschlossen wird.
 * Die Hoehe betraegt 60 % des sichtbaren Bildschirms, die Breite drei Viertel der Hoehe.
 */
fun Stage.showAndWaitLicenseDialog() {
    // The title is bound, so it follows a locale change while the dialog is open.
    titleProperty().bind(I18n.get(LicenseView::class.java, "eula", "dialog.title"))
    initLotWindowStyle()
    minWidth = 640.0
    minHeight = 480.0

    // Example: a 1000 px high visible area gives 600 px height and 450 px width.
    val height = Screen.getPrimary().visualBounds.height * 0.6
    val width = height / 4 * 3
    // The scene size is only a starting size; the minimum sizes set above still apply when
    // resizing.
    scene = Scene(LicenseDialog(), width, height)

    showAndWait()
}
