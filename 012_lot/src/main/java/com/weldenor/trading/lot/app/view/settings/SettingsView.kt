/*
 * Builds the settings screen as a scrollable two-column form over a footer with a single save
 * button. Each control reads one field of the controller's shared state flow through a mapped,
 * de-duplicated flow turned into a JavaFX property, and user edits go back through a controller
 * setter rather than into the state directly. Visibility flags in the same state show or hide
 * whole sections, and the connection phase locks the TWS connection fields. Input fields register
 * with one form whose success callback calls ctrl.save(). The view owns a coroutine scope that
 * dispose cancels, and the controller is handed that scope's Job.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addFormButton
import com.weldenor.trading.lot.app.javafx.dsl.form
import com.weldenor.trading.lot.app.javafx.dsl.validators
import com.weldenor.trading.lot.app.javafx.dsl.addHyperlink
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addPasswordField
import com.weldenor.trading.lot.app.javafx.dsl.addScrollPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.javafx.validator.IPHostnameValidator
import com.weldenor.trading.lot.app.javafx.validator.IntRangeValidator
import com.weldenor.trading.lot.app.view.common.showAndWaitLicenseDialog
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.config.Language
import com.weldenor.trading.lot.business.config.StreamingMode
import com.weldenor.trading.lot.common.tool.openClasspathResource
import com.weldenor.trading.lot.util.coroutine.FlowBooleanProperty
import com.weldenor.trading.lot.util.coroutine.toProperty
import com.weldenor.trading.lot.util.coroutine.bindFlow

import java.util.Currency
import java.util.Locale

import javafx.beans.binding.StringBinding
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.stage.Stage
import javafx.util.StringConverter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.TimeZone

import org.tbee.javafx.scene.layout.MigPane

/**
 * The outer layout is one column that fills the width, with two rows: the first grows and holds
 * the scroll area, the second holds the footer. The coroutine scope runs on Dispatchers.IO and
 * lives until dispose cancels it.
 */
class SettingsView : MigPane("fill, ins 0, wrap 1", "[grow, fill]", "[grow, fill][]"), CoroutineScope by CoroutineScope(Dispatchers.IO), CloseableView {

    /**
     * CoroutineScope(...) always adds a Job when its context has none, so the non-null assertion
     * holds; giving the controller this Job links its work to the same cancellation as dispose().
     */
    private val ctrl = SettingsController(coroutineContext[Job]!!)
    /**
     * Only read here: every control derives its value from this flow, and all writes go through
     * ctrl's setters.
     */
    private val state: MutableStateFlow<SettingsState> = ctrl.state

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/settings.css")
        styleClass += "settings"

        // Fields created with this form are registered to it, while labels, links and plain
        // buttons are not; the footer's form button is tied to it, and a successful run calls
        // ctrl.save().
        val form = form { onSuccess = { ctrl.save() } }

        // Content fits the width and never scrolls sideways; it scrolls vertically only when it is
        // taller than the view.
        addScrollPane("grow") {
            styleClass += "shell-scroll"
            isFitToWidth = true
            isFitToHeight = false
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            // Two columns: labels on the left, and a second column that grows and takes the
            // remaining width for the inputs.
            content = migPane("fill", "[][grow, push]", "") {
                stylesheets.add("/com/weldenor/trading/lot/app/style/form.css")

                // ── General ─────────────────────────────────────────────
                addLabel { i18nText("licenseKey.label") }
                // The split 2 constraint lets the key text and the change button share the
                // right-hand cell.
                addLabel(sCc = "split 2, growx") {
                    textProperty().bind(toProperty(state.map { it.licenseKeyText }.distinctUntilChanged()))
                }
                addButton(sCc = "wrap") {
                    i18nText("licenseKey.change.button")
                    styleClass += "btn-ghost"
                    setOnAction {
                        // The license key is reloaded only after the dialog call returns, so the
                        // label picks up whatever key the dialog stored.
                        Stage().showAndWaitLicenseDialog()
                        ctrl.reloadLicenseKey()
                    }
                }
                addLabel { i18nText("currency.label") }
                // The current currency is read once, at construction, to build the item list; a
                // value that appears in state later is not added to the items.
                addComboBox(currencyCodes().itemsWithCurrent(state.value.systemCurrency), "growx, wrap") {
                    maxWidth = Double.MAX_VALUE
                    visibleRowCount = 15
                    // Shows a code with its display name in I18n.locale; for a code
                    // Currency.getInstance rejects, such as "XYZ", the exception is caught and the
                    // bare "XYZ" is shown.
                    converter = displayConverter { code ->
                        runCatching { "$code — ${Currency.getInstance(code).getDisplayName(I18n.locale)}" }.getOrDefault(code)
                    }
                    // State changes flow into the combo box, and the user's picks reach
                    // ctrl.systemCurrency through the update callback.
                    valueProperty().bindBidirectional(toProperty(state.map { it.systemCurrency }.distinctUntilChanged()) {
                        ctrl.systemCurrency = it
                    })
                }
                addLabel { i18nText("language.label") }
                // Items are the raw names; the converter turns them into translated text, and any
                // value other than GERMAN or ENGLISH is shown as the automatic choice.
                addComboBox(FXCollections.observableArrayList("AUTO", "GERMAN", "ENGLISH"), "growx, wrap") {
                    maxWidth = Double.MAX_VALUE
                    converter = displayConverter {
                        when (it) {
                            "GERMAN" -> i18nString("language.german")
                            "ENGLISH" -> i18nString("language.english")
                            else -> {
                                // Shows which language the automatic choice would give: German
                                // only when the default locale maps to Language.GERMAN, English
                                // for every other result.
                                val detected = if (Language.fromLocale(Locale.getDefault()) == Language.GERMAN) "language.german" else "language.english"
                                "${i18nString("language.auto")} (${i18nString(detected)})"
                            }
                        }
                    }
                    valueProperty().bindBidirectional(toProperty(state.map { it.language }.distinctUntilChanged()) {
                        ctrl.language = it
                    })
                }
                addLabel { i18nText("timezone.label") }
                // Offers all known zone IDs in sorted order, plus the stored one if it is missing;
                // with no converter, the raw IDs are shown.
                addComboBox(TimeZone.availableZoneIds.sorted().itemsWithCurrent(state.value.timezone), "growx, wrap") {
                    maxWidth = Double.MAX_VALUE
                    visibleRowCount = 15
                    valueProperty().bindBidirectional(toProperty(state.map { it.timezone }.distinctUntilChanged()) {
                        ctrl.timezone = it
                    })
                }

                // The separator, label and field for the database port share the isSqlite flag;
                // hidemode 3 removes hidden parts from the grid entirely, leaving no empty row.
                addLabeledSeparator("section.database", "hidemode 3, span, growx, wrap, gaptop 10") {
                    visibleProperty().bind(toProperty(state.map { it.isSqlite }.distinctUntilChanged()))
                }
                addLabel(sCc = "hidemode 3") {
                    i18nText("databasePort.label")
                    visibleProperty().bind(toProperty(state.map { it.isSqlite }.distinctUntilChanged()))
                }
                addTextField("", form, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.isSqlite }.distinctUntilChanged()))
                    // The port is edited as a string with no validator; ctrl.hsqldbPort receives
                    // the raw text.
                    textProperty().bindBidirectional(toProperty(state.map { it.hsqldbPort }.distinctUntilChanged()) {
                        ctrl.hsqldbPort = it
                    })
                }

                // ── TWS ─────────────────────────────────────────────────
                addLabeledSeparator("section.tws", "span, growx, wrap, gaptop 10")
                // TWS connection fields are locked depending on the current connection phase
                val twsLocked: FlowBooleanProperty =
                    toProperty(ConnectionManager.phase.map { it.locksSettings }.distinctUntilChanged())
                // The hint is shown exactly while the phase locks the settings, the same condition
                // that disables host, port and client id below.
                addLabel(sCc = "span, growx, wrap, hidemode 3") {
                    i18nText("twsLocked.hint")
                    isWrapText = true
                    styleClass += "tws-locked-hint"
                    visibleProperty().bind(twsLocked)
                }
                // Fixed widths of 150, 70 and 50 pixels for host, port and client id keep the
                // three fields on one line, with their labels sized to fit.
                addMigPane("insets 0", "[][150!][][70!][][50!]", "", "span, growx, wrap") {
                    addLabel { i18nText("twsHost.label") }
                    addTextField("", form) {
                        validators += IPHostnameValidator()
                        // Host, port and client id are disabled while twsLocked is true; the
                        // auto-connect box is not bound to it and stays editable.
                        disableProperty().bind(twsLocked)
                        textProperty().bindBidirectional(toProperty(state.map { it.twsHost }.distinctUntilChanged()) {
                            ctrl.twsHost = it
                        })
                    }
                    addLabel(sCc = "gapleft 10") { i18nText("twsPort.label") }
                    addTextField("", form) {
                        // Accepts any non-negative integer; the client id field after it has no
                        // validator.
                        validators += IntRangeValidator(0, Int.MAX_VALUE)
                        disableProperty().bind(twsLocked)
                        textProperty().bindBidirectional(toProperty(state.map { it.twsPort }.distinctUntilChanged()) {
                            ctrl.twsPort = it
                        })
                    }
                    addLabel(sCc = "gapleft 10") { i18nText("twsClientId.label") }
                    addTextField("", form, "wrap") {
                        disableProperty().bind(twsLocked)
                        textProperty().bindBidirectional(toProperty(state.map { it.twsClientId }.distinctUntilChanged()) {
                            ctrl.twsClientId = it
                        })
                    }
                    // No label argument is passed; the text comes from the i18n binding inside the
                    // block.
                    addCheckBox(null, form, "span, wrap") {
                        i18nText("twsAutoConnect.label")
                        selectedProperty().bindBidirectional(toProperty(state.map { it.twsAutoConnect }.distinctUntilChanged()) {
                            ctrl.twsAutoConnect = it
                        })
                    }
                }

                // ── Flex ─────────────────────────────────────────────────
                addLabeledSeparator("section.flex", "span, growx, hidemode 3, wrap, gaptop 10") {
                    // The Flex separator, labels, fields and tutorial link all follow the same
                    // flexSectionVisible flag and vanish together.
                    visibleProperty().bind(toProperty(state.map { it.flexSectionVisible }.distinctUntilChanged()))
                }
                addLabel(sCc = "hidemode 3") {
                    i18nText("flexToken.label")
                    visibleProperty().bind(toProperty(state.map { it.flexSectionVisible }.distinctUntilChanged()))
                }
                // A password field, so the token is masked while it stays bound to state like the
                // other text fields.
                addPasswordField(form, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.flexSectionVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.flexToken }.distinctUntilChanged()) {
                        ctrl.flexToken = it
                    })
                }
                addLabel(sCc = "hidemode 3") {
                    i18nText("flexQueryId.label")
                    visibleProperty().bind(toProperty(state.map { it.flexSectionVisible }.distinctUntilChanged()))
                }
                addTextField("", form, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.flexSectionVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.flexQueryId }.distinctUntilChanged()) {
                        ctrl.flexQueryId = it
                    })
                }
                // Opens a bundled HTML page from the classpath rather than a remote address.
                addHyperlink(sCc = "hidemode 3, span, wrap") {
                    i18nText("flexTutorial.link")
                    setOnAction {
                        openClasspathResource("/com/weldenor/trading/lot/app/doc/flexquery-tutorial.html")
                    }
                    visibleProperty().bind(toProperty(state.map { it.flexSectionVisible }.distinctUntilChanged()))
                }

                // ── UW ───────────────────────────────────────────────────
                addLabeledSeparator("section.uw", "span, growx, hidemode 3, wrap, gaptop 10") {
                    // The UW separator, label and token field share the uwSectionVisible flag.
                    visibleProperty().bind(toProperty(state.map { it.uwSectionVisible }.distinctUntilChanged()))
                }
                addLabel(sCc = "hidemode 3") {
                    i18nText("uwApiToken.label")
                    visibleProperty().bind(toProperty(state.map { it.uwSectionVisible }.distinctUntilChanged()))
                }
                addPasswordField(form, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.uwSectionVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.uwApiToken }.distinctUntilChanged()) {
                        ctrl.uwApiToken = it
                    })
                }

                // ── System ───────────────────────────────────────────────
                addSeparator("span, growx, wrap, gaptop 10")
                // Acts at once and is not part of the form, so it neither needs nor triggers
                // saving.
                addButton(sCc = "span, wrap") {
                    i18nText("clearCache.button")
                    styleClass += "btn-ghost"
                    setOnAction { clearTwsCache() }
                }
                // The backup separator, label and field hide together when backupSectionVisible is
                // false.
                addSeparator("hidemode 3, span, growx, wrap, gaptop 10") {
                    visibleProperty().bind(toProperty(state.map { it.backupSectionVisible }.distinctUntilChanged()))
                }
                addLabel(sCc = "hidemode 3") {
                    i18nText("backupMaxBackups.label")
                    visibleProperty().bind(toProperty(state.map { it.backupSectionVisible }.distinctUntilChanged()))
                }
                addTextField("", form, "hidemode 3, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.backupSectionVisible }.distinctUntilChanged()))
                    textProperty().bindBidirectional(toProperty(state.map { it.backupMaxBackups }.distinctUntilChanged()) {
                        ctrl.backupMaxBackups = it
                    })
                }
                addSeparator("span, growx, wrap, gaptop 10")
                addLabel { i18nText("preloaderAutostart.label") }
                addTextField("", form, "wrap") {
                    // Same non-negative integer rule as the TWS port.
                    validators += IntRangeValidator(0, Int.MAX_VALUE)
                    textProperty().bindBidirectional(toProperty(state.map { it.preloaderAutostart }.distinctUntilChanged()) {
                        ctrl.preloaderAutostart = it
                    })
                }
                addSeparator("span, growx, wrap, gaptop 10")
                addLabel { i18nText("sentryEnabled.label") }
                // This box joins the form but carries no validator.
                addCheckBox(null, form, "wrap") {
                    selectedProperty().bindBidirectional(toProperty(state.map { it.sentryEnabled }.distinctUntilChanged()) {
                        ctrl.sentryEnabled = it
                    })
                }

                // The developer-only rows use hidemode 2: hidden parts get zero size and zero gaps
                // but keep their grid cells.
                addLabel(sCc = "hidemode 2") {
                    i18nText("streamingMode.label")
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                }
                // Items are the enum constant names as strings; the converter maps two of them to
                // their own texts and shows every other name, including null, as off.
                addComboBox(FXCollections.observableArrayList(StreamingMode.entries.map { it.name }), "growx, wrap, hidemode 2") {
                    maxWidth = Double.MAX_VALUE
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                    converter = displayConverter {
                        when (it) {
                            "HIDE_BALANCE" -> i18nString("streamingMode.hideBalance")
                            "HIDE_BALANCE_AND_PNL" -> i18nString("streamingMode.hideBalancePnl")
                            else -> i18nString("streamingMode.off")
                        }
                    }
                    // The streaming mode is handled as its enum name string in both directions.
                    valueProperty().bindBidirectional(toProperty(state.map { it.streamingModeName }.distinctUntilChanged()) {
                        ctrl.streamingMode = it
                    })
                }
                addLabel(sCc = "hidemode 2") {
                    i18nText("eulaAcceptanceReporting.label")
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                }
                addCheckBox(null, form, "wrap, hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                    selectedProperty().bindBidirectional(toProperty(state.map { it.eulaAcceptanceReporting }.distinctUntilChanged()) {
                        ctrl.eulaAcceptanceReporting = it
                    })
                }
                addLabel(sCc = "hidemode 2") {
                    i18nText("devChannel.label")
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                }
                addCheckBox(null, form, "wrap, hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                    selectedProperty().bindBidirectional(toProperty(state.map { it.devChannel }.distinctUntilChanged()) {
                        ctrl.devChannel = it
                    })
                }
                addLabel(sCc = "hidemode 2") {
                    i18nText("twsDebug.label")
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                }
                addCheckBox(null, form, "wrap, hidemode 2") {
                    visibleProperty().bind(toProperty(state.map { it.devMode }.distinctUntilChanged()))
                    selectedProperty().bindBidirectional(toProperty(state.map { it.twsDebug }.distinctUntilChanged()) {
                        ctrl.twsDebug = it
                    })
                }
            }
        }

        // The push before the only column pushes the save button to the right edge of the footer.
        addMigPane("ins 12 20 12 20", "push[]", "[]", "growx") {
            styleClass += "settings-footer"
            addFormButton(form) {
                i18nText("save.button")
                styleClass += "btn-primary"
                // The button is disabled while ctrl.dirty is false, so saving is possible only
                // after a change.
                disableProperty().bindFlow(ctrl.dirty) { !it }
            }
        }
    }

    /**
     * Bound lookups in the "settings" bundle scoped to this class; i18nText binds rather than
     * sets, so label text follows the binding's updates.
     */
    private fun i18n(key: String): StringBinding = I18n[SettingsView::class.java, "settings", key]
    /**
     * Returns a one-off string, used inside converters where a plain value is needed.
     */
    private fun i18nString(key: String) = I18n.string(SettingsView::class.java, "settings", key)
    private fun Labeled.i18nText(key: String) { textProperty().bind(i18n(key)) }

    /**
     * A flow as a property kept up to date in this view's scope; [onUpdate] receives the user's
     * edits (see util.coroutine.toProperty).
     */
    private fun toProperty(flow: Flow<String>, onUpdate: ((String) -> Unit)? = null) = flow.toProperty(onUpdate)
    /**
     * Both overloads erase to the same JVM signature (Flow, Function1), so this one needs a
     * distinct JVM name to compile.
     */
    @JvmName("toBooleanProperty")
    private fun toProperty(flow: Flow<Boolean>, onUpdate: ((Boolean) -> Unit)? = null) = flow.toProperty(onUpdate)


    /**
     * All currencies the JDK knows, listed by ISO code in sorted order.
     */
    private fun currencyCodes(): List<String> =
        Currency.getAvailableCurrencies().map { it.currencyCode }.sorted()

    // Keeps a stored value selectable even when it is not among the offered items
    private fun List<String>.itemsWithCurrent(current: String): ObservableList<String> =
        FXCollections.observableArrayList(if (current.isNotBlank() && current !in this) listOf(current) + this else this)

    /**
     * A null value is displayed as display(""), so each combo's fallback branch shows it;
     * fromString returns the text unchanged and maps null to "".
     */
    private fun displayConverter(display: (String) -> String) = object : StringConverter<String>() {
        override fun toString(value: String?) = display(value ?: "")
        override fun fromString(value: String?) = value ?: ""
    }

    /**
     * Builds a section heading, an HBox with the translated title followed by a line, and hands it
     * with the constraints and the optional block to addAndReturn.
     */
    private fun MigPane.addLabeledSeparator(
        key: String,
        sCc: String,
        block: (HBox.() -> Unit)? = null
    ) {
        addAndReturn(
            HBox(10.0).apply {
                // Centering vertically lines the header text up with the separator line.
                alignment = Pos.CENTER_LEFT
                val header = Label().apply {
                    styleClass += "section-header"
                    // Uppercases the bound text, so the heading stays in capitals whenever the
                    // translation changes.
                    textProperty().bind(i18n(key).map { it.uppercase() })
                }
                // The separator takes all the width left after the header, which stretches the
                // line to the row's end.
                val rightSep = Separator().also { HBox.setHgrow(it, Priority.ALWAYS) }
                children.addAll(header, rightSep)
            },
            sCc,
            block
        )
    }

    /**
     * Clears caches only when the active contract manager is the TWS implementation; with any
     * other implementation the button does nothing.
     */
    private fun clearTwsCache() {
        (ContractManager.impl as? TwsContractManager)?.clearAllCaches()
    }

    /**
     * Cancelling the scope ends the coroutines it runs, including the controller's work under the
     * shared Job.
     */
    override fun dispose() = cancel()
}
