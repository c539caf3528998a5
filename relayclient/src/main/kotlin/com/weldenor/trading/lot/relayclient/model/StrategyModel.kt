package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlin.time.Instant

/** JSON der Lot-Kommandos und -Events: unbekannte Felder werden ignoriert, null-Felder weggelassen. */
val lotJson: Json = Json {
    // Fields from a newer sender are ignored instead of failing decoding.
    ignoreUnknownKeys = true
    // Default values, such as schemaVersion = 1, are still written to the wire.
    encodeDefaults = true
    // Null properties are omitted when encoding. When decoding, an absent field falls back to its
    // default.
    explicitNulls = false
}

/** Wire-Kennung einer Strategie, z. B. `"mms"`; als bloßer String serialisiert. */
@Serializable
@JvmInline
value class StrategyId(val value: String) {
    /**
     * Interpolation shows the bare value, for example "openingStock".
     */
    override fun toString(): String = value
}

/** Parameter einer Aktivierung; der Subtyp steht im Feld `strategyId`. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("strategyId")
sealed interface StrategyParams {
    /**
     * The validators compare this value with the version they support.
     */
    val schemaVersion: Int
}

/** Wählbare Optionen einer Strategie zum Zeitpunkt [asOf]; der Subtyp steht im Feld `strategyId`. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("strategyId")
sealed interface StrategyOptions {
    val asOf: Instant
}

/** Lebenszyklus einer Strategie. */
@Serializable
enum class StrategyPhase { INACTIVE, ACTIVATING, ACTIVE, DEACTIVATING, ERROR }

/** Art eines Validierungsfehlers. */
@Serializable
enum class ValidationCode {
    /** Wert ungültig. */
    INVALID,
    /** Die schemaVersion der Parameter wird nicht unterstützt. */
    UNSUPPORTED_SCHEMA,
    /** Die gewählte Option (z. B. Konto) ist nicht mehr verfügbar. */
    STALE_OPTION,
}

/** Antwort auf `strategy.describe`: Vorgabe-Parameter, Vorlagen und aktuelle Optionen. */
@Serializable
data class StrategyDescription<P : StrategyParams, O : StrategyOptions>(
    val defaults: P? = null,
    val presets: List<P> = emptyList(),
    val options: O,
)

/** Eine Zeile von `strategy.list`. */
@Serializable
data class StrategySummary(
    val id: StrategyId,
    val displayName: String,
    val phase: StrategyPhase,
    val params: StrategyParams? = null,
    val favorite: Boolean? = null,
)

/** Antwort auf `strategy.list`. */
@Serializable
data class StrategyListResult(val strategies: List<StrategySummary>)

/** Antwort auf `strategy.status`. */
@Serializable
data class StrategyStatusResult(val status: RemoteStrategyStatus)

/** Argumente der Kommandos, die nur eine Strategie benennen. */
@Serializable
data class StrategyIdArgs(val strategyId: StrategyId)

/** Body des Events `strategy.update`. */
@Serializable
data class StrategyUpdate(
    val strategyId: StrategyId,
    val status: RemoteStrategyStatus,
    val favorite: Boolean? = null,
)

/** Grenzen, die der Desktop an Remote-Aktivierungen mit Parametern [P] anlegt. */
interface ParamsBounds<P : StrategyParams> {
    /** Deutsche Texte der Verstöße; leer = innerhalb der Grenzen. */
    fun violations(params: P): List<String>

    /** Dieselben Verstöße zweisprachig. */
    fun violationsText(params: P): List<RemoteText> = violations(params).map { RemoteText(it, it) }
}
