/*
 * Saves the last-used defaults of one strategy as JSON in a string property of that strategy's
 * generic container. load looks the strategy up by ident and decodes the JSON with the given
 * serializer. store finds or creates the strategy, encodes the value, and saves the strategy
 * together with its container and the container's values. Both methods catch exceptions and only
 * log a warning, so callers get null or nothing happens.
 */
package com.weldenor.trading.lot.app.utils

import com.weldenor.common.db.DBEx
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.withFindOrCreateLock
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import com.weldenor.trading.lot.relayclient.model.lotJson
import kotlinx.serialization.KSerializer
import mu.KLogger
import mu.KotlinLogging

/**
 * Persistiert zuletzt verwendete Strategie-Defaults pro Strategie.
 * JSON wird im generischen Container der StrategyDB abgelegt.
 */
abstract class StrategyDefaultsStore<T>(
    strategyKey: String,
    logTag: String,
    private val serializer: KSerializer<T>,
) {
    /**
     * strategyKey is the lookup ident, and logTag becomes the name of any strategy that store
     * creates.
     */
    private val strategyIdent = strategyKey
    private val strategyName = logTag

    companion object {
        private const val GENERIC_CONTEXT_STRATEGY_DEFAULTS = "STRATEGY_DEFAULTS"
        private const val STRATEGY_DEFAULTS_JSON = "PARAMS_JSON"

        /**
         * Shared by all subclasses: every store writes to the same context and key, so a strategy
         * holds one defaults JSON whatever T is.
         */
        private val defaultsJsonDelegate =
            GenericStringProperty<StrategyDB>(
                { this.genericContainer },
                { GenericContainerDB(this) },
                GENERIC_CONTEXT_STRATEGY_DEFAULTS,
                STRATEGY_DEFAULTS_JSON,
            )
        private var StrategyDB.defaultsJson by defaultsJsonDelegate
    }

    private val logger: KLogger = KotlinLogging.logger { }

    /** Letzte gespeicherten Defaults, oder `null` (keine Strategie, kein gespeichertes JSON, Ladefehler). */
    fun load(): T? =
        try {
            // Returns null without decoding when no strategy has this ident or it has no JSON; a
            // decoding error goes to the catch and also yields null.
            StrategyDB.findByIdent(strategyIdent)?.defaultsJson?.let { lotJson.decodeFromString(serializer, it) }
        } catch (e: Exception) {
            logger.warn(e) { "Defaults der Strategie '$strategyIdent' nicht lesbar — ignoriert" }
            null
        }

    /** Speichert [value] als zuletzt verwendete Defaults dieser Strategie. */
    fun store(value: T) {
        try {
            // The lookup and any creation of the strategy run inside withFindOrCreateLock.
            withFindOrCreateLock {
                // Matches on ident; when there is no match, it creates a strategy with this ident,
                // logTag as its name and a timestamped description.
                val strategy =
                    FindOrCreateStrategyCmd(
                        { it.ident.eq(strategyIdent) },
                        { it.ident = strategyIdent },
                        strategyName,
                        "autocreated ${now()}",
                    ).execute()
                        .strategy
                strategy.defaultsJson = lotJson.encodeToString(serializer, value)
                // The container and its values are saved with the strategy because the new JSON is
                // stored there; when the container is null, an empty array is spread.
                DBEx.saveAllNotNull(strategy, strategy.genericContainer, *(strategy.genericContainer?.values?.toTypedArray() ?: arrayOf()))
            }
        } catch (e: Exception) {
            logger.warn(e) { "Defaults der Strategie '$strategyIdent' nicht speicherbar" }
        }
    }
}
