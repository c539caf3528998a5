/*
 * Finds a strategy through a caller-supplied query, or creates and saves a new one and emits
 * StrategyCreated. execute runs inside collectEvents and the shared find-or-create lock, so two
 * concurrent callers cannot both miss the lookup and both create. The caller reads the result from
 * strategy after execute returns.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.common.db.DBEx
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.event.StrategyCreated
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import mu.KotlinLogging

class FindOrCreateStrategyCmd(
    val queryFct: ((QStrategyDB) -> Unit)?,
    val createFct: ((StrategyDB) -> Unit)?,
    val name: String,
    val description: String?,
) : EnhancedTransactional {
    companion object {

        private val logger = KotlinLogging.logger {}
        private val profileLocation = ProfileLocation.create()
    }

    /**
     * Set only by execute; reading it earlier throws because it is lateinit.
     */
    lateinit var strategy: StrategyDB

    fun execute(): FindOrCreateStrategyCmd = collectEvents {
        withFindOrCreateLock {
            // Without queryFct no lookup happens, so every call creates a new strategy.
            val qStrategy = queryFct?.let {
                QStrategyDB().setProfileLocation(profileLocation).also {
                    queryFct.invoke(it)
                }
            }
            val strategy = qStrategy?.let {
                // findCanonical is resolved with StrategyDB in scope as a receiver.
                with(StrategyDB) { qStrategy.findCanonical() }
            }
            if (strategy != null) {
                this@FindOrCreateStrategyCmd.strategy = strategy
            } else {
                // createFct runs after name is set and before description, so it sees the name,
                // but any description it sets is overwritten.
                this@FindOrCreateStrategyCmd.strategy = StrategyDB().apply {
                    name = this@FindOrCreateStrategyCmd.name
                    createFct?.invoke(this)
                    description = this@FindOrCreateStrategyCmd.description
                }
                event(StrategyCreated(this@FindOrCreateStrategyCmd.strategy))
                // The generic container and its values are passed only when the container exists.
                DBEx.saveAllNotNull(
                    this@FindOrCreateStrategyCmd.strategy,
                    this@FindOrCreateStrategyCmd.strategy.genericContainer,
                    *(this@FindOrCreateStrategyCmd.strategy.genericContainer?.values?.toTypedArray()  ?: arrayOf())
                )
            }
            this@FindOrCreateStrategyCmd
        }
    }
}
