/*
 * Builds a top-bar button whose visibility, tooltip and `:disconnected` state follow the relay
 * state combined with the remote-control license flow. A coroutine in the caller's scope collects
 * both flows and hands every UI change to the JavaFX thread through Platform.runLater. The
 * component stylesheet is attached when the button joins a scene, and a click fires a
 * menu-selection event carrying a new settings pane.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.app.event.SelectMenuItemEvent
import com.weldenor.trading.lot.app.relay.RelayManager
import com.weldenor.trading.lot.app.view.MenuItemEnum
import com.weldenor.trading.lot.app.view.settings.SettingsContainerPane
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.common.event.EventManager
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.Tooltip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon

/**
 * Top-bar button shown while at least one remote device is paired and the remote-control
 * feature is licensed. It is marked `:disconnected` when the relay is off or no paired
 * device is online, and navigates to the settings pairing tab on click.
 *
 * Bound to [RelayManager.state].
 */
class RemoteConnectionButton(scope: CoroutineScope) : Button() {
    private val icon = FontIcon(FontAwesomeSolid.MOBILE_ALT)

    init {
        graphic = icon
        styleClass.add("remote-connection-button")
        tooltip = Tooltip()
        // Stays hidden until the first combined emission reports a paired device and a licensed
        // feature.
        isVisible = false

        // Attach the component stylesheet to whichever scene the button joins.
        sceneProperty().addListener { _, _, newScene ->
            val css = javaClass.getResource(STYLESHEET)?.toExternalForm() ?: return@addListener
            // A null scene means the button left its scene; the membership check keeps the sheet
            // from being added twice.
            val sheets = newScene?.stylesheets ?: return@addListener
            if (css !in sheets) sheets.add(css)
        }

        setOnAction {
            val settings = SettingsContainerPane().apply {
                selectPairingTab()
            }
            EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.SETTINGS, settings))
        }

        scope.launch {
            // The license flow is tied to this coroutine, and combine emits only once both flows
            // have produced a value.
            RelayManager.state.combine(LicenseManager.featureRemoteControlState(this)) { st, licensed ->
                st to licensed
            }.collect { (st, licensed) ->
                val controllers = st.controllers
                val onlineCount = controllers.count { it.online }
                val visible = controllers.isNotEmpty() && licensed
                // Connected needs a running relay and at least one online device, so two paired
                // devices that are both offline still show `:disconnected`.
                val connected = st.running && onlineCount > 0
                Platform.runLater {
                    isVisible = visible
                    // Branch order matters: a stopped relay is reported before any device count is
                    // looked at.
                    tooltip.text = when {
                        !st.running -> helperString("remoteConnection.relayDisconnected.tooltip")
                        onlineCount == 0 -> helperString("remoteConnection.noDevice.tooltip")
                        onlineCount == 1 -> helperString("remoteConnection.oneDevice.tooltip")
                        else -> helperFormat("remoteConnection.manyDevices.tooltip", onlineCount)
                    }
                    pseudoClassStateChanged(disconnectedPClass, !connected)
                }
            }
        }
    }

    companion object {
        private const val STYLESHEET = "/com/weldenor/trading/lot/app/style/component/remote-connection-button.css"
    }
}
