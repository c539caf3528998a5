/*
 * Builds a StrategyDB from the given name and copies description and ident only when those
 * KOptionals are set, so unset values keep StrategyDB's own defaults. It registers a
 * StrategyCreated event on the entity and then saves it. After execute returns the command, the
 * saved entity is still reachable through strategy.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.event.StrategyCreated
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.common.optional.KOptional
import com.weldenor.trading.lot.common.optional.optionalUnset

import io.ebean.DB

import mu.KotlinLogging

class CreateStrategyCmd(
    val name: String,
    val description: KOptional<String> = optionalUnset(),
    val ident: KOptional<String> = optionalUnset(),
) {
    /**
     * This is assigned at the start of each execute. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var strategy: StrategyDB

    fun execute() = retryOnConflict {
        collectEvents {
            strategy = StrategyDB()
            strategy.apply {
                name = this@CreateStrategyCmd.name

                this@CreateStrategyCmd.description.letIfSet { description -> this.description = description }
                this@CreateStrategyCmd.ident.letIfSet { ident -> this.ident = ident }

                event(StrategyCreated(this))
            }

            // Unlike the order commands, this save is not wrapped in an explicit transaction.
            DB.save(strategy)

            logger.info { "Strategy created: $strategy" }

            this@CreateStrategyCmd
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
