/*
 * Shows release notes in a vertically scrolling pane. Each note read at construction becomes a
 * title, a wrapping description and a separator inside one MigPane.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.releasenote.ReleaseNoteViewer
import javafx.scene.control.ScrollPane

class ReleaseNotePane : ScrollPane() {
    init {
        // Fit-to-width lets wrapped descriptions break at the viewport edge instead of widening
        // the content, so a horizontal bar is never needed.
        isFitToWidth = true; isFitToHeight = true
        hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
        content = migPane("fill") {
            styleClass.add("detail")
            addLabel("Release Notes", "wrap") { styleClass.add("heading2") }
            for (rn in ReleaseNoteViewer().readReleaseNotes()) {
                addLabel(rn.title, "wrap")
                addLabel(rn.description, "wrap") { isWrapText = true }
                addSeparator("growx, pushx, wrap")
            }
            // The filler keeps the notes at the top when they fit the viewport.
            addRegion("growy, pushy")
        }
    }
}
