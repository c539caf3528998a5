package com.weldenor.trading.lot.app.view.common

import javafx.scene.control.Dialog

/**
 * Haengt das Dialog-Stylesheet an und markiert alle Default-Buttons als primaere Buttons.
 */
fun <T> Dialog<T>.applyLotStyle(): Dialog<T> {
    dialogPane.stylesheets.add("/com/weldenor/trading/lot/app/style/dialog/alert.css")

    // Only button types already present get styled; buttons added after this call stay unmarked.
    val defaultButtons = dialogPane.buttonTypes.filter { it.buttonData.isDefaultButton }
    for (buttonType in defaultButtons) {
        val node = dialogPane.lookupButton(buttonType)
        // lookupButton may return null when no node exists yet, so such buttons are skipped.
        node?.styleClass?.add("btn-primary")
    }
    return this
}
