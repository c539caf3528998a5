/*
 * Imports every flex statement in a parsed response that has a trade-confirms section, handling
 * each section in two passes. For each section it first builds a map from each contract id in the
 * symbol summaries to a contract symbol. It then runs the account import for all trade
 * confirmations, and only afterwards runs the trade import, which needs both the accounts and the
 * symbol map.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.importer

import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.EventCollector
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.FlexQueryResponse
import com.weldenor.trading.lot.ib.symbol.buildContractIdentForIBFlex

class FlexTradeConfirmationImport(val user: UserDB, val flexQueryResponse: FlexQueryResponse) {

    fun execute(collector: EventCollector) {
        val tradeConfirmsList = flexQueryResponse.flexStatements.flexStatements.mapNotNull { it.tradeConfirms }
        for (tradeConfirms in tradeConfirmsList) {
            // associate keeps the last entry when two summaries share a conid. With no summaries
            // the map is empty, so each non-cash trade in the section then fails its symbol
            // lookup.
            val symbols: Map<Int, String> = tradeConfirms.symbolSummaries?.associate {
                Pair(
                    it.conid,
                    buildContractIdentForIBFlex(
                        it.assetCategory, it.subCategory, it.symbol, it.description, it.conid,
                        it.securityID, it.securityIDType, it.cusip, it.isin, it.figi, it.listingExchange,
                        it.underlyingConid, it.underlyingSymbol, it.underlyingSecurityID,
                        it.underlyingListingExchange, it.issuer, it.issuerCountryCode, it.multiplier,
                        it.strike, it.expiry, it.putCall
                    ).symbol
                )
            } ?: emptyMap()
            tradeConfirms.tradeConfirms?.forEach { tc ->
                FlexAccountImport(user, tc).execute(collector)
            }
            // This second loop starts only after every account in the section has been imported,
            // because the trade import asserts that its account exists.
            tradeConfirms.tradeConfirms?.forEach { tc ->
                FlexTradeImport(tc, symbols).execute(collector)
            }
        }
    }
}
