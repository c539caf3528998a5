/*
 * Creates a new MenuPane and passes it with sCc to addAndReturn.
 */
package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import org.tbee.javafx.scene.layout.MigPane

fun MigPane.addMenu(sCc:String): MenuPane {
    return this.addAndReturn(MenuPane(),sCc)
}
