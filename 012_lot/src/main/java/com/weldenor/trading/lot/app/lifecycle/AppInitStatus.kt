/*
 * Lists the startup phases shown during initialization; render turns each into translated text,
 * with Database carrying a connection step and PnlLots a progress count.
 */
package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.common.db.DbConnectStep

sealed interface AppInitStatus {
    data object InitDiagnostics : AppInitStatus
    data object InitOsConfig : AppInitStatus
    data object InitLicenseManager : AppInitStatus
    data object CreatingDatabaseBackup : AppInitStatus
    data object InitDatabase : AppInitStatus
    data class Database(val step: DbConnectStep) : AppInitStatus
    /**
     * Passed to the appinit.pnlLots message as format arguments, done first, then total.
     */
    data class PnlLots(val done: Int, val total: Int) : AppInitStatus
    data object InitTwsConnection : AppInitStatus
}
