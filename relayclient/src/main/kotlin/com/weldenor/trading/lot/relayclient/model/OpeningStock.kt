/*
 * Defines the openingStock strategy for the relay: its wire id, the schema version it supports,
 * its parameters and options, the limits on remote activation, and its validator. Parameters and
 * options share the "strategyId" discriminator value "openingStock", so both decode to these
 * types. OpeningStockBounds checks what a remote controller may activate. validateOpeningStock
 * checks the parameters themselves and, when options are given, whether the account is still
 * offered. Both collect every problem they find and do not stop at the first one.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlin.time.Instant

/** Relay-`strategyId` der Opening-Stock-Strategie. */
val OPENING_STOCK_STRATEGY_ID: StrategyId = StrategyId("openingStock")

/** Unterstützte `openingStock` schemaVersion. */
const val OPENING_STOCK_SCHEMA_VERSION = 1

/** Parameter der Opening-Stock-Strategie: Zielwert je Position (USD) und Anzahl der Top-Werte. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("openingStock")
@JsonClassDiscriminator("strategyId")
data class OpeningStockParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val targetMarketValue: Int,
    val topN: Int,
    override val schemaVersion: Int = OPENING_STOCK_SCHEMA_VERSION,
) : StrategyParams

/** Optionen der Opening-Stock-Strategie: die Konten zum Zeitpunkt [serverNow]. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("openingStock")
@JsonClassDiscriminator("strategyId")
data class OpeningStockOptions(
    val accountIds: List<AccountRef>,
    val serverNow: Instant,
) : StrategyOptions {
    /**
     * The validator reads this alias when it looks for a stale account.
     */
    val accounts: List<AccountRef> get() = accountIds
    /**
     * Meets the StrategyOptions contract, so that the server's timestamp is the time the options
     * were taken.
     */
    override val asOf: Instant get() = serverNow
}

/** Grenzen für Remote-Aktivierungen: Zielwert je Position und Transmit-Freigabe. */
data class OpeningStockBounds(
    val maxTargetMarketValue: Int? = 10_000,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<OpeningStockParams> {
    /**
     * Builds the German strings from the bilingual list, so the two forms of the violations always
     * match.
     */
    override fun violations(params: OpeningStockParams): List<String> = violationsText(params).map { it.de }

    override fun violationsText(params: OpeningStockParams): List<RemoteText> = buildList {
        // A null limit switches this check off. Because the comparison is strict, a value of
        // 10_000 passes the default limit and 12_000 yields one violation.
        if (maxTargetMarketValue != null && params.targetMarketValue > maxTargetMarketValue) add(
            RemoteText(
                "targetMarketValue ${params.targetMarketValue} überschreitet das Limit $maxTargetMarketValue",
                "targetMarketValue ${params.targetMarketValue} exceeds the limit $maxTargetMarketValue",
            ),
        )
        // This is flagged only when the parameters ask to transmit. Since allowTransmitToExchange
        // defaults to false, default bounds refuse every transmitting activation.
        if (params.transmitToExchange && !allowTransmitToExchange) add(
            RemoteText(
                "transmitToExchange ist für Remote-Aktivierungen nicht freigegeben",
                "transmitToExchange is not enabled for remote activations",
            ),
        )
    }
}

/** Validierung: schemaVersion, Zielwert > 0, Top-N ≥ 1 und veraltetes Konto (nur mit [options]). */
fun validateOpeningStock(params: OpeningStockParams, options: OpeningStockOptions?): List<ValidationError> = buildList {
    // A wrong version is added as an error and checking goes on, so a caller can get the schema
    // error along with the field errors.
    if (params.schemaVersion != OPENING_STOCK_SCHEMA_VERSION) {
        val text = RemoteText(
            "Unbekannte schemaVersion ${params.schemaVersion} " +
                "(unterstützt: $OPENING_STOCK_SCHEMA_VERSION) — Controller-App aktualisieren",
            "Unknown schemaVersion ${params.schemaVersion} " +
                "(supported: $OPENING_STOCK_SCHEMA_VERSION) — update the controller app",
        )
        // The code UNSUPPORTED_SCHEMA lets a caller tell a version mismatch apart from a bad field
        // value.
        add(ValidationError("schemaVersion", text.de, ValidationCode.UNSUPPORTED_SCHEMA, text))
    }
    // Zero and negative values are rejected. The upper limit is not checked here but by
    // OpeningStockBounds.
    if (params.targetMarketValue <= 0) {
        val text = RemoteText("Zielwert muss > 0 sein", "Target value must be > 0")
        add(ValidationError("targetMarketValue", text.de, messageText = text))
    }
    // Rejects a topN of 0 or less. Any positive count passes.
    if (params.topN < 1) {
        val text = RemoteText("Anzahl Werte muss ≥ 1 sein", "Number of stocks must be ≥ 1")
        add(ValidationError("topN", text.de, messageText = text))
    }
    // With null options this check is skipped. With an empty account list, every account counts as
    // stale.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        val text = RemoteText(
            "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
            "The selected account is not (or no longer) available — reload the selection",
        )
        // STALE_OPTION marks an account choice that has expired, not an invalid value.
        add(ValidationError("accountId", text.de, ValidationCode.STALE_OPTION, text))
    }
}
