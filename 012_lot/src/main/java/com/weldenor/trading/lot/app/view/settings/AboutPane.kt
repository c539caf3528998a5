/*
 * Builds a static About pane with a heading, the current version and the legal notice, one label
 * per MigPane row.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.business.config.Configuration
import org.tbee.javafx.scene.layout.MigPane

class AboutPane : MigPane("fill") {
    init {
        styleClass.add("detail")
        addLabel("Lab of Trades", "wrap") { styleClass.add("heading2") }
        // The version text is fixed when the pane is built.
        addLabel("Version: ${Configuration.state.value.version}", "gap bottom 10, wrap")
        addLabel("Impressum", "wrap") { styleClass.add("heading2") }
        addLabel("Copyright 2025-2026 Sample Company A / Sample Company B", "wrap")
        addLabel("Lizenziert durch Sample Licensor", "wrap")
        // The filler absorbs spare height, keeping the labels at the top.
        addRegion("growy, pushy")
    }
}
