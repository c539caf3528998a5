/*
 * Reshapes the schema around currencies and accounts: the account link moves from trades to
 * executions, a conversion-rate table is created, and accounts, executions and generic values gain
 * currency, rate and context columns. The steps fall into three phases: new columns start out null
 * on existing rows, custom updates then backfill those rows, and only after that come the
 * not-null, foreign and unique keys. The constraints depend on the backfills being listed before
 * them, or rows still holding null would make them fail.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate
import kotlin.uuid.Uuid

/**
 * Neue Tabelle für Wechselkurse.
 * Execution um accountId und weitere Informationen erweitern.
 * Entfernt die Execution.abgleich.
 */
class Upgrade018: AbstractDatabaseUpgrade() {

    /**
     * Shared by every rate column in this upgrade so they all get the same numeric definition.
     */
    private val numericType = Datatype(XBigNum::class, 50, 10)

    override fun buildCommands() {

        // The foreign key on the trade's account column has to go before the column itself can be
        // dropped; the account link is added to executions further down.
        dropForeignKey(TABLE_TRADE, CONSTRAINT_FK_TRADE_ACCOUNT_ID)
        dropColumn(TABLE_TRADE, COLUMN_ACCOUNT_ID)

        dropColumn(TABLE_EXECUTION, "abgleich")

        // Holds one rate per currency pair and date, keyed by uuid and carrying a version column;
        // since the rate is part of the unique key at the end, one pair and date may hold several
        // rows as long as their rates differ.
        addTable(TABLE_CONVERSION_RATE) {
            column(COLUMN_UUID, Uuid::class, true)
            column(COLUMN_VERSION, Long::class, true)
            column(COLUMN_CONVERSION_RATE_FROM, String::class, true)
            column(COLUMN_CONVERSION_RATE_TO, String::class, true)
            column(COLUMN_CONVERSION_RATE_DATE, LocalDate::class, true)
            column(COLUMN_CONVERSION_RATE_RATE, numericType, true)
            primaryKey(null, listOf(COLUMN_UUID))
        }

        addColumn(TABLE_ACCOUNT, "account_nbr", String::class)
        addColumn(TABLE_ACCOUNT, COLUMN_ACCOUNT_BASE_CURRENCY, String::class)

        // Existing executions start with a null account id, which the foreign key added at the end
        // accepts, so these rows need no backfill.
        addColumn(TABLE_EXECUTION, COLUMN_ACCOUNT_ID, Uuid::class)
        addColumn(TABLE_EXECUTION, COLUMN_EXECUTION_CURRENCY, String::class)
        addColumn(TABLE_EXECUTION, COLUMN_EXECUTION_COMMISSION_CURRENCY, String::class)
        addColumn(TABLE_EXECUTION, COLUMN_EXECUTION_FX_RATE_PRICE, numericType)
        addColumn(TABLE_EXECUTION, COLUMN_EXECUTION_FX_RATE_COMMISSION, numericType)

        addColumn(TABLE_GenericValue, COLUMN_CONTEXT, Datatype(String::class, 255))
        addColumn(TABLE_GenericValue, COLUMN_KEY, Datatype(String::class, 255))

        addColumn(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_FX_RATE_PRICE, numericType)
        addColumn(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_FX_RATE_COMMISSION, numericType)

        addColumn(TABLE_IB_TWS_EXECUTION, COLUMN_EXECUTION_FX_RATE_PRICE, numericType)
        addColumn(TABLE_IB_TWS_EXECUTION, COLUMN_EXECUTION_FX_RATE_COMMISSION, numericType)
        addColumn(TABLE_IB_TWS_EXECUTION, COLUMN_EXECUTION_COMMISSION_CURRENCY, String::class)

        // Initial Data setzen
        custom { con ->
            con.createQuery("UPDATE \"$TABLE_ACCOUNT\" SET \"$COLUMN_ACCOUNT_BASE_CURRENCY\" = 'USD' WHERE \"$COLUMN_ACCOUNT_BASE_CURRENCY\" IS NULL")
                .executeUpdate()
        }

        // Existing flex executions get a rate of 1 for commission and, in the next step, for
        // price, so the not-null constraints below can be added.
        custom { con ->
            con.createQuery("UPDATE \"$TABLE_IB_FLEX_EXECUTION\" SET \"$COLUMN_EXECUTION_FX_RATE_COMMISSION\" = 1 WHERE \"$COLUMN_EXECUTION_FX_RATE_COMMISSION\" IS NULL")
                .executeUpdate()
        }
        custom { con ->
            con.createQuery("UPDATE \"$TABLE_IB_FLEX_EXECUTION\" SET \"$COLUMN_EXECUTION_FX_RATE_PRICE\" = 1 WHERE \"$COLUMN_EXECUTION_FX_RATE_PRICE\" IS NULL")
                .executeUpdate()
        }
        custom { con ->
            con.createQuery("UPDATE \"$TABLE_IB_TWS_EXECUTION\" SET \"$COLUMN_EXECUTION_FX_RATE_PRICE\" = 1 WHERE \"$COLUMN_EXECUTION_FX_RATE_PRICE\" IS NULL")
                .executeUpdate()
        }
        // Values stored before context and key existed keep their rows with an empty context and key.
        custom { con ->
            con.createQuery("UPDATE \"$TABLE_GenericValue\" SET \"$COLUMN_CONTEXT\" = :empty, \"$COLUMN_KEY\" = :empty WHERE \"$COLUMN_CONTEXT\" IS NULL")
                .addParameter("empty", "")
                .executeUpdate()
        }

        addNotNullConstraint(TABLE_ACCOUNT, COLUMN_ACCOUNT_BASE_CURRENCY)
        addNotNullConstraint(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_FX_RATE_COMMISSION)
        addNotNullConstraint(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_FX_RATE_PRICE)
        // Of the TWS rates only the price rate is backfilled and made mandatory; its commission
        // rate column stays nullable.
        addNotNullConstraint(TABLE_IB_TWS_EXECUTION, COLUMN_EXECUTION_FX_RATE_PRICE)
        // Both columns were added in this upgrade, so every existing row had a null context, and
        // the backfill above gave it an empty key as well; that lets both constraints pass.
        addNotNullConstraint(TABLE_GenericValue, COLUMN_CONTEXT)
        addNotNullConstraint(TABLE_GenericValue, COLUMN_KEY)

        // Price snapshot timestamps become optional from here on.
        removeNotNullConstraint(TABLE_PriceSnapshot, COLUMN_TIMESTAMP)


        addForeignKey(TABLE_EXECUTION, null, TABLE_ACCOUNT, mapOf(COLUMN_ACCOUNT_ID to COLUMN_UUID))
        modifyColumnType(TABLE_IB_FLEX_EXECUTION, COLUMN_EXECUTION_TRADE_DATE, Datatype(LocalDate::class))

        // die Kombination der vier Felder darf nur einmal vorkommen
        addUniqueKey(
            TABLE_CONVERSION_RATE,
            "uk_conversion_rate_from_to_date_rate",
            listOf(
                COLUMN_CONVERSION_RATE_FROM,
                COLUMN_CONVERSION_RATE_TO,
                COLUMN_CONVERSION_RATE_DATE,
                COLUMN_CONVERSION_RATE_RATE
            )
        )



    }

}
