/*
 * Resolves OptionStrat symbols to Underlying values through a string-to-string JSON map read from
 * a classpath resource. The map loads on first access, so a missing resource makes that first call
 * fail via error.
 */
package com.weldenor.trading.optionstrat

import com.weldenor.trading.common.contract.Underlying
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object OptionStratUnderlyings {

    private val json = Json { ignoreUnknownKeys = true }

    private val mapping: Map<String, String> by lazy {
        // A relative resource name resolves within this class's package.
        val resourceUrl = OptionStratUnderlyings::class.java
            .getResource("underlying_mapping.json")
            ?: error("underlying_mapping.json not found – run the generator first")

        resourceUrl.readText(Charsets.UTF_8)
            .let { json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) }
    }

    /**
     * Unknown symbols yield null; resolveOrThrow turns that into an exception.
     */
    fun resolve(osSymbol: String): Underlying? = mapping[osSymbol]?.let(Underlying::fromSymbol)

    fun resolveOrThrow(osSymbol: String): Underlying =
        resolve(osSymbol) ?: throw IllegalArgumentException("Unknown OptionStrat symbol: $osSymbol")

    fun contains(osSymbol: String): Boolean = osSymbol in mapping

    fun getSymbols(): Set<String> = mapping.keys

    /**
     * Converts every mapped value on each call, keeping duplicate values.
     */
    fun getAll(): List<Underlying> = mapping.values.map(Underlying::fromSymbol)
}
