/*
 * Shows the license agreement in a dialog pane, takes a license key and, on acceptance, saves the
 * key and the accepted agreement version to PreConfiguration and refreshes LicenseManager. The
 * form's success handler sets a running flag and launches a coroutine off the FX thread. When
 * acceptance reporting is enabled, that coroutine first asks LicenseClient to confirm. UI changes
 * go back through fx. Three properties tie the controls to this work: the running flag, the error
 * text and the license key.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.license.client.LicenseClient
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.i18n.bindI18n
import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addFormAbortButton
import com.weldenor.trading.lot.app.javafx.dsl.addFormButton
import com.weldenor.trading.lot.app.javafx.dsl.addHyperlink
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.form
import com.weldenor.trading.lot.app.view.settings.LicenseView
import com.weldenor.trading.lot.app.view.window.addLotHeaderBar
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.fx
import java.awt.Desktop
import java.net.URI
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The pane is its own coroutine scope on Dispatchers.Default, so launch moves the blocking license
 * call and the save away from the FX thread.
 */
class LicenseDialog : MigPane("fill, ins 0", "[grow, fill]"), CoroutineScope by CoroutineScope(Dispatchers.Default + catchWithLogging()) {

    /**
     * While this is true, both buttons are disabled.
     */
    private val runningProperty = SimpleBooleanProperty()
    /**
     * Bound to the error label; Bindings.isNotEmpty treats null as empty, so a null value hides
     * the label just like an empty one.
     */
    private val errorProperty = SimpleStringProperty()
    /**
     * Starts from the saved key and is bidirectionally bound to the text field, so the saved value
     * is whatever the user last typed.
     */
    private val licenseKeyProperty = SimpleStringProperty(PreConfiguration.state.value.licenseKey)

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/dialog/license.css"
        styleClass += "dialog"
        addLotHeaderBar(I18n[LicenseView::class.java, "eula", "dialog.title"])
        addMigPane("fill, ins 12", "[pref!][grow,fill]", constraints = "grow, push") {
            form {
                onSuccess = {
                    runningProperty.value = true
                    launch {
                        try {
                            // With reporting off, no server check happens and the key is saved
                            // directly.
                            if (PreConfiguration.state.value.eulaAcceptanceReporting) {
                                // runCatching turns any thrown exception into a failure, and
                                // getOrDefault(false) then treats a failure like a false answer,
                                // so both cases show the validation error.
                                val result = runCatching { LicenseClient.acceptLicenseAgreement(licenseKeyProperty.value, PreConfiguration.state.value.licenseAgreementVersion) }
                                if (result.isFailure) result.exceptionOrNull()?.printStackTrace()
                                if (!result.getOrDefault(false)) {
                                    fx {
                                        errorProperty.value = I18n.string(LicenseView::class.java, "eula", "dialog.validationError")
                                        runningProperty.value = true
                                    }
                                    // Leaves the coroutine without saving and keeps the dialog
                                    // open; the finally block still runs.
                                    return@launch
                                }
                            }
                            // Writes the key and marks the currently configured agreement version
                            // as accepted in a single save.
                            PreConfiguration.save { it.copy(licenseKey = licenseKeyProperty.value, licenseAcceptedVersion = it.licenseAgreementVersion) }
                            // The key is published before refreshNow so the refresh uses the new
                            // key.
                            LicenseManager.licenseKeyPropertyState.value = licenseKeyProperty.value
                            LicenseManager.refreshNow()
                            fx { scene.window.hide() }
                        } finally {
                            // Runs on every exit path, whether success, rejection or exception, so
                            // the buttons are enabled again.
                            fx { runningProperty.value = false }
                        }
                    }
                }
                onAbort = {
                    scene.window.hide()
                }
                // Kept as a local so the accept button can bind to its scrolledToEndProperty.
                val licenseView = addAndReturn(LicenseView(), "grow, pushy, span 2, wrap")
                addLabel {
                    textProperty().bindI18n(LicenseView::class.java, "eula", "dialog.licenseKey.label")
                }
                addTextField("", this@form, "growx, wrap") {
                    textProperty().bindBidirectional(licenseKeyProperty)
                }
                addHyperlink(constraints = "span 2, wrap") {
                    textProperty().bindI18n(LicenseView::class.java, "eula", "dialog.eulaLink")
                    setOnAction {
                        // If Desktop or its BROWSE action is unavailable, for example when
                        // headless, clicking the link does nothing.
                        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
                        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                            desktop.browse(URI(I18n.string(LicenseView::class.java, "eula", "dialog.eulaUrl")))
                        }
                    }
                }
                addFormButton(this@form, constraints = "center, span 2, split 2") {
                    textProperty().bindI18n(LicenseView::class.java, "eula", "dialog.accept.button")
                    styleClass += "btn-primary"
                    // For example, with running false and the text not yet scrolled to the end,
                    // the expression is false or true, which is true, so the button stays
                    // disabled.
                    disableProperty().bind(runningProperty.or(licenseView.scrolledToEndProperty.not()))
                }
                addFormAbortButton(this@form, constraints = "wrap") {
                    textProperty().bindI18n(LicenseView::class.java, "eula", "dialog.decline.button")
                    styleClass += "btn-ghost"
                    isCancelButton = true
                    disableProperty().bind(runningProperty)
                }
                addLabel {
                    styleClass += "error"
                    textProperty().bindBidirectional(errorProperty)
                    visibleProperty().bind(errorProperty.isNotEmpty())
                    // Binding managed to visible means the hidden label also takes no layout
                    // space.
                    managedProperty().bind(visibleProperty())
                }
            }
        }
    }
}
