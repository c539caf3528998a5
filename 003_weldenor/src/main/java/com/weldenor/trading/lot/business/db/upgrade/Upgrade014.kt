/*
 * Adds unique key uk-trade-ident, so no two trade rows can share an ident.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade014 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
       addUniqueKey("trade", "uk-trade-ident", listOf("ident"))
    }
}
