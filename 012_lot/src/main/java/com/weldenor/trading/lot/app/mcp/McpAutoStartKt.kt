package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.mcp.McpService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Startet/stoppt den MCP-Server entsprechend der Lizenz-Freischaltung. Beobachtet
 * [LicenseManager.featureMcpState] und schaltet ohne Benutzeraktion um, wenn sich
 * die Freischaltung ändert.
 */
fun McpService.autoStart(): Job =
    launch {
        // Every emitted value starts or stops the server. The returned Job keeps collecting until
        // it is cancelled.
        LicenseManager.featureMcpState(this).collect { enabled ->
            if (enabled) {
                start()
            } else {
                stop()
            }
        }
    }
