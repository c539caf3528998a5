/*
 * Builds the scrollable settings form: every control shows one value taken from the controller's
 * state flow, and edits go back through a setter on SettingsController. Editable controls use a
 * two-way binding: the read side maps state to one field, and the write side is a lambda that
 * assigns the matching controller property. Optional sections bind only their visibility to flags
 * in the same state. The pane is its own coroutine scope on Dispatchers.IO and hands that scope's
 * Job to the controller, so dispose also cancels work tied to the controller. The form's success
 * handler calls ctrl.save.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addFormButton
import com.weldenor.trading.lot.app.javafx.dsl.addHyperlink
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addPasswordField
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.form
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.javafx.dsl.validators
import com.weldenor.trading.lot.app.javafx.validator.IPHostnameValidator
import com.weldenor.trading.lot.app.javafx.validator.IntRangeValidator
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.tool.openClasspathResource
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.tbee.javafx.scene.layout.MigPane

/**
 * The CoroutineScope factory adds a Job when the given context has none, so this delegate always
 * carries a Job of its own.
 */
class SettingsPane : ScrollPane(),
                     CoroutineScope by CoroutineScope(Dispatchers.IO),
                     CloseableView {

    /**
     * The non-null assertion holds because of the factory Job described above. The controller is
     * tied to the pane's lifetime through this Job.
     */
    private val ctrl = SettingsController(coroutineContext[Job]!!)

    /**
     * Cancels the delegated scope's Job, which is the same Job the controller received at
     * construction.
     */
    override fun dispose() {
        this.cancel()
    }

    /**
     * Kotlin runs property initializers in declaration order. This line reads ctrl, so it must
     * stay below the ctrl declaration, or ctrl would still be null here.
     */
    private val state = ctrl.state

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/settings.css")

        // Fitting to width stretches the form horizontally, so no horizontal bar is ever needed.
        // Height is not fitted, so the form keeps its preferred height and the vertical bar
        // appears only when that height exceeds the viewport.
        isFitToWidth = true
        isFitToHeight = false
        hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED

        // The first column is sized to the labels. The second column grows and pushes, so input
        // fields take all the remaining width.
        content = migPane("fill", "[][grow, push]", "") {

            stylesheets.add("/com/weldenor/trading/lot/app/style/form.css")

            form {
                // The form invokes this handler on success, and the settings are persisted only
                // through this path.
                setOnSuccess {
                    ctrl.save()
                }

                addLabel("Lizenzschlüssel")
                addPasswordField(this, "wrap") {
                    // distinctUntilChanged drops repeated equal values, so the field is updated
                    // only when this one setting changes, not on every emission of the whole
                    // state.
                    textProperty().bindBidirectional(toProperty(state.map { it.licenseKey }.distinctUntilChanged()) { ctrl.licenseKey = it })
                }

                addLabel("Standardwährung")
                addTextField("dummy", this, "wrap") {
                    promptText = "z.B. EUR, USD"
                    textProperty().bindBidirectional(toProperty(state.map { it.systemCurrency }.distinctUntilChanged()) { ctrl.systemCurrency = it })
                }

                addLabel("Locale")
                addTextField("dummy", this, "wrap") {
                    promptText = "de-DE, us-US, ..."
                    textProperty().bindBidirectional(toProperty(state.map { it.locale }.distinctUntilChanged()) { ctrl.locale = it })
                }

                addLabel("TimeZone")
                addTextField("dummy", this, "wrap") {
                    promptText = "Europe/Berlin, America/New_York, ..."
                    textProperty().bindBidirectional(toProperty(state.map { it.timezone }.distinctUntilChanged()) { ctrl.timezone = it })
                }

                // --- Datenbank-Sektion ---
                addLabeledSeparator("Datenbank", "hidemode 3, span, growx, wrap, gaptop 10") {
                    // With MigLayout hidemode 3, an invisible component takes no part in the
                    // layout. Hiding the database section therefore closes up its rows completely.
                    visibleProperty().bind(toProperty(state.map { it.hsqldbVisible }.distinctUntilChanged()))
                }

                addLabel("Datenbankport", "hidemode 3") {
                    visibleProperty().bind(toProperty(state.map { it.hsqldbVisible }.distinctUntilChanged()))
                }
                addTextField("dummy", this, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.hsqldbVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.hsqldbPort }.distinctUntilChanged()) { ctrl.hsqldbPort = it })
                }

                // --- TWS-Sektion ---
                addLabeledSeparator("TWS", "span, growx, wrap, gaptop 10")

                // The nested pane uses insets 0 so it lines up with the outer grid. The fixed
                // column widths are 150, 70 and 50 pixels for the host, port and client ID fields,
                // and the pane spans the whole row.
                addMigPane("insets 0", "[][150!][][70!][][50!]", "", "span, growx, wrap") {
                    addLabel("Host")
                    // Inside the nested MigPane, plain this is that pane, so this@form is passed
                    // to register the field with the outer form.
                    addTextField("Host", this@form) {
                        validators.add(IPHostnameValidator())
                        textProperty().bindBidirectional(toProperty(state.map { it.twsHost }.distinctUntilChanged()) { ctrl.twsHost = it })
                    }
                    addLabel("Port", "gapleft 10")
                    addTextField("Port", this@form) {
                        // IntRangeValidator accepts integers from 0 up to Int.MAX_VALUE.
                        validators.add(IntRangeValidator(0, Int.MAX_VALUE))
                        textProperty().bindBidirectional(toProperty(state.map { it.twsPort }.distinctUntilChanged()) { ctrl.twsPort = it })
                    }
                    addLabel("Client-ID", "gapleft 10")
                    addTextField("ID", this@form, "wrap") {
                        textProperty().bindBidirectional(toProperty(state.map { it.twsClientId }.distinctUntilChanged()) { ctrl.twsClientId = it })
                    }

                    // The checkbox is registered with the outer form like the text fields above
                    // it, and it spans all columns of the nested pane.
                    addCheckBox("Automatisch verbinden / reconnecten", this@form, "span, wrap") {
                        selectedProperty().bindBidirectional(toProperty(state.map { it.twsAutoConnect }.distinctUntilChanged()) { ctrl.twsAutoConnect = it })
                    }
                }

                // --- IB Flex-Sektion ---
                addLabeledSeparator("IB Flex", "span, growx, hidemode 3, wrap, gaptop 10") {
                    visibleProperty().bind(toProperty(state.map { it.flexVisible }.distinctUntilChanged()))
                }

                addLabel("Flex Token", "hidemode 3") {
                    visibleProperty().bind(toProperty(state.map { it.flexVisible }.distinctUntilChanged()))
                }
                addPasswordField(this, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.flexVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.flexToken }.distinctUntilChanged()) { ctrl.flexToken = it })
                }

                addLabel("Flex Query ID", "hidemode 3") {
                    visibleProperty().bind(toProperty(state.map { it.flexVisible }.distinctUntilChanged()))
                }
                addTextField("Query ID", this, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.flexVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.flexQueryId }.distinctUntilChanged()) { ctrl.flexQueryId = it })
                }

                // The hyperlink opens an HTML guide bundled on the classpath and is shown only
                // together with the Flex fields.
                addHyperlink(sCc = "hidemode 3, span, wrap") {
                    text = "Anleitung zur Konfiguration der FlexQuery."
                    onAction = EventHandler {
                        openClasspathResource("/com/weldenor/trading/lot/app/doc/flexquery-tutorial.html")
                    }
                    visibleProperty().bind(toProperty(state.map { it.flexVisible }.distinctUntilChanged()))
                }

                // --- App-Sektion ---
                addSeparator("span, growx, wrap, gaptop 10")

                addButton("Cache leeren", sCc = "span, wrap") {
                    // The cache is cleared at once on click, without going through the form or
                    // saving.
                    onAction = EventHandler { clearTwsCache() }
                }

                // This separator shares the backupVisible flag with the backup fields, so the
                // whole block appears or disappears together.
                addSeparator("hidemode 3, span, growx, wrap, gaptop 10") {
                    visibleProperty().bind(toProperty(state.map { it.backupVisible }.distinctUntilChanged()))
                }

                addLabel("Anzahl Sicherungskopien (0 = unbegrenzt)", "hidemode 3") {
                    visibleProperty().bind(toProperty(state.map { it.backupVisible }.distinctUntilChanged()))
                }
                addTextField("dummy", this, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.backupVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.backupMaxBackups }.distinctUntilChanged()) { ctrl.backupMaxBackups = it })
                }

                addSeparator("span, growx, wrap, gaptop 10")

                addLabel("Autostart Preloader (Sekunden)")
                addTextField("dummy", this, "wrap") {
                    // The value is validated as a non-negative integer of seconds.
                    validators.add(IntRangeValidator(0, Int.MAX_VALUE))
                    textProperty().bindBidirectional(toProperty(state.map { it.preloaderAutostart }.distinctUntilChanged()) { ctrl.preloaderAutostart = it })
                }

                addSeparator("span, growx, wrap, gaptop 10")

                addLabel("Fehlerberichte automatisch übermitteln")
                addCheckBox(null, this, "wrap") {
                    selectedProperty().bindBidirectional(toProperty(state.map { it.sentryEnabled }.distinctUntilChanged()) { ctrl.sentryEnabled = it })
                }

                // With MigLayout hidemode 2, an invisible component gets zero size and zero gaps
                // but still holds its grid cell.
                addLabel("DEV-Channel aktivieren", "hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.devChannelVisible }.distinctUntilChanged()))
                }
                addCheckBox(null, this, "wrap, hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.devChannelVisible }.distinctUntilChanged()))
                    selectedProperty().bindBidirectional(toProperty(state.map { it.devChannel }.distinctUntilChanged()) { ctrl.devChannel = it })
                }

                addLabel("TWS Debug File", "hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.twsDebugVisible }.distinctUntilChanged()))
                }
                addCheckBox(null, this, "wrap, hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.twsDebugVisible }.distinctUntilChanged()))
                    selectedProperty().bindBidirectional(toProperty(state.map { it.twsDebug }.distinctUntilChanged()) { ctrl.twsDebug = it })
                }

                // This empty region grows and pushes vertically, taking any spare height so the
                // save button sits at the bottom.
                addRegion("growy, pushy, wrap")

                // split 2 leaves room for a second button in this row. tag ok lets MigLayout place
                // the button according to the platform's button order.
                addFormButton(this, "Speichern", "span, split 2, tag ok")
            }
        }
    }

    /**
     * Builds a separator with a caption: a 10 pixel separator, then the label, then a separator
     * that grows to fill the row. The optional block runs on the box, which the database and Flex
     * sections use to bind visibility.
     */
    private fun MigPane.addLabeledSeparator(
        text: String,
        sCc: String,
        block: (HBox.() -> Unit)? = null,
    ) {
        val box = HBox(5.0).apply {
            alignment = Pos.CENTER_LEFT
        }
        val leftSep = Separator().apply { prefWidth = 10.0 }
        val label = Label(text)
        val rightSep = Separator().apply { HBox.setHgrow(this, Priority.ALWAYS) }
        box.children.addAll(leftSep, label, rightSep)
        // addAndReturn adds the box with the given constraints and applies the block. A null
        // block, as used for the TWS section, just adds the box.
        addAndReturn(box, sCc, block)
    }

    /**
     * The safe cast makes this a no-op unless the current ContractManager implementation is a
     * TwsContractManager.
     */
    private fun clearTwsCache() {
        (ContractManager.impl as? TwsContractManager)?.clearAllCaches()
    }

}
