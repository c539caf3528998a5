/*
 * Builds a scrollable page listing third-party modules. On construction it reads the entries from
 * LicenseViewer, keeps only those with a license, and adds three labels and a separator for each.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.license.LicenseViewer

import javafx.scene.control.ScrollPane

/**
 * Scrollable list of third-party modules with name, version, URL and license,
 * read through [LicenseViewer]. Entries without a license are skipped.
 */
class ThirdPartyLicensesView : ScrollPane() {
  init {
    // Fitting to width with no horizontal bar keeps every row inside the viewport width.
    isFitToWidth = true
    isFitToHeight = true
    hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
    vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED

    content = migPane("fill") {
      styleClass += "detail"
      styleClass += "detail-content"

      addLabel(constraints = "wrap") {
        i18nText("thirdParty.heading")
        styleClass += "heading2"
      }

      val viewer = LicenseViewer()
      // Entries are read once, at construction, and never refreshed.
      val entries = viewer.readLicenses()
      entries.filter { it.moduleLicense != null }.forEach { entry ->
        addLabel(constraints = "wrap") {
          textProperty().bind(settingsGetFormat("thirdParty.module", entry.moduleName, entry.moduleVersion))
        }
        addLabel(constraints = "wrap") {
          textProperty().bind(settingsGetFormat("thirdParty.url", entry.moduleUrl.orEmpty()))
          isVisible = entry.moduleUrl != null
          // Tying managed to visible means a hidden URL label takes no layout space, so a module
          // without a URL leaves no blank line.
          managedProperty().bind(visibleProperty())
        }
        addLabel(constraints = "wrap") {
          // A missing license URL is passed as an empty argument instead of hiding the label.
          textProperty().bind(settingsGetFormat("thirdParty.license", entry.moduleLicense.orEmpty(), entry.moduleLicenseUrl.orEmpty()))
        }
        addSeparator("growx, pushx, wrap")
      }

      // This growing filler keeps the rows at the top when the list is shorter than the pane.
      addRegion("growy, pushy")
    }
  }
}
