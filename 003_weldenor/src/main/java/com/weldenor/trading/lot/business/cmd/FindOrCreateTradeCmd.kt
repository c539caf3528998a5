/*
 * Finds a trade through a caller-supplied query, or creates one under the given strategy. On
 * creation it links the trade into the strategy's trade list, emits creation and strategy-update
 * events, and saves it. It uses the same shared lock as FindOrCreateStrategyCmd, so lookups and
 * creations of both kinds are serialized, and the result is read from trade after execute.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.common.db.DBEx
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeCreatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import mu.KotlinLogging

class FindOrCreateTradeCmd(
    val queryFct: ((QTradeDB) -> Unit)?,
    val createFct: ((TradeDB) -> Unit)?,
    val strategy: StrategyDB,
    val name: String,
    val autoClean: Boolean,
    val description: String?,
) : EnhancedTransactional {
    companion object {

        private val logger = KotlinLogging.logger {}
        private val profileLocation = ProfileLocation.create()
    }

    lateinit var trade: TradeDB

    fun execute(): FindOrCreateTradeCmd = collectEvents {
        withFindOrCreateLock {
            val qTrade = queryFct?.let {
                QTradeDB().setProfileLocation(profileLocation).also {
                    queryFct.invoke(it)
                }
            }
            // Without queryFct every call creates a new trade.
            val trade = qTrade?.findOne()

            if (trade != null) {
                this@FindOrCreateTradeCmd.trade = trade
            } else {
                // createFct runs after name and autoClean are set but before description and
                // strategy, so its values for those two are overwritten.
                this@FindOrCreateTradeCmd.trade = TradeDB().apply {
                    name = this@FindOrCreateTradeCmd.name
                    setAutoClean(this@FindOrCreateTradeCmd.autoClean)

                    createFct?.invoke(this)
                    setDescription(this@FindOrCreateTradeCmd.description)

                    setStrategy(this@FindOrCreateTradeCmd.strategy)
                }
                // Both sides of the relation are set, so the in-memory strategy lists the new
                // trade without a reload.
                this@FindOrCreateTradeCmd.strategy.trades.add(this@FindOrCreateTradeCmd.trade)
                event(TradeCreatedEvent(this@FindOrCreateTradeCmd.trade))
                // The property reference's name yields "trades", which tells listeners which
                // strategy field changed.
                event(StrategyUpdatedEvent(this@FindOrCreateTradeCmd.strategy, strategy::trades.name))
                // Only the trade, its container and the container's values are saved here; the
                // strategy object itself is not passed.
                DBEx.saveAllNotNull(
                    this@FindOrCreateTradeCmd.trade,
                    this@FindOrCreateTradeCmd.trade.getGenericContainer(),
                    *(this@FindOrCreateTradeCmd.trade.getGenericContainer()?.values?.toTypedArray()  ?: arrayOf())
                )
            }
            this@FindOrCreateTradeCmd
        }
    }
}
