/*
 * Builds a JavaFX panel for pairing remote controllers through RelayManager: a QR tile with intro
 * text, a button row and a table of paired controllers. The view is its own coroutine scope on the
 * IO dispatcher, so relay calls run off the FX thread and every UI change is pushed back through
 * fx. A collector on RelayManager.state replaces the table rows on each snapshot, while the
 * buttons start pairing, rename or delete the selected controller. The owner must call dispose to
 * cancel the scope and stop collecting.
 */
package com.weldenor.trading.lot.app.view.relay

import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addImageView
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.relay.RelayManager
import com.weldenor.trading.lot.app.relay.qrCodeImage
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relayclient.LotScopes
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.CancellationException
import javafx.beans.property.ReadOnlyStringWrapper
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.TableView
import javafx.scene.control.TextInputDialog
import javafx.scene.paint.Color
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import mu.KotlinLogging
import org.tbee.javafx.scene.layout.MigPane

/**
 * Remote-app pairing panel: a QR code of the remote app with an intro text,
 * a button row to pair a new device and to rename or remove the selected one,
 * and a table of the paired controllers. Driven by [RelayManager], so the
 * table shows live Online/Offline status.
 */
class PairingView : MigPane("fill, ins 12, wrap 1", "[grow, fill]", "[][][grow, fill]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + catchWithLogging()
), CloseableView {
    companion object {
        private val logger = KotlinLogging.logger {}

        /** Address of the browser-based remote app, shown as QR code and in the intro text. */
        private const val REMOTE_APP_URL = "https://pairing-app.example"
    }

    /**
     * Backing list of the table; it is replaced wholesale on each state snapshot and only touched
     * on the FX thread.
     */
    private val rows: ObservableList<RelayManager.PairedController> = FXCollections.observableArrayList()
    private val table: TableView<RelayManager.PairedController>
    /**
     * Lateinit because the buttons are created inside the builder lambda below and must be
     * assigned before the disable bindings after the table.
     */
    private lateinit var renameButton: Button
    private lateinit var removeButton: Button

    init {
        addMigPane("ins 0 0 8 0", "[]16[grow, fill]", "[]", "growx") {
            addMigPane("ins 8", constraints = "aligny top") {
                styleClass.add("qr-tile")
                // Encodes the same address that the intro label formats in, at 120 pixels.
                addImageView(qrCodeImage(REMOTE_APP_URL, 120, Color.web("#00120C"), Color.web("#D6E4DF"))) {
                }
            }
            // wmin 0 lets the label shrink below its preferred width so that wrapping can take
            // effect in the row.
            addLabel(constraints = "aligny center, wmin 0") {
                textProperty().bind(relayGetFormat("pairingView.intro.label",REMOTE_APP_URL))
                isWrapText = true
            }
        }

        addMigPane("ins 0", "[]8[]8[]push", "[]", "growx") {
            addButton {
                i18nText("pairingView.newDevice.button")
                styleClass.add("btn-primary")
                // Pairing is only offered while the relay reports running; bindFlow re-evaluates
                // this for every emitted state.
                disableProperty().bindFlow(RelayManager.state) { !it.running }
                setOnAction { startPairing() }
            }
            renameButton = addButton {
                i18nText("pairingView.rename.button")
                styleClass.add("btn-ghost")
                setOnAction { renameSelected() }
            }
            removeButton = addButton {
                i18nText("pairingView.remove.button")
                styleClass.add("btn-ghost")
                setOnAction { deleteSelected() }
            }
        }

        table = addTableView(rows, "grow") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
            // Shown instead of rows while the list is empty.
            placeholder = Label().apply { i18nText("pairingView.noDevices.placeholder") }
            addColumn(valueFactory = { ReadOnlyStringWrapper(it.value.label) }) {
                textProperty().bind(relayText("pairingView.device.column"))
            }
            addColumn(valueFactory = { ReadOnlyStringWrapper(it.value.statusText()) }) {
                textProperty().bind(relayText("pairingView.status.column"))
            }
            addColumn(valueFactory = { ReadOnlyStringWrapper(it.value.scopesText()) }) {
                textProperty().bind(relayText("pairingView.scopes.column"))
            }
            addColumn(valueFactory = { ReadOnlyStringWrapper(it.value.createdAt.format()) }) {
                textProperty().bind(relayText("pairingView.paired.column"))
            }
            // Controllers that have never been seen show a dash instead of a time.
            addColumn(valueFactory = { ReadOnlyStringWrapper(it.value.lastSeenAt?.format() ?: "—") }) {
                textProperty().bind(relayText("pairingView.lastSeen.column"))
            }
        }

        // Rename and remove stay disabled without a selection; the early returns in their handlers
        // guard the same case.
        renameButton.disableProperty().bind(table.selectionModel.selectedItemProperty().isNull)
        removeButton.disableProperty().bind(table.selectionModel.selectedItemProperty().isNull)

        // Refresh the rows on every state change and keep the selected controller selected.
        launch { RelayManager.state.collect { snapshot -> fx {
            val selectedId = table.selectionModel.selectedItem?.id
            rows.setAll(snapshot.controllers)
            if (selectedId != null) {
                table.selectionModel.select(rows.firstOrNull { it.id == selectedId })
            }
        } } }

        // Started in the background so that building the view never waits on the relay; its
        // progress then reaches the table through the state collector.
        launch { RelayManager.ensureStarted() }
    }

    /**
     * The dialog is shown first so that its approval gate can be handed to beginPairing. The QR is
     * shown once the invite exists, and then the outcome once the invite result completes. Each
     * dialog update hops to the FX thread because this coroutine runs on IO.
     */
    private fun startPairing() {
        val dialog = PairingDialog(scene.window)
        dialog.show()
        launch {
            try {
                val invite = RelayManager.beginPairing(dialog.approvalGate())
                fx { dialog.showQr(invite.qr.toUri()) }
                val outcome = invite.result.await()
                fx { dialog.showOutcome(outcome) }
            } catch (e: Exception) {
                // Cancellation is not logged but still ends in the dialog's error state. An
                // exception without a message falls back to the localized text.
                if (e !is CancellationException) logger.warn(e) { "Pairing fehlgeschlagen" }
                fx { dialog.showError(e.message ?: relayString("pairingView.pairingFailed.message")) }
            }
        }
    }

    private fun renameSelected() {
        val selected = table.selectionModel.selectedItem ?: return
        val dialog = TextInputDialog(selected.label).apply {
            initOwner(scene.window)
            title = relayString("pairingView.renameDialog.title")
            headerText = null
            contentText = relayString("pairingView.renameDialog.content")
            applyLotStyle()
        }
        // A cancelled dialog yields null and ends here. The input is trimmed, so entering "  Phone
        // " for a controller labelled "Phone" sends nothing.
        val newLabel = dialog.showAndWait().orElse(null)?.trim() ?: return
        if (newLabel.isNotBlank() && newLabel != selected.label) {
            launch { RelayManager.rename(selected.id, newLabel) }
        }
    }

    private fun deleteSelected() {
        val selected = table.selectionModel.selectedItem ?: return
        val confirm = Alert(
            Alert.AlertType.CONFIRMATION,
            relayFormat("pairingView.removeConfirm.message", selected.label),
            ButtonType.OK,
            ButtonType.CANCEL,
        ).apply {
            initOwner(scene.window)
            title = relayString("pairingView.removeDialog.title")
            headerText = null
            applyLotStyle()
        }
        // Closing the alert without pressing a button counts as cancel, so deletion needs an
        // explicit OK.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            launch { RelayManager.delete(selected.id) }
        }
    }

    /**
     * The order sets precedence: a revoked controller reads as revoked even if it is online, and a
     * pending acknowledgement outranks online or offline.
     */
    private fun RelayManager.PairedController.statusText(): String = when {
        revoked -> relayString("pairingView.statusRevoked.text")
        status == PairStatus.PENDING_ACK -> relayString("pairingView.statusPendingAck.text")
        online -> relayString("pairingView.statusOnline.text")
        else -> relayString("pairingView.statusOffline.text")
    }

    /**
     * Sorting keeps the column stable across snapshots; scopes without a translation are shown as
     * their raw value.
     */
    private fun RelayManager.PairedController.scopesText(): String =
        scopes.sorted().joinToString(", ") { scope ->
            when (scope) {
                LotScopes.READ -> relayString("pairingView.scopeRead.text")
                LotScopes.STRATEGY -> relayString("pairingView.scopeStrategy.text")
                else -> scope
            }
        }

    /**
     * Renders day.month.year hour:minute in the system time zone. The month comes from the enum
     * ordinal plus one, so March, with ordinal 2, prints as 03.
     */
    private fun Instant.format(): String {
        val ldt = toLocalDateTime(TimeZone.currentSystemDefault())
        return "%02d.%02d.%04d %02d:%02d".format(ldt.day, ldt.month.ordinal + 1, ldt.year, ldt.hour, ldt.minute)
    }

    /**
     * Cancelling the scope stops the state collector and any pairing, rename or delete coroutine
     * still running.
     */
    override fun dispose() = cancel()
}
