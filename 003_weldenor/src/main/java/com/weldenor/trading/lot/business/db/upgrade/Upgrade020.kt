/*
 * Adds a settlement amount column to the generic execution table and both broker execution tables,
 * all with one numeric type, plus a settlement group on flex executions only.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.bignum.XBigNum

/**
 * Settlement-Spalten für die Executions.
 */
class Upgrade020 : AbstractDatabaseUpgrade() {

    /**
     * Same numeric definition as the rate columns added in Upgrade018.
     */
    private val numericType = Datatype(XBigNum::class, 50, 10)

    override fun buildCommands() {

        addColumn(TABLE_EXECUTION, COLUMN_EXECUTION_SETTLEMENT, numericType)
        addColumn(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_SETTLEMENT, numericType)
        addColumn(TABLE_IB_TWS_EXECUTION, COLUMN_EXECUTION_SETTLEMENT, numericType)

        addColumn(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_SETTLEMENT_GROUP, Datatype(String::class, 36))
    }

}
