/*
 * Runs the desktop side of device pairing in a single modal window whose inner content pane is
 * cleared and rebuilt for each stage: a connecting message, the QR code, the approval prompt, a
 * wait message, and then a final outcome or error. The approval gate links a suspended coroutine
 * to the UI through a per-request CompletableDeferred, kept in pendingDecision. The Pair button,
 * the Reject button or the window being hidden completes that deferred. Message screens are built
 * through Platform.runLater, while the QR and approval screens are built synchronously by their
 * callers.
 */
package com.weldenor.trading.lot.app.view.relay

import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addImageView
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.relay.qrCodeImage
import com.weldenor.trading.lot.app.relay.RelayManager
import com.weldenor.trading.lot.app.view.window.addLotHeaderBar
import com.weldenor.trading.lot.app.view.window.initLotWindowStyle
import com.weldenor.trading.lot.relay.engine.PairingApprovalGate
import com.weldenor.trading.lot.relay.engine.PairingApprovalRequest
import com.weldenor.trading.lot.relay.engine.PairingDecision
import com.weldenor.trading.lot.relay.engine.PairingOutcome
import com.weldenor.trading.lot.relay.protocol.sanitizeLabel
import com.weldenor.trading.lot.relayclient.LotScopes
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.Window

import kotlinx.coroutines.CompletableDeferred

import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon
import org.tbee.javafx.scene.layout.MigPane

/**
 * Modal window that drives the desktop side of a device pairing: it shows the
 * pairing QR ([showQr]), then swaps the content for the approve-this-device
 * prompt ([showApproval]) that answers the [approvalGate].
 *
 * Closing the dialog mid-pairing completes any pending decision with `null`.
 */
class PairingDialog(owner: Window) {

    /**
     * Only this pane's children are ever replaced, so the header bar in root stays put across
     * every screen change.
     */
    private val content: MigPane = MigPane("fill, wrap 1, ins 24", "[center, grow]")

    private val root: MigPane = MigPane("fill, ins 0", "[grow, fill]").apply {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/dialog.css"
        styleClass += "dialog"
        addLotHeaderBar(relayString("pairingDialog.title"))
        add(content, "grow, push")
    }

    /**
     * WINDOW_MODAL blocks input to the owner window only. The 460x560 scene is just the starting
     * size, because each screen rebuild calls sizeToScene to fit the new content.
     */
    private val stage: Stage = Stage().apply {
        initOwner(owner)
        initModality(Modality.WINDOW_MODAL)
        title = relayString("pairingDialog.title")
        isResizable = false
        initLotWindowStyle()
        scene = Scene(root, 460.0, 560.0)
    }

    /** The operator's pending answer, completed by [approvalGate] or on dialog close. */
    private var pendingDecision: CompletableDeferred<PairingDecision?>? = null

    init {
        // This handler is registered before anything can complete a decision, so every way of
        // hiding the window, including Cancel, Reject and Close, reaches it.
        stage.setOnHidden {
            // Walking away mid-pairing means "deny": the coroutine blocked on
            // approvalGate must not hang. Completion ignores a double-complete.
            pendingDecision?.complete(null)
            pendingDecision = null
        }
        // Through showMessage this is queued with runLater, so the connecting text appears on a
        // later FX pulse and not during construction.
        showMessage(relayString("pairingDialog.connecting.message"))
    }

    /** Shows the dialog. */
    fun show() = stage.show()

    /** The approval gate; suspends until the operator answers. */
    fun approvalGate(): PairingApprovalGate = object : PairingApprovalGate {
        // Each request gets a fresh deferred, which is published in pendingDecision so a window
        // close can answer it. The UI build is handed to the FX thread and the coroutine suspends.
        // Clearing pendingDecision after the answer stops a later close from touching an
        // already-settled deferred.
        override suspend fun approve(request: PairingApprovalRequest): PairingDecision? {
            val decision = CompletableDeferred<PairingDecision?>()
            pendingDecision = decision
            fx { showApproval(request, decision) }
            return decision.await().also { pendingDecision = null }
        }
    }

    /**
     * Renders the pairing QR plus a read-only copy row for manual entry.
     */
    fun showQr(qrUri: String) {
        // Every call rebuilds the screen from nothing, so calling it again with a new URI leaves
        // no stale rows behind.
        content.children.clear()
        content.addLabel(relayString("pairingDialog.scanQr.label")) { styleClass += "heading2" }
        content.addMigPane("ins 10", constraints = "center") {
            styleClass += "qr-tile"
            addImageView(
                qrCodeImage(
                    content = qrUri,
                    foreground = Color.web("#00120C"),
                    background = Color.web("#D6E4DF"),
                )
            ) { }
        }
        content.addLabel(relayString("pairingDialog.manual.label")) { isWrapText = true }
        // Columns: the text field grows to fill the row, then a 4px gap, then the copy button at
        // its natural width.
        content.addMigPane("ins 0", "[grow, fill]4[]", "[]", "growx") {
            addTextField(qrUri, constraints = "growx") {
                // Read-only and skipped by Tab focus traversal; the tooltip carries the full URI
                // when the field is too narrow to show it.
                isEditable = false
                isFocusTraversable = false
                tooltip = Tooltip(qrUri)
            }
            addButton("", FontIcon(FontAwesomeSolid.COPY)) {
                styleClass += "btn-ghost"
                tooltip = Tooltip(relayString("pairingDialog.copy.tooltip"))
                setOnAction {
                    // Puts the same qrUri that is encoded in the image onto the system clipboard
                    // as plain text.
                    Clipboard.getSystemClipboard().setContent(
                        ClipboardContent().apply { putString(qrUri) }
                    )
                }
            }
        }
        content.addLabel(relayString("pairingDialog.waiting.label")) { isWrapText = true }
        content.addButton(relayString("pairingDialog.cancel.button")) {
            styleClass += "btn-ghost"
            // Closing fires the hidden handler, which answers any pending approval with null.
            setOnAction { stage.close() }
        }
        stage.sizeToScene()
    }

    /** The device-approval prompt: label, UA, the SAS, and the scope choice. */
    internal fun showApproval(request: PairingApprovalRequest, decision: CompletableDeferred<PairingDecision?>) {
        content.children.clear()
        content.addLabel(relayString("pairingDialog.approval.heading")) { styleClass += "heading2" }
        // The device-supplied label goes through sanitizeLabel before it is inserted into the
        // localized text.
        content.addLabel(relayFormat("pairingDialog.device.label", sanitizeLabel(request.label))) {
            isWrapText = true
        }
        // Shown for information only; it never drives a decision.
        if (request.ua.isNotBlank()) {
            content.addLabel(sanitizeLabel(request.ua)) {
                styleClass += "text-muted"
                isWrapText = true
            }
        }
        // Warn when this device key is already paired.
        if (RelayManager.isPaired(request.cIdPub)) {
            content.addLabel(relayString("pairingDialog.alreadyPaired.label")) {
                styleClass += "text-warning"
                isWrapText = true
                textAlignment = TextAlignment.CENTER
            }
        }
        content.addLabel(relayString("pairingDialog.sas.label")) {
            isWrapText = true
            textAlignment = TextAlignment.CENTER
        }
        // The SAS is shown verbatim so the operator can compare it with what the device displays.
        content.addLabel(request.sas) { styleClass += "pairing-sas" }

        // It is lateinit because it is assigned inside the builder lambda; the Pair handler reads
        // it only on click, after the assignment has run.
        lateinit var strategyBox: CheckBox
        content.addMigPane("ins 8 0 8 0, wrap 1", "[left]") {
            addLabel(relayString("pairingDialog.permissions.label"))
            addCheckBox(relayString("pairingDialog.scopeRead.check")) {
                isSelected = true
                isDisable = true // lot.read is always granted
            }
            strategyBox = addCheckBox(relayString("pairingDialog.scopeStrategy.check")) {
                isSelected = false // lot.strategy is opt-in only
            }
        }
        content.addMigPane("ins 0", "[]12[]") {
            addButton(relayString("pairingDialog.pair.button")) {
                styleClass += "btn-primary"
                setOnAction {
                    // With the strategy box ticked this gives {READ, STRATEGY}; unticked it gives
                    // {READ}. READ is added unconditionally, to match the disabled, checked box.
                    val scopes = buildSet {
                        add(LotScopes.READ)
                        if (strategyBox.isSelected) add(LotScopes.STRATEGY)
                    }
                    decision.complete(PairingDecision(scopes))
                    // The window stays open after the approval, waiting for showOutcome or
                    // showError to replace this message.
                    showMessage(relayString("pairingDialog.waitAck.message"))
                }
            }
            addButton(relayString("pairingDialog.reject.button")) {
                styleClass += "btn-ghost"
                setOnAction {
                    // The deferred is completed before closing, so the hidden handler's
                    // complete(null) becomes a no-op on an already-finished deferred.
                    decision.complete(null)
                    stage.close()
                }
            }
        }
        stage.sizeToScene()
        // Approval can arrive while the operator is in another window, so the dialog is raised for
        // attention.
        stage.toFront()
    }

    /**
     * Reports the pairing outcome: replaces the content with a terminal
     * message and a close button.
     */
    fun showOutcome(outcome: PairingOutcome) {
        // No-op once the dialog is closed.
        if (!stage.isShowing) return
        // Each outcome maps to its own localized string; all four share the terminal screen with a
        // Close button.
        val message = when (outcome) {
            PairingOutcome.ACTIVE -> relayString("pairingDialog.outcomeActive.message")
            PairingOutcome.PENDING_ACK -> relayString("pairingDialog.outcomePendingAck.message")
            PairingOutcome.REJECTED -> relayString("pairingDialog.outcomeRejected.message")
            PairingOutcome.FAILED -> relayString("pairingDialog.outcomeFailed.message")
        }
        showMessage(message, terminal = true)
    }

    /**
     * Shows an error message with the same terminal treatment as [showOutcome].
     */
    fun showError(message: String) {
        // No-op once the dialog is closed.
        if (!stage.isShowing) return
        showMessage(message, terminal = true)
    }

    private fun showMessage(text: String, terminal: Boolean = false) {
        // Deferring through runLater lets background callers use this method. It also means that
        // even on the FX thread, such as in the Pair handler, the rebuild runs only after the
        // current handler returns.
        Platform.runLater {
            content.children.clear()
            content.add(Label(text).apply {
                isWrapText = true
                textAlignment = TextAlignment.CENTER
            })
            // Non-terminal screens such as connecting or waiting for acknowledgement get no
            // button, so the only way out is closing the window.
            if (terminal) {
                content.addButton(relayString("pairingDialog.close.button")) {
                    styleClass += "btn-primary"
                    setOnAction { stage.close() }
                }
            }
            stage.sizeToScene()
        }
    }
}
