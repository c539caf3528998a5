package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.business.config.PreConfiguration
import org.tbee.javafx.scene.layout.MigPane

class AboutView : MigPane("fill") {

    init {
        styleClass.add("detail")
        styleClass.add("detail-content")

        addLabel(text = "Lab of Trades", constraints = "wrap") {
            styleClass.add("heading2")
        }

        addLabel(constraints = "gap bottom 10, wrap") {
            // The version is read once here, so later changes to the PreConfiguration state do not
            // reach this label.
            textProperty().bind(
                settingsGetFormat("about.version", PreConfiguration.state.value.version)
            )
        }

        addLabel(constraints = "wrap") {
            i18nText("about.imprint")
            styleClass.add("heading2")
        }

        addLabel(text = "Copyright 2025-2026 Sample Company Inc.", constraints = "wrap")

        // Takes up spare height so the labels stay at the top.
        addRegion("growy, pushy")
    }
}
