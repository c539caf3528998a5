/*
 * Applies a partial edit to a strategy. Each set KOptional overwrites its property and adds that
 * property's name to a list. The list becomes the StrategyUpdatedEvent's property names, and then
 * the strategy is saved. Unset fields leave their properties untouched.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.common.optional.KOptional
import com.weldenor.trading.lot.common.optional.optionalUnset

import io.ebean.DB

import mu.KotlinLogging

class EditStrategyCmd(
	val strategy: StrategyDB,
	val name: KOptional<String> = optionalUnset(),
	val description: KOptional<String?> = optionalUnset(),
	val ident: KOptional<String?> = optionalUnset(),
	val archived: KOptional<Boolean> = optionalUnset()
) {

	fun execute(): EditStrategyCmd = retryOnConflict(strategy) {
		collectEvents {
			val properties = mutableListOf<String>()

			name.letIfSet {
				strategy.name = it
				properties.add("name")
			}

			description.letIfSet {
				strategy.description = it
				properties.add("description")
			}

			ident.letIfSet {
				strategy.ident = it
				properties.add("ident")
			}

			archived.letIfSet {
				strategy.archived = it
				properties.add("archived")
			}

			// For example, if only name and archived are set, the event lists "name" and
			// "archived". If nothing is set, an event with no names is still emitted and the
			// strategy is still saved.
			event(StrategyUpdatedEvent(strategy, *properties.toTypedArray()))

			DB.save(strategy)

			logger.info { "Strategy updated: $strategy" }

			this@EditStrategyCmd
		}
	}

	companion object {
		private val logger = KotlinLogging.logger {}
	}

}
