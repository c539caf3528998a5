/*
 * Imports a parsed Flex query response statement by statement. Each statement's account
 * information and conversion rates come first. Its securities list then becomes a conid-to-symbol
 * map that every later step uses to resolve contracts. Exchange trades, option
 * exercise/assignment/expiration events paired with their partner rows, and open-position price
 * snapshots follow in that order. One automatching request is fired after all statements are done.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.event.RequestAutomatchingEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.ib.flex.FlexSymbolProducer
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexQueryResponse

class FlexActivityImport(val flexQueryResponse: FlexQueryResponse) {
    /**
     * Throws before importing anything unless ContractManager.impl is a TwsContractManager. The
     * returned list holds only exchange-trade results, not book trades or snapshots.
     */
    suspend fun execute(): List<IbFlexExecutionDB> {
        val twsContractManager = ContractManager.impl as? TwsContractManager
            ?: throw IllegalStateException("Missing TWS connnection")

        // Only non-null results of FlexExchangeTradeImport are added here.
        val imported = mutableListOf<IbFlexExecutionDB>()
        flexQueryResponse.flexStatements.flexStatements.forEach { res ->
            res.accountInformation?.also {
                FlexAccountInformationImport(it).execute()
            }
            for (conversion in res.conversionRates.conversionRate) FlexConversionRateImport(conversion).execute()
            // Maps conid to contract symbol; if two securities share a conid, associate keeps the
            // last. Without securitiesInfo the map is empty, so no trade, option event or position
            // of the statement can resolve.
            val secs = res.securitiesInfo?.securitiesInfo
                ?.map { sec ->
                    sec to FlexSymbolProducer.buildContractIdentForIBFlex(
                        sec.currency,
                        sec.assetCategory,
                        sec.subCategory,
                        sec.symbol,
                        sec.description,
                        sec.conid,
                        sec.securityID,
                        sec.securityIDType,
                        sec.cusip,
                        sec.isin,
                        sec.figi,
                        sec.listingExchange,
                        sec.underlyingConid,
                        sec.underlyingSymbol,
                        sec.underlyingSecurityID,
                        sec.underlyingListingExchange,
                        sec.issuer,
                        sec.issuerCountryCode,
                        sec.multiplier,
                        sec.strike,
                        sec.expiry,
                        sec.putCall,
                        twsContractManager
                    )
                }
                ?.associate { (sec, contractIdent) -> sec.conid to contractIdent.symbol }.orEmpty()
            // A statement without an account currency skips its trades, option events and
            // positions, but its account information and conversion rates are already imported.
            val accountCurrency = res.accountInformation?.currency ?: return@forEach
            // Only ExchTrade rows whose conid is in secs pass, so the later secs lookup with !!
            // cannot fail.
            res.trades?.trades?.filter { trade ->
                trade.transactionType == "ExchTrade"
            }?.filter { trade ->
                secs[trade.conid] != null
            }?.forEach { trade ->
                FlexExchangeTradeImport(trade, secs[trade.conid]!!, accountCurrency).execute()?.also { imported.add(it) }
            }
            // pair each assignment/exercise with the underlying trade or cash settlement it produced
            val optionEAEs = res.optionEAEs?.optionEAEs?.groupBy { it.date }?.mapValues { oaes ->
                val assignments = oaes.value.filter { it.transactionType in arrayOf("Assignment", "Exercise") }.toSet()
                // Trades and cash rows are mutable sets because each matched partner is removed so
                // it cannot serve two assignments on the same date.
                val trades = oaes.value.filter { it.transactionType in arrayOf("Buy", "Sell") }.toMutableSet()
                val cashs = oaes.value.filter { it.transactionType in arrayOf("Cash Settlement") }.toMutableSet()
                val expirations = oaes.value.filter { it.transactionType in arrayOf("Expiration") }.toSet()
                // Any row of the date with another transaction type fails the whole import with
                // IllegalArgumentException.
                require(oaes.value.minus(assignments + trades + cashs + expirations).isEmpty()) {
                    "All trades must be accounted for in either Assignment or Execution, Buy, Sell, Cash or Expiration"
                }
                // Partner search order is call exercise to Buy, call assignment to Sell, put
                // exercise to Sell, put assignment to Buy, each on the underlying conid at
                // tradePrice equal to strike. Then comes a cash settlement with the option's own
                // conid. A filter with two or more matches yields null and falls through. Example:
                // a put on underlying conid 123 assigned at strike 50 pairs with the single Buy of
                // conid 123 at 50; two such Buys would end in "No partner found".
                val paired = assignments.map { oae ->
                    val partner =
                        trades.filter { sell -> oae.underlyingConid != null && sell.conid == oae.underlyingConid && sell.tradePrice == oae.strike && oae.subCategory == "C" && oae.transactionType == "Exercise" && sell.transactionType == "Buy" }
                            .takeIf { it.size < 2 }?.firstOrNull()
                            ?: trades.filter { sell -> oae.underlyingConid != null && sell.conid == oae.underlyingConid && sell.tradePrice == oae.strike && oae.subCategory == "C" && oae.transactionType == "Assignment" && sell.transactionType == "Sell" }
                                .takeIf { it.size < 2 }?.firstOrNull()
                            ?: trades.filter { sell -> oae.underlyingConid != null && sell.conid == oae.underlyingConid && sell.tradePrice == oae.strike && oae.subCategory == "P" && oae.transactionType == "Exercise" && sell.transactionType == "Sell" }
                                .takeIf { it.size < 2 }?.firstOrNull()
                            ?: trades.filter { sell -> oae.underlyingConid != null && sell.conid == oae.underlyingConid && sell.tradePrice == oae.strike && oae.subCategory == "P" && oae.transactionType == "Assignment" && sell.transactionType == "Buy" }
                                .takeIf { it.size < 2 }?.firstOrNull()
                            ?: cashs.filter { cash -> cash.conid == oae.conid }.takeIf { it.size < 2 }?.firstOrNull()
                            ?: throw IllegalArgumentException("No partner found")
                    // The partner is in only one of the two sets, so removing it from both is
                    // harmless.
                    trades.remove(partner)
                    cashs.remove(partner)
                    oae to partner
                } + expirations.map { exp ->
                    exp to null
                }
                // Every Buy, Sell and cash row of the date must have been consumed by some
                // assignment or exercise; leftovers fail the import.
                require(trades.isEmpty())
                require(cashs.isEmpty())
                paired
            }?.values?.flatten().orEmpty()
            // BookTrade rows are not imported on their own; they are only looked up by tradeID for
            // the option pairs.
            val bookTrades = res.trades?.trades?.filter { exchTrades -> exchTrades.transactionType == "BookTrade" }
                .orEmpty()
            for (oeae in optionEAEs) {
                val f = oeae.first
                // A null tradeID on the book trade never matches.
                val fX = bookTrades.firstOrNull { bt -> bt.tradeID != null && bt.tradeID == f.tradeID }
                val fL = secs[f.conid]
                val fU = f.underlyingConid?.let { secs[it] }
                // For expirations the partner is null, so sX, sL and sU are null too.
                val s = oeae.second
                // When s is null, only a book trade with a non-null tradeID could compare, and
                // null never equals it, so sX stays null.
                val sX = bookTrades.firstOrNull { bt -> bt.tradeID != null && bt.tradeID == s?.tradeID }
                val sL = s?.conid?.let { secs[it] }
                val sU = s?.underlyingConid?.let { secs[it] }
                FlexBookTradeImport(
                    f,
                    fX,
                    fL,
                    fU,
                    s,
                    sX,
                    sL,
                    sU,
                    accountCurrency,
                ).execute()
            }
            // A snapshot needs a known conid, a markPrice and a reportDate; the filters make the
            // !! below hold.
            res.openPositions?.openPositions?.filter {
                secs[it.conid] != null
            }?.filter {
                it.markPrice != null
            }?.filter {
                it.reportDate != null
            }?.forEach { openPos ->
                FlexPriceSnapshotImport(
                    secs[openPos.conid]!!,
                    openPos.markPrice!!,
                    openPos.reportDate!!,
                ).execute()
            }
        }
        // Fired once after all statements, even when nothing was imported.
        EventManager.fireEvent(
            RequestAutomatchingEvent,
        )
        return imported
    }
}
