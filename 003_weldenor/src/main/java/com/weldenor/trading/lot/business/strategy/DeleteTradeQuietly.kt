package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.lot.business.cmd.DeleteTradeCmd
import com.weldenor.trading.lot.business.entity.TradeDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Löscht einen Trade nach abgelehnter Platzierung. Ein Fehler beim
 * Löschen wird nur geloggt und nicht weitergereicht.
 */
internal suspend fun SmartEntryEquitiesStrategy.deleteTradeQuietly(trade: TradeDB) {
    // Deletion runs on the IO dispatcher because the command does blocking storage work.
    withContext(Dispatchers.IO) {
        // Errors are swallowed so a failed cleanup cannot mask the rejected placement that caused
        // it.
        try {
            DeleteTradeCmd(trade).execute()
        } catch (e: Exception) {
            logger.error(e) { "Smart Entry Aktien: Trade ${trade.name} nach abgelehnter Platzierung nicht löschbar" }
        }
    }
}
