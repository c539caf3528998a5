/*
 * Loads the current positions over a TWS connection and keeps those of the requested account that
 * have a nonzero size and a supported security type. It then resolves contract details for each
 * one concurrently and maps it to a domain Position. Positions whose contract cannot be resolved
 * are dropped with a warning. For options, the average cost is converted to a per-unit price via
 * the contract multiplier.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * IB-spezifischer Positions-Provider.
 *
 * Liest alle aktuellen Positionen über die TwsConnection
 * und mappt sie auf Domain-Position-Objekte.
 */
class PositionsProvider(
    private val connectionProvider: ITwsConnectionProvider,
    private val resolver: ContractDetailsResolver,
) {

    private val log = KotlinLogging.logger {}

    companion object {
        /**
         * Security types accepted by loadRawPositions; a position of any other type is logged and
         * skipped.
         */
        private val SUPPORTED_SEC_TYPES = setOf(
            "FOP",
            "FUT",
            "IND",
            "OPT",
            "STK",
        )
    }

    suspend fun getPositions(accountId: String?): List<Position> {
        val rawPositions = loadRawPositions(accountId)
        // Each mapping runs in its own async inside this scope, so lookups run in parallel;
        // awaitAll keeps input order, and if one throws (missing avgCost or multiplier) the scope
        // cancels the rest and the whole call fails.
        return coroutineScope {
            rawPositions
                .map { pos -> async { mapToDomainPosition(pos) } }
                .awaitAll()
                .filterNotNull()
        }
    }

    /**
     * A null accountId keeps the positions of all accounts.
     */
    private suspend fun loadRawPositions(accountId: String?): List<PositionResponse> =
        connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            con.positions()
                .filter { accountId == null || it.account == accountId }
                .filter { it.position != XBigNum.ZERO }
                .filter { pos ->
                    if (pos.secType !in SUPPORTED_SEC_TYPES) {
                        log.warn {
                            "Skipping unsupported secType=${pos.secType} for account=${pos.account} conId=${pos.conId}"
                        }
                        false
                    } else {
                        true
                    }
                }
        }

    private suspend fun mapToDomainPosition(pos: PositionResponse): Position? {
        val details = resolver.getContractDetailsByConId(pos.conId)
        if (details == null) {
            log.warn { "No IB-Contract found for conId=${pos.conId}, position will be skipped" }
            // The null is removed by filterNotNull in getPositions.
            return null
        }
        val contract = resolver.getContractIdent(details).createDomainObject()
        val num = pos.position
        val avgPrice = calculateAveragePrice(pos, contract, details)

        return Position(
            contract,
            num,
            avgPrice,
        )
    }

    private suspend fun calculateAveragePrice(
        pos: PositionResponse,
        contract: Contract,
        details: ContractDetailsResponse,
    ): XBigNum {
        val avgCost = requireNotNull(pos.avgCost) {
            "avgCost missing for position conId=${pos.conId}"
        }
        // Options divide avgCost by the multiplier, e.g. avgCost 250 with multiplier 100 gives
        // 2.5; every other contract keeps avgCost as is.
        return when (contract) {
            is Option -> avgCost / XBigNum(checkNotNull(details.multiplier) {
                "Kontraktdetails ${pos.conId} ohne multiplier"
            })
            else -> avgCost
        }
    }

}
