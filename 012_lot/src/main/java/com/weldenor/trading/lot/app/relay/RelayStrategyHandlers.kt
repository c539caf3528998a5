/*
 * Exposes the locally bound strategies to the relay, limited to those whose licensed flow is
 * currently true. list filters by license and logs the license picture whenever the licensed set
 * changes. The read operations resolve a binding through findBinding and throw when the strategy
 * is unlicensed. activate and deactivate instead return a Rejected result with a German and
 * English reason.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.relayclient.desktop.LotStrategyHandlers
import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategySummary
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging

/**
 * Die über den Relay steuerbaren Strategien. Zugriff besteht nur auf lizenzierte Strategien.
 */
object RelayStrategyHandlers : LotStrategyHandlers {
	private val logger = KotlinLogging.logger { }

	/**
	 * Fixed set of eight bindings. Lookups take the first binding whose entry id matches.
	 */
	val bindings: List<RemoteStrategyBinding> = listOf(
		MmsRemoteBinding,
		OpeningPutRemoteBinding,
		OpeningPutIWMRemoteBinding,
		FourDteRemoteBinding,
		FourtyFiveDteRemoteBinding,
		EgsRemoteBinding,
		OpeningStockRemoteBinding,
		SpxIronCondorRemoteBinding,
	)

	/**
	 * Rejection with the same wording in both languages, differing only in language; used by
	 * activate and deactivate.
	 */
	private fun notLicensed(displayName: String) = TransitionResult.Rejected(
		reason = "Strategie '$displayName' ist nicht lizenziert.",
		reasonText = RemoteText(
			de = "Strategie '$displayName' ist nicht lizenziert.",
			en = "Strategy '$displayName' is not licensed.",
		),
	)

	/** Das Binding zur Strategie [id]; wirft, wenn sie nicht lizenziert ist. */
	private fun findBinding(id: StrategyId): RemoteStrategyBinding {
		// first throws NoSuchElementException for an id with no binding, and check throws
		// IllegalStateException when the strategy is unlicensed.
		val binding = bindings.first { it.entry.id == id }
		check(binding.licensed.value) { "Strategie '${binding.entry.displayName}' ist nicht lizenziert." }
		return binding
	}

	override suspend fun list(): List<StrategySummary> {
		// Sichtbar sind nur lizenzierte Strategien; eine Änderung der Menge wird einmal geloggt.
		val enabledBefore = bindings.filter { it.licensed.value }.map { it.entry.id.value }.toSet()
		// Example: if the licensed set goes from {A} to {A, B}, one log line is written. Later
		// calls with {A, B} write nothing until the set changes again.
		if (enabledBefore != lastLoggedLicenseSet) {
			lastLoggedLicenseSet = enabledBefore
			logger.info {
				val allBindings = bindings.joinToString { "${it.entry.id.value}=${it.licensed.value}" }
				val validProductNbrs = LicenseManager.validLicenses.value.map { it.productNbr }.sorted()
				"strategy.list Lizenz-Gate: $allBindings | gültige Produkte: $validProductNbrs"
			}
		}
		// License flags are read again here, so a change between the logging step and this filter
		// is reflected in the returned list.
		return bindings.filter { it.licensed.value }.map { binding ->
			val current = binding.status.value
			StrategySummary(
				id = binding.entry.id,
				displayName = binding.entry.displayName,
				phase = current.phase,
				params = current.activeParams,
				favorite = null,
			)
		}
	}

	/**
	 * Null until the first list call, so the first call always logs.
	 */
	private var lastLoggedLicenseSet: Set<String>? = null

	override suspend fun describe(id: StrategyId): StrategyDescription<*, *> {
		val b = findBinding(id)
		return b.describe()
	}

	override suspend fun status(id: StrategyId): RemoteStrategyStatus = findBinding(id).status.value

	override suspend fun activate(id: StrategyId, params: StrategyParams): TransitionResult {
		// Unlike findBinding, an unlicensed strategy yields a Rejected result here instead of an
		// exception; an unknown id still throws.
		val binding = bindings.first { it.entry.id == id }
		if (!binding.licensed.value) return notLicensed(binding.entry.displayName)
		return binding.activate(params)
	}

	override suspend fun deactivate(id: StrategyId): TransitionResult {
		val binding = bindings.first { it.entry.id == id }
		if (!binding.licensed.value) return notLicensed(binding.entry.displayName)
		return binding.deactivate()
	}

	override suspend fun currentOptions(id: StrategyId): StrategyOptions = findBinding(id).currentOptions()
	override suspend fun preview(id: StrategyId, params: StrategyParams): JsonObject? = findBinding(id).preview(params)
	/**
	 * Always reports ready, independent of binding or license state.
	 */
	override fun isReady(): Boolean = true
}
