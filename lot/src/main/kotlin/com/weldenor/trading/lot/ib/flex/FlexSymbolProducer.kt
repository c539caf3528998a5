package com.weldenor.trading.lot.ib.flex

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.ib.symbol.buildContractIdentForIBFlex as buildContractFromFlexFields
import kotlinx.coroutines.CancellationException
import kotlinx.datetime.LocalDate
import mu.KotlinLogging

/**
 * Builds the program's contract (and so its symbol) for a security of a Flex statement
 * (SecuritiesInfo) from the statement's own fields (so expired options are found too), with the
 * option underlying's kind from TWS and the stock's currency from the statement.
 */
object FlexSymbolProducer {

    private val logger = KotlinLogging.logger {}

    /** The contract of a Flex security; [symbol] is null when the security has no contract here (cash, bonds, ...); such securities are skipped. */
    data class FlexContractIdent(val contract: Contract?) {
        val symbol: String? get() = contract?.symbol
    }

    suspend fun buildContractIdentForIBFlex(
        currency: String?,
        assetCategory: String,
        subCategory: String?,
        symbol: String?,
        description: String?,
        conid: Int,
        securityID: String?,
        securityIDType: String?,
        cusip: String?,
        isin: String?,
        figi: String?,
        listingExchange: String?,
        underlyingConid: Int?,
        underlyingSymbol: String?,
        underlyingSecurityID: String?,
        underlyingListingExchange: String?,
        issuer: String?,
        issuerCountryCode: String?,
        multiplier: XBigNum?,
        strike: XBigNum?,
        expiry: LocalDate?,
        putCall: Right?,
        twsContractManager: TwsContractManager,
    ): FlexContractIdent {
        // Any failure while building is logged and yields a contract-less ident, so one bad
        // security does not stop the statement. This includes a missing field hitting !! or an
        // unknown category.
        val contract = try {
            // The statement does not tell an index from a stock underlying: TWS knows it by conid.
            val underlying = if (assetCategory == "OPT") {
                // A failed lookup, an unknown conid or a contract that is not an Underlying gives
                // null. The option is then built from the statement fields instead.
                underlyingConid?.let { lookup(twsContractManager, it) } as? Underlying
            } else null
            // take(6).trim() turns a padded class such as "SPX   " into "SPX". expiry, strike and
            // putCall must be present, or !! throws and the contract becomes null.
            if (underlying != null) {
                // The first six characters of the Flex option symbol hold the trading class.
                Option(underlying, symbol!!.take(6).trim(), expiry!!, strike!!, putCall!!)
            } else {
                // Without TWS the contract comes from the statement's fields alone (ib.symbol).
                when (val built = buildContractFromFlexFields(
                    assetCategory, subCategory, symbol, description, conid, securityID, securityIDType, cusip, isin,
                    figi, listingExchange, underlyingConid, underlyingSymbol, underlyingSecurityID,
                    underlyingListingExchange, issuer, issuerCountryCode, multiplier, strike, expiry, putCall,
                )) {
                    is Stock -> if (currency != null && currency != built.currency) built.copy(currency = currency) else built
                    else -> built
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below cannot swallow it.
            throw e
        } catch (e: Exception) {
            logger.warn { "Kein Kontrakt für Flex-Wertpapier $assetCategory $symbol (conid $conid): ${e.message}" }
            null
        }
        return FlexContractIdent(contract)
    }

    /**
     * Lookup errors are only logged at debug level. An unknown conid just means falling back to
     * the statement fields.
     */
    private suspend fun lookup(cm: TwsContractManager, conId: Int): Contract? =
        try {
            cm.getContractByConIdOrNull(conId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.debug { "conid $conId in TWS nicht gefunden: ${e.message}" }
            null
        }
}
