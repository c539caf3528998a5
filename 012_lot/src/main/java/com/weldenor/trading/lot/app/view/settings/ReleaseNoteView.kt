/*
 * Builds a scrollable settings panel that lists release notes. It shows a translated heading, then
 * a title label, a wrapping description label and a separator for each note from
 * ReleaseNoteViewer, and ends with a growing empty region. The notes are read once, when the view
 * is constructed.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.releasenote.ReleaseNoteViewer
import javafx.scene.control.ScrollPane

class ReleaseNoteView : ScrollPane() {
    init {
        // Fitting to the width with no horizontal bar makes long descriptions wrap rather than
        // scroll sideways, and fitting to the height lets the bottom region stretch to fill the
        // viewport.
        isFitToWidth = true
        isFitToHeight = true
        hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED

        content = migPane("fill") {
            styleClass.add("detail")
            styleClass += "detail-content"

            addLabel(constraints = "wrap") {
                i18nText("releaseNote.heading")
                styleClass += "heading2"
            }

            val viewer = ReleaseNoteViewer()
            val releaseNotes = viewer.readReleaseNotes()
            for (releaseNote in releaseNotes) {
                addLabel(constraints = "wrap") {
                    textProperty().bind(releaseNote.title.binding())
                }
                addLabel(constraints = "wrap") {
                    isWrapText = true
                    textProperty().bind(releaseNote.description.binding())
                }
                addSeparator("growx, pushx, wrap")
            }

            // Add some empty space to fill the pane
            addRegion("growy, pushy")
        }
    }
}
