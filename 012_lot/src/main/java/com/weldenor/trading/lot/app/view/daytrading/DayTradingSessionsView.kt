/*
 * Shows a heart-rate recording panel with a device picker, a start/stop button, live bpm, an HRV
 * score, a status line and a link to a details view. Session and recording state come from
 * StateFlows that are collected on a background scope, and every UI change is handed to the FX
 * thread through fx. renderSession is the one place that turns the session value and the local
 * busy and actionError flags into control state. The details view replaces the overview until its
 * close callback restores it. dispose must be called to detach the locale listener, dispose the
 * details view and cancel the scope.
 */
package com.weldenor.trading.lot.app.view.daytrading

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.relay.RelayManager
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.relayclient.desktop.HeartRateDevice
import com.weldenor.trading.lot.relayclient.desktop.HeartRateRecordingBatch
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSessionState
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.Locale
import java.util.concurrent.CancellationException
import javafx.beans.value.ChangeListener
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.util.StringConverter
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.tbee.javafx.scene.layout.MigPane

/** Day-Trading-Ansicht: Herzfrequenz-Aufzeichnung starten/stoppen und den aktuellen HRV-Score sehen. */
class DayTradingSessionsView(
    private val session: StateFlow<HeartRateSessionState> = RelayManager.heartRate,
    private val recordings: StateFlow<List<HeartRateRecordingBatch>> = RelayManager.heartRateRecordings,
    private val startSession: suspend (String) -> Boolean = RelayManager::startHeartRate,
    private val stopSession: suspend () -> Unit = { RelayManager.stopHeartRate() },
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : MigPane("fill, insets 0", "[grow, fill]", "[grow, fill]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.Default + catchWithLogging()
), CloseableView {
    // Kept so dispose can remove it from the global locale property, which would otherwise keep
    // holding this view.
    private var languageListener: ChangeListener<Locale>? = null
    // Built once and kept, so showOverview can wrap the same populated box again after the details
    // view closes.
    private val overview = VBox(14.0).apply {
        padding = Insets(16.0)
        minWidth = 0.0
    }
    // At most one details view exists; the previous one is disposed before it is replaced or
    // dropped.
    private var details: HeartRateDetailsView? = null
    // Only written on the FX thread (in the click handler or inside fx blocks); while true, both
    // the picker and the button are disabled.
    private var busy = false
    // Forces the error status from a failed toggle until the next click resets it.
    private var actionError = false

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        stylesheets += requireNotNull(javaClass.getResource("daytrading.css")).toExternalForm()
        styleClass += "detail"
        showOverview()
        overview.children += label("dayTrading.heading").apply { styleClass += "heading1" }

        val device = ComboBox<HeartRateDevice>().apply {
            prefWidth = 230.0
            // Converts a null device to empty text; fromString never maps text back to a device.
            converter = object : StringConverter<HeartRateDevice?>() {
                override fun toString(value: HeartRateDevice?) = value?.label ?: ""
                override fun fromString(value: String?): HeartRateDevice? = null
            }
        }
        val toggle = Button().apply {
            i18nText("dayTrading.start")
            styleClass += "btn-primary"
        }
        val pulse = Label("—").apply { style = "-fx-font-size: 32px; -fx-font-weight: bold;" }
        val pulseGroup = HBox(
            6.0,
            label("dayTrading.heartRate.heading"),
            pulse,
            Label("bpm"),
        ).apply { alignment = Pos.CENTER_LEFT }
        val hrvScore = Label("—").apply { style = "-fx-font-size: 32px; -fx-font-weight: bold;" }
        val hrvGroup = HBox(
            6.0,
            label("dayTrading.heartRate.hrvScore"),
            hrvScore,
            Label("/ 100"),
        ).apply { alignment = Pos.CENTER_LEFT }
        overview.children += FlowPane(
            12.0,
            8.0,
            label("dayTrading.heartRate.device"),
            device,
            toggle,
            pulseGroup,
            hrvGroup,
        ).apply { alignment = Pos.CENTER_LEFT }
        val status = Label().apply { isWrapText = true }
        overview.children += status
        overview.children += Hyperlink().apply {
            i18nText("dayTrading.details.open")
            setOnAction { showDetails() }
        }
        overview.children += label("dayTrading.heartRate.hint").apply { isWrapText = true }
        // Mindesthöhe jedes Elements folgt seiner bevorzugten Höhe.
        overview.children.filterIsInstance<Region>().forEach { it.minHeight = Region.USE_PREF_SIZE }

        // Re-renders on a locale change so the button and status texts follow the new language.
        val listener = ChangeListener<Locale> { _, _, _ -> renderSession(device, toggle, pulse, status) }
        languageListener = listener
        I18n.localeProperty.addListener(listener)
        device.setOnAction { renderSession(device, toggle, pulse, status) }
        // Reads running and the selected id before launching, so the coroutine acts on the state
        // as it was at the click; if the session is not running and no device is chosen, only the
        // busy cycle runs.
        toggle.setOnAction {
            val running = session.value.running
            val selected = device.value?.id
            busy = true
            actionError = false
            renderSession(device, toggle, pulse, status)
            launch {
                try {
                    // For example, with running false, selected "a" and startSession returning
                    // false, actionError becomes true and the status shows the key
                    // dayTrading.status.error.
                    if (running) stopSession() else if (selected != null && !startSession(selected)) fx { actionError = true }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    KotlinLogging.logger {}.error(e) { "Day-Trading-Session konnte nicht umgeschaltet werden" }
                    fx { actionError = true }
                } finally {
                    // Runs after success and after failure, so busy is cleared and the controls
                    // are enabled again.
                    fx {
                        busy = false
                        renderSession(device, toggle, pulse, status)
                    }
                }
            }
        }
        // Each new session value triggers a full re-render on the FX thread.
        launch { session.collect { fx { renderSession(device, toggle, pulse, status) } } }
        launch {
            // A null score is shown as a dash.
            currentHrvScores(session, recordings, nowMillis).collect { score -> fx { hrvScore.text = score?.toString() ?: "—" } }
        }
        // Sets the controls from the current value right away instead of waiting for the first
        // collected emission.
        renderSession(device, toggle, pulse, status)
    }

    private fun label(key: String) = Label().apply { i18nText(key) }

    // Replaces whatever fills the pane with a single node that takes all the space.
    private fun show(node: Region) {
        children.clear()
        add(node, "grow, push")
    }

    private fun showOverview() {
        show(ScrollPane(overview).apply {
            isFitToWidth = true
            isFitToHeight = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        })
    }

    private fun showDetails() {
        details?.dispose()
        // The close callback disposes this view, clears the reference and switches back to the
        // overview.
        details = HeartRateDetailsView(session, recordings, {
            details?.dispose()
            details = null
            showOverview()
        }, nowMillis).also { show(it) }
    }

    private fun renderSession(
        device: ComboBox<HeartRateDevice>,
        toggle: Button,
        pulse: Label,
        status: Label,
    ) {
        val state = session.value
        // The session's own device id wins over the combo box choice, so a running session keeps
        // its device selected.
        val selected = state.deviceId ?: device.value?.id
        // Geräteliste nur bei Änderung ersetzen und die bisherige Auswahl beibehalten.
        if (device.items.toList() != state.devices) {
            device.items.setAll(state.devices)
            // With devices [A, B] and a selected id equal to B's id, B is chosen; with no matching
            // id, a single device is picked automatically, and with two devices the value is null.
            device.value = state.devices.firstOrNull { it.id == selected } ?: state.devices.singleOrNull()
        }
        device.isDisable = busy || state.running
        // Starting needs a device, but a running session can always be stopped unless a toggle is
        // still in progress.
        toggle.isDisable = busy || (!state.running && device.value == null)
        toggle.i18nText(if (state.running) "dayTrading.stop" else "dayTrading.start")
        pulse.text = state.bpm?.toString() ?: "—"
        // An action error wins over the no-device case, which wins over the session's status; when
        // not running with no devices and no error, the key is dayTrading.status.noDevice.
        status.i18nText("dayTrading.status.${if (actionError) "error" else if (!state.running && state.devices.isEmpty()) "noDevice" else state.status}")
    }

    override fun dispose() {
        // Listener removal comes first, and the scope is cancelled last, which stops the
        // collectors and any pending toggle.
        languageListener?.let(I18n.localeProperty::removeListener)
        details?.dispose()
        cancel()
    }
}
