/*
 * Deletes the configured cache directory, then rewrites futures symbols in five text columns from
 * the old notation to the new one. For each table it fetches candidate rows and passes each value
 * through rewriteFutureNotation. It writes back, by "uuid", only the values that changed and
 * counts them for a log line.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists

/**
 * Stellt die Futures-Symbolnotation von der alten Familien-Schreibweise
 * (`/ROOT[@WAEHRUNG]/TRADING_CLASS/EXCHANGE`) auf `/TRADING_CLASS[@WAEHRUNG]/EXCHANGE` um
 * und verwirft das Cache-Verzeichnis.
 */
class Upgrade033 : AbstractDatabaseUpgrade() {

    @OptIn(ExperimentalPathApi::class)
    override fun buildCommands() {
        custom { con ->
            // Cache-Verzeichnis verwerfen
            PreConfiguration.state.value.cacheDir.takeIf { it.exists() }?.deleteRecursively()

            for ((table, column) in COLUMNS) {
                // LIKE '%/%/%/%' keeps only values with at least three slashes. The old
                // '/NQ/MNQ/CME' qualifies, but the new '/MNQ/CME' does not, so rewritten rows are
                // not fetched again.
                val rows = con.createQuery("""SELECT "uuid", "$column" FROM "$table" WHERE "$column" LIKE '%/%/%/%'""")
                    .executeAndFetchTable()
                var changed = 0
                rows.rows().forEach { row ->
                    val oldValue = row.getString(column) ?: return@forEach
                    val newValue = rewriteFutureNotation(oldValue)
                    // NULL values and values the regex leaves unchanged cause no update.
                    if (newValue != oldValue) {
                        con.createQuery("""UPDATE "$table" SET "$column" = :value WHERE "uuid" = :uuid""")
                            .addParameter("uuid", row.getObject("uuid"))
                            .addParameter("value", newValue)
                            .executeUpdate()
                        changed++
                    }
                }
                if (changed > 0) logger.info { "$table.$column: $changed Zeilen auf neue Futures-Notation umgeschrieben" }
            }
        }
    }

    companion object {
        /**
         * The "order" content is free text, and every occurrence of the old notation inside it is
         * rewritten.
         */
        private val COLUMNS = listOf(
            "execution" to "symbol",
            "ib_flex_execution" to "symbol",
            "ib_tws_execution" to "symbol",
            "price_snapshot" to "symbol",
            "order" to "content",
        )
    }
}
