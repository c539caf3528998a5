/*
 * Shows the connection session phase as one header button and lets the user toggle the connection
 * from it. Each phase that ConnectionManager emits is collected in the given coroutine scope.
 * Look.of maps it to an icon, overlay flag, urgency and tooltip, and show applies that on the
 * JavaFX application thread. Urgency becomes mutually exclusive CSS pseudo-classes, which the
 * stylesheet (attached when the button joins a scene) turns into color. Clicks read the manager's
 * current phase rather than the last shown Look, so the action follows the live state even if the
 * UI lags.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.lot.app.connection.ConnectionManager

import java.time.LocalTime
import java.time.ZoneId

import javafx.animation.Animation
import javafx.animation.Interpolator
import javafx.animation.RotateTransition
import javafx.application.Platform
import javafx.css.PseudoClass
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Tooltip
import javafx.scene.layout.StackPane
import javafx.util.Duration

import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon

/**
 * Header button driven by [ConnectionManager]. Its appearance is the status.
 * - [FontAwesomeSolid.LINK] = connected & healthy (anything usable: Connected / Ready / DataImpaired),
 * - [FontAwesomeSolid.UNLINK] = disconnected (clean Disconnected / Disabled, Failed).
 * The urgency comes from color + the corner overlay the active [Look] adds.
 *
 * Pressing the button toggles the connection: if it is up (or busy) pressing it **disconnects**;
 * otherwise pressing it **connects**. The tooltip always describes the *state*, not the action.
 *
 * CSS: [STYLESHEET].
 */
class TwsConnectionButton(scope: CoroutineScope) : Button() {

    /**
     * Starts as UNLINK until the first phase arrives; show swaps its icon code and spin rotates
     * it.
     */
    private val base = FontIcon(FontAwesomeSolid.UNLINK).apply { iconSize = ICON_SIZE }

    // Tiny triangle at the corner, styled via the .overlay class.
    private val overlay = FontIcon(FontAwesomeSolid.EXCLAMATION_TRIANGLE).apply {
        iconSize = 9
        styleClass.add("overlay")
        isVisible = false
    }

    // Fixed-speed spin for the in-progress state.
    private val spin = RotateTransition(Duration.seconds(1.2), base).apply {
        // A 360-degree turn repeated indefinitely with linear interpolation gives an even,
        // continuous spin; stopping it leaves the node at a partial angle.
        byAngle = 360.0
        cycleCount = Animation.INDEFINITE
        isAutoReverse = false
        interpolator = Interpolator.LINEAR
    }

    init {
        // The overlay sits in the bottom-right corner of the stack, drawn over the base icon.
        graphic = StackPane(base, overlay).apply { StackPane.setAlignment(overlay, Pos.BOTTOM_RIGHT) }
        styleClass.add("tws-connection-button")
        tooltip = Tooltip()

        // Attach our stylesheet to whichever scene the button joins.
        sceneProperty().addListener { _, _, scene ->
            scene?.stylesheets?.let { sheets ->
                javaClass.getResource(STYLESHEET)?.toExternalForm()?.let { if (it !in sheets) sheets.add(it) }
            }
        }

        // Toggle: up/busy → disconnect; otherwise → (re)connect.
        setOnAction {
            // Read at click time, so the toggle uses the manager's state even if a queued repaint
            // has not yet run.
            val phase = ConnectionManager.phase.value
            // A phase that is neither up nor busy calls connect; any other phase calls disconnect.
            if (!phase.isUp && !phase.isBusy) ConnectionManager.connect() else ConnectionManager.disconnect()
        }

        scope.launch {
            // Node changes must happen on the FX thread, so each emission queues its own runLater,
            // and the queued updates apply in emission order.
            ConnectionManager.phase.collect { phase -> Platform.runLater { show(Look.of(phase)) } }
        }
    }

    private fun show(look: Look) {
        if (look.spinning) {
            base.iconCode = FontAwesomeSolid.CIRCLE_NOTCH
            // Without this guard, repeated spinning looks would restart the animation and make the
            // icon jump back to its start angle.
            if (spin.status != Animation.Status.RUNNING) spin.playFromStart()
        } else {
            spin.stop()
            // Undoes the angle left by stop, so LINK and UNLINK icons are drawn upright.
            base.rotate = 0.0
            base.iconCode = look.icon
        }
        overlay.isVisible = look.overlay
        tooltip.text = look.tooltip
        // Exactly one urgency pseudo-class is set and the rest are cleared, so styles never stack.
        for (u in Urgency.entries) pseudoClassStateChanged(u.pseudo, u == look.urgency)
        // Set for MUTED and ERROR only, so a Failed phase that retries on its own (WARNING) does
        // not get it.
        pseudoClassStateChanged(disconnectedPClass, look.urgency == Urgency.MUTED || look.urgency == Urgency.ERROR)
    }

    internal data class Look(
        val icon: FontAwesomeSolid,
        val overlay: Boolean,
        val urgency: Urgency,
        val tooltip: String,
        val spinning: Boolean = false,
    ) {
        companion object {
            /**
             * The when is exhaustive over SessionPhase, so adding a phase requires a new branch
             * here.
             */
            fun of(phase: SessionPhase): Look = when (phase) {
                SessionPhase.Ready -> Look(
                    FontAwesomeSolid.LINK,
                    overlay = false,
                    urgency = Urgency.OK,
                    tooltip = helperString("twsConnection.ready.tooltip")
                )

                SessionPhase.Connected -> Look(
                    FontAwesomeSolid.LINK,
                    overlay = false,
                    urgency = Urgency.WARNING,
                    tooltip = helperString("twsConnection.connected.tooltip")
                )

                is SessionPhase.DataImpaired -> Look(
                    FontAwesomeSolid.LINK,
                    overlay = true,
                    urgency = Urgency.WARNING,
                    tooltip = helperString("twsConnection.dataImpaired.tooltip") + ": ${phase.reason}"
                )

                // The icon given here is not shown: because spinning is true, show sets
                // CIRCLE_NOTCH itself.
                SessionPhase.Connecting -> Look(
                    FontAwesomeSolid.CIRCLE_NOTCH,
                    overlay = false,
                    urgency = Urgency.WARNING,
                    tooltip = helperString("twsConnection.connecting.tooltip"),
                    spinning = true
                )

                is SessionPhase.Waiting -> Look(
                    FontAwesomeSolid.CLOCK,
                    overlay = false,
                    urgency = Urgency.WARNING,
                    tooltip = helperFormat("twsConnection.waiting.tooltip", phase.attempt, clock(phase.nextAttempt))
                )

                is SessionPhase.Failed -> if (phase.retryAutomatically) {
                    // Retrying on its own: no overlay, color stays warning.
                    Look(FontAwesomeSolid.UNLINK, overlay = false, urgency = Urgency.WARNING, tooltip = phase.message)
                } else {
                    // Stopped: exclamation overlay in red. The user-action marker prefixes the tooltip when needed.
                    val marker = if (phase.needsUser) helperString("twsConnection.userAction.prefix") else ""
                    // With message "Login rejected" and remedy "Check credentials", the tooltip is
                    // "Login rejected — Check credentials"; a null remedy leaves just the message,
                    // and the marker is prepended with no separator.
                    Look(
                        FontAwesomeSolid.UNLINK,
                        overlay = true,
                        urgency = Urgency.ERROR,
                        tooltip = marker + listOfNotNull(phase.message, phase.remedy).joinToString(" — ")
                    )
                }

                SessionPhase.Disabled, SessionPhase.Disconnected -> Look(
                    FontAwesomeSolid.UNLINK,
                    overlay = false,
                    urgency = Urgency.MUTED,
                    tooltip = helperString("twsConnection.disconnected.tooltip")
                )
            }

            private fun clock(at: Instant): String {
                // Converts through epoch milliseconds into the system default zone and keeps only
                // hours and minutes, so an attempt at 14:05:59 shows as 14:05.
                val t = LocalTime.ofInstant(java.time.Instant.ofEpochMilli(at.toEpochMilliseconds()), ZoneId.systemDefault())
                return "%02d:%02d".format(t.hour, t.minute)
            }
        }
    }

    enum class Urgency(pseudoName: String) {
        OK("ok"), WARNING("warning"), ERROR("error"), MUTED("muted");

        /**
         * Each constant resolves its pseudo-class once, when the enum is initialized.
         */
        val pseudo: PseudoClass = PseudoClass.getPseudoClass(pseudoName)
    }

    companion object {
        private const val ICON_SIZE = 16
        /**
         * Looked up on the classpath; if the resource is missing, getResource yields null and no
         * sheet is attached.
         */
        private const val STYLESHEET = "/com/weldenor/trading/lot/app/style/component/tws-connection-button.css"
    }
}
