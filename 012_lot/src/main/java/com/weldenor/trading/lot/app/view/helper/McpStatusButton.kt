package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.mcp.McpService
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.Tooltip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon

/**
 * Toolbar indicator for the local MCP server.
 *
 * Combines two responsibilities:
 *
 *  1. **Status display** — reflects [McpService.state] so the user can see at a glance whether
 *     AI integration is running, stopped, or in error (with the message in the tooltip).
 *     Visibility follows the [LicenseManager.featureMcpState] gate live, so the button hides
 *     or shows when the feature set changes without needing a screen rebuild.
 *
 *  2. **Start / stop control** — clicking the button toggles the server rather than
 *     opening a popup.
 *
 * Styled via the `mcp-status-button` class (see `/com/weldenor/trading/lot/app/style/component/
 * mcp-status-button.css`). The tooltip texts use the `mcpStatus.*` keys.
 */
class McpStatusButton(scope: CoroutineScope) : Button() {

    companion object {
        private const val STYLESHEET = "/com/weldenor/trading/lot/app/style/component/mcp-status-button.css"
    }

    private val icon = FontIcon(FontAwesomeSolid.ROBOT)

    init {
        graphic = icon
        styleClass += "mcp-status-button"
        // A tooltip is created up front so the collector can always set its text without a null
        // check.
        tooltip = Tooltip()
        // Hidden by default; the license flow below shows it once the gate reports the feature.
        isVisible = false

        // Attach the component stylesheet to every Scene that hosts the button.
        sceneProperty().addListener { _, _, newScene ->
            newScene?.stylesheets?.apply {
                // The stylesheet is added only if the resource resolves, and never twice to the
                // same scene, so moving the button between scenes does not stack duplicate
                // entries.
                val css = this@McpStatusButton.javaClass.getResource(STYLESHEET)?.toExternalForm()
                if (css != null && !contains(css)) add(css)
            }
        }

        setOnAction {
            scope.launch {
                // The toggle reads the state at click time, so a click during a pending transition
                // acts on whatever state is current then.
                if (McpService.state.value.running) {
                    McpService.stop()
                } else {
                    McpService.start()
                }
            }
        }

        // Drive both visibility and tooltip from `(serverState, licensed)`.
        scope.launch {
            // Both flows must emit once before anything is collected, so the button stays hidden
            // until the license gate reports a value.
            combine(McpService.state, LicenseManager.featureMcpState(this)) { s, g -> s to g }
                .collect { (state, licensed) ->
                    Platform.runLater {
                        isVisible = licensed
                        val ttl = tooltip
                        ttl.text = when {
                            // An error takes precedence over the running flag in the tooltip,
                            // while the pseudo-class below still follows the running flag only.
                            state.error != null -> helperFormat("mcpStatus.error.tooltip", state.error)
                            state.running       -> helperString("mcpStatus.running.tooltip")
                            else                -> helperString("mcpStatus.stopped.tooltip")
                        }
                        // `:disconnected` marks the stopped state.
                        pseudoClassStateChanged(disconnectedPClass, !state.running)
                    }
                }
        }
    }
}
