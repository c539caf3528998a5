/*
 * Extension that creates a MenuView, passing it with sCc to addAndReturn.
 */
package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import org.tbee.javafx.scene.layout.MigPane

fun MigPane.addMenu(sCc: String): MenuView = addAndReturn(MenuView(), sCc)
