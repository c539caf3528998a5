package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpOptionExpiration
import com.weldenor.trading.lot.mcp.data.McpPosition
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.LocalDate
import mu.KLogger
import mu.KotlinLogging

object AppMcpDataSource : McpDataSource {

    private const val TRANSMIT_TO_EXCHANGE = false

    private val PRICE_TIMEOUT: Duration = 5.seconds

    internal val GREEKS_TIMEOUT: Duration = 10.seconds

    private const val AUDIT_LOG_THRESHOLD = 100

    private val AUDIT_LOG_DURATION: Duration = 2.seconds

    internal val logger: KLogger = KotlinLogging.logger {}

    override suspend fun positions(accountNumber: String?): List<McpPosition> {
        requireBroker()
        // Konto-Positionen liefert nur der TwsContractManager.
        val twsManager = ContractManager.impl as? TwsContractManager
            ?: throw McpToolException(
                "Die TWS-Anbindung ist gerade nicht verfügbar. Bitte später erneut versuchen."
            )
        return twsManager.getPositions(accountNumber).map { position -> position.toMcp() }
    }

    override suspend fun optionExpirations(symbol: String): List<McpOptionExpiration> {
        requireBroker()
        val underlying = requireUnderlying(symbol)
        return try {
            // Yields one entry per pair of expiration and trading class, so the same date can
            // appear more than once.
            underlying.getOptionTradingClasses()
                .flatMap { tradingClass ->
                    tradingClass.getExpirations().map { expiration ->
                        McpOptionExpiration(
                            expiration = expiration.expiration.toString(),
                            tradingClass = tradingClass.tradingClass,
                        )
                    }
                }
                .sortedWith(compareBy({ it.expiration }, { it.tradingClass }))
        } catch (exception: McpToolException) {
            // Rethrown unchanged so its message reaches the caller instead of being wrapped by the
            // generic handler below.
            throw exception
        } catch (exception: Exception) {
            throw McpToolException(
                "Für '$symbol' konnten keine Optionsverfälle abgefragt werden (${exception.message})."
            )
        }
    }

    override suspend fun optionStrikes(
        symbol: String,
        expiration: String,
        tradingClass: String,
    ): List<String> {
        requireBroker()
        val underlying = requireUnderlying(symbol)
        // Any parse failure becomes a tool error that asks for an ISO date rather than surfacing
        // the parser exception.
        val expiry = runCatching { LocalDate.parse(expiration) }.getOrElse {
            throw McpToolException(
                "'$expiration' ist kein gültiges Datum. Erwartet wird ein ISO-Datum wie 2026-12-18."
            )
        }
        // With no catalog there is no market data connection, so strikes cannot be looked up at
        // all.
        val catalog = ConnectionManager.catalog
            ?: throw McpToolException(
                "Kein gesunder Market — Optionsketten sind erst mit Marktdaten-Verbindung abrufbar."
            )
        return try {
            catalog.searchOptions(
                underlying = underlying,
                expiration = expiry,
                tradingClass = tradingClass,
            )
                .map { it.strike.toMinScale() }
                .distinct()
                .sorted()
                .map { it.toString() }
        } catch (exception: McpToolException) {
            // Rethrown unchanged so its message is not wrapped into the generic strike error.
            throw exception
        } catch (exception: Exception) {
            // The message points to tws_underlying_expirations, which lists the valid pairs of
            // expiration and trading class.
            throw McpToolException(
                "Für '$symbol' konnten zum Verfall $expiration in der Klasse '$tradingClass' " +
                    "keine Strikes abgefragt werden (${exception.message}). Gültige Kombinationen " +
                    "aus Verfall und Handelsklasse liefert tws_underlying_expirations."
            )
        }
    }
}
