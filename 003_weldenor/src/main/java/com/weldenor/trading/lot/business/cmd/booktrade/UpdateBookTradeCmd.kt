/*
 * Updates a book trade's two paired execution records together. It checks that the execution has a
 * counterpart and that both are book trades, then validates the inputs. It applies one side to
 * each record, saves both in one transaction, reports the changes as events and rebuilds the lots
 * of every trade touched. retryOnConflict wraps the whole run, and collectEvents gathers the
 * events raised inside it.
 */
package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.event.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import kotlin.time.Instant
import mu.KotlinLogging

/**
 * Ändert einen bestehenden Buchtrade — also die beiden im Paar zusammengehörenden Execution-Records.
 *
 * [side1] wird auf [execution] angewendet, [side2] auf deren Gegenseite.
 *
 * Die Änderung läuft in einer eigenen Transaktion; bei einem Versionskonflikt wird erneut versucht.
 */
class UpdateBookTradeCmd(
    val execution: ExecutionDB,
    val side1: BookTradeSide,
    val side2: BookTradeSide,
    val timestamp: Instant,
    val account: AccountDB,
) {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    /**
     * The counterpart passed to retryOnConflict is looked up again inside the block. If it is null
     * there, the block throws IllegalArgumentException.
     */
    fun execute(): UpdateBookTradeCmd = retryOnConflict(execution, execution.getCounterpart()) {
        collectEvents {
            val counterpart = execution.getCounterpart()
                ?: throw IllegalArgumentException("Execution ${execution.getUuid()} ist kein Buchtrade (keine Gegenseite)")

            require(execution.isBookTrade() && counterpart.isBookTrade()) {
                "Execution ${execution.getUuid()} ist kein Buchtrade (Broker-Zuordnung vorhanden)"
            }

            // Validation runs before the transaction opens, so invalid input changes no records.
            requireValid(side1, side2, timestamp, account, listOf(execution, counterpart))

            DB.beginTransaction().use { tx ->
                val tradesBefore = listOfNotNull(execution.getTrade(), counterpart.getTrade())

                execution.applySide(side1, timestamp, account)
                counterpart.applySide(side2, timestamp, account)

                DB.saveAll(execution, counterpart)

                // Both executions report the same fixed list of field names, whether or not each
                // value actually changed.
                val changed = arrayOf("trade", "symbol", "size", "price", "multiplier", "timestamp", "account")
                event(ExecutionUpdatedEvent(execution, changed))
                event(ExecutionUpdatedEvent(counterpart, changed))

                // Alle berührten Trades (vorher und nachher) neu aufbauen
                val trades = (tradesBefore + tradesOf(side1, side2)).distinctBy { it.getUuid() }
                // The trades include those linked before the update, so a trade that loses an
                // execution is rebuilt too. Deduplicating by UUID gives a trade shared by both
                // sides only one event.
                trades.forEach { event(TradeUpdatedEvent(it, arrayOf("executions"))) }
                PnlLots.rewrite(trades)

                // If an exception skips this commit, closing the transaction through use rolls it
                // back.
                tx.commit()
            }

            logger.info { "Buchtrade geändert: ${execution.getUuid()} ⇄ ${counterpart.getUuid()}" }
            // Returns the command itself as the result of execute().
            this@UpdateBookTradeCmd
        }
    }
}
