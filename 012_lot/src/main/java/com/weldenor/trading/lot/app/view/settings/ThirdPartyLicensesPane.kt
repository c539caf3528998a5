/*
 * Shows a scrollable list of open source licenses: a heading, then a block for each module that
 * LicenseViewer reports with a license, giving name and version, URL, license and a separator.
 * Everything sits in one column below the heading.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.license.LicenseViewer
import javafx.scene.control.ScrollPane

class ThirdPartyLicensesPane : ScrollPane() {
  init {
    isFitToWidth = true
    isFitToHeight = true
    hbarPolicy = ScrollBarPolicy.NEVER
    vbarPolicy = ScrollBarPolicy.AS_NEEDED
    content = migPane("fill") {
      this.styleClass.add("detail")
      addLabel("Open Source Lizenzen", "wrap") {
        styleClass.add("heading2")
      }
      // Modules whose license is null are left out, so every listed block has a license line.
      LicenseViewer().readLicenses()
        .filter { it.moduleLicense != null }
        .forEach {
          addLabel(it.moduleName + " Version: " + it.moduleVersion, "wrap")
          addLabel("Url: " + it.moduleUrl, "wrap") {
            // Binding managed to visible makes a hidden URL label take no space, so a module
            // without a URL leaves no empty row.
            isVisible = it.moduleUrl != null
            managedProperty().bind(visibleProperty())
          }
          addLabel("License: " + it.moduleLicense + " (" + it.moduleLicenseUrl + ")", "wrap")
          addSeparator("growx, pushx, wrap")
        }
      // fuellt den Rest des Layouts unsichtbar
      addRegion("growy, pushy")
    }
  }
}
