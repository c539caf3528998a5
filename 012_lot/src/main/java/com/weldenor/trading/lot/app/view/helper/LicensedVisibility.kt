/*
 * Binds node visibility to the given check, recomputed only when LicenseManager.validLicenses
 * changes, not when other state the check reads changes.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.app.license.LicenseManager

import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.scene.Node

fun Node.licenseValid(licenseValid: () -> Boolean) {
    visibleProperty().bind(
            Bindings.createBooleanBinding(Callable { licenseValid() },
                    LicenseManager.validLicenses))
}
