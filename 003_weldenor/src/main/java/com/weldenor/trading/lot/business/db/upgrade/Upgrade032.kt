package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade032 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        // Example: an average execution price of 50 allows divided prices from 25 to 100, so a
        // snapshot of 5000 becomes 50 while 500 stays. With no executions of the symbol, AVG is
        // NULL and the row is left alone.
        custom { con ->
            // Preis-Snapshots, die um Faktor ~100 zu hoch liegen, durch 100 teilen - nur wenn
            // der geteilte Preis zwischen dem 0,5- und 2-fachen des durchschnittlichen
            // Ausfuehrungspreises desselben Symbols liegt.
            con.createQuery(
                """
                UPDATE "price_snapshot" ps SET "price" = ps."price" / 100
                WHERE ps."price" IS NOT NULL
                AND ps."price" / 100 BETWEEN
                    0.5 * (SELECT AVG(e."price") FROM "execution" e WHERE e."symbol" = ps."symbol" AND e."price" > 0)
                    AND
                    2.0 * (SELECT AVG(e."price") FROM "execution" e WHERE e."symbol" = ps."symbol" AND e."price" > 0)
                """.trimIndent()
            ).executeUpdate()
        }
    }
}
