package com.weldenor.trading.lot.app.view.tool

import com.weldenor.trading.lot.app.javafx.dsl.addTab
import javafx.scene.control.TabPane

/**
 * Widget that serves as a container for a collection of common tools.
 * Includes T-Test and Monte Carlo
 */
class ToolContainerPane : TabPane() {

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addTab(null) {
            textProperty().bind(toolText("toolContainer.ttestTab.label"))
            content = TTestPane()
        }

        addTab(null) {
            textProperty().bind(toolText("toolContainer.monteCarloTab.label"))
            content = MonteCarloPane()
        }

        // The tabs are added right above, so this makes both fixed; a tab added later would stay
        // closable.
        tabs.forEach { it.isClosable = false }
    }
}
