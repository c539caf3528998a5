/*
 * Holds one summary record as an immutable set of constructor properties and renders it as text
 * for logging or debugging. Only a few values are converted to typed form (conid and
 * underlyingConid as integers, multiplier and strike as XBigNum, expiry as a LocalDate, putCall as
 * Right). All the others stay as plain strings, so any parsing, arithmetic or date handling on
 * them is left to callers. Nothing here validates or cross-checks values, and the class has no
 * behaviour beyond its custom toString.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import kotlinx.datetime.LocalDate

/**
 * A regular class rather than a data class, so equals and hashCode compare identity: two instances
 * built from identical values are not equal, and using them as map keys or set members
 * deduplicates nothing. Every property is a read-only val. The only nullable ones are
 * underlyingConid, multiplier, strike, expiry and putCall, which can hold null when a value is
 * absent. Amounts such as quantity, price, proceeds and commission are strings, so an empty or
 * malformed value is carried through unchanged. Adding a property means adding a constructor
 * argument at every call site.
 */
class SymbolSummary(
    val accountId: String,
    val acctAlias: String,
    val model: String,
    val currency: String,
    val assetCategory: String,
    val subCategory: String,
    val symbol: String,
    val description: String,
    val conid: Int,
    val securityID: String,
    val securityIDType: String,
    val cusip: String,
    val isin: String,
    val figi: String,
    val listingExchange: String,
    val underlyingConid: Int?,
    val underlyingSymbol: String,
    val underlyingSecurityID: String,
    val underlyingListingExchange: String,
    val issuer: String,
    val issuerCountryCode: String,
    val multiplier: XBigNum?,
    val strike: XBigNum?,
    val expiry: LocalDate?,
    val putCall: Right?,
    val principalAdjustFactor: String,
    val transactionType: String,
    val tradeID: String,
    val orderID: String,
    val execID: String,
    val brokerageOrderID: String,
    val orderReference: String,
    val volatilityOrderLink: String,
    val clearingFirmID: String,
    val origTradePrice: String,
    val origTradeDate: String,
    val origTradeID: String,
    val extExecID: String,
    val blockID: String,
    val orderTime: String,
    val dateTime: String,
    val reportDate: String,
    val settleDate: String,
    val tradeDate: String,
    val exchange: String,
    val buySell: String,
    val quantity: String,
    val price: String,
    val amount: String,
    val proceeds: String,
    val netCash: String,
    val netCashWithBillable: String,
    val commission: String,
    val brokerExecutionCommission: String,
    val brokerClearingCommission: String,
    val thirdPartyExecutionCommission: String,
    val thirdPartyClearingCommission: String,
    val thirdPartyRegulatoryCommission: String,
    val otherCommission: String,
    val commissionCurrency: String,
    val tax: String,
    val code: String,
    val orderType: String,
    val levelOfDetail: String,
    val traderID: String,
    val isAPIOrder: String,
    val allocatedTo: String,
    val accruedInt: String,
    val rfqID: String,
    val serialNumber: String,
    val deliveryType: String,
    val commodityType: String,
    val fineness: String,
    val weight: String,
) {
    // Builds the description by plain string concatenation in declaration order. A new property
    // does not appear in the output unless a matching segment is added here by hand.
    override fun toString(): String {
        // Each value is wrapped in single quotes through a string template, including numeric and
        // typed ones; for example conid 42 prints as conid='42'. A null nullable value prints as
        // 'null', so it cannot be told apart from a string field whose content is the text null.
        // Values containing quotes or commas are not escaped, so this output is meant for reading
        // and cannot be parsed back reliably.
        return "SymbolSummary(" +
            "accountId='$accountId', " +
            "acctAlias='$acctAlias', " +
            "model='$model', " +
            "currency='$currency', " +
            "assetCategory='$assetCategory', " +
            "subCategory='$subCategory', " +
            "symbol='$symbol', " +
            "description='$description', " +
            "conid='$conid', " +
            "securityID='$securityID', " +
            "securityIDType='$securityIDType', " +
            "cusip='$cusip', " +
            "isin='$isin', " +
            "listingExchange='$listingExchange', " +
            "underlyingConid='$underlyingConid', " +
            "underlyingSymbol='$underlyingSymbol', " +
            "underlyingSecurityID='$underlyingSecurityID', " +
            "underlyingListingExchange='$underlyingListingExchange', " +
            "issuer='$issuer', " +
            "multiplier='$multiplier', " +
            "strike='$strike', " +
            "expiry='$expiry', " +
            "putCall='$putCall', " +
            "principalAdjustFactor='$principalAdjustFactor', " +
            "transactionType='$transactionType', " +
            "tradeID='$tradeID', " +
            "orderID='$orderID', " +
            "execID='$execID', " +
            "brokerageOrderID='$brokerageOrderID', " +
            "orderReference='$orderReference', " +
            "volatilityOrderLink='$volatilityOrderLink', " +
            "clearingFirmID='$clearingFirmID', " +
            "origTradePrice='$origTradePrice', " +
            "origTradeDate='$origTradeDate', " +
            "origTradeID='$origTradeID', " +
            "extExecID='$extExecID', " +
            "blockID='$blockID', " +
            "orderTime='$orderTime', " +
            "dateTime='$dateTime', " +
            "reportDate='$reportDate', " +
            "settleDate='$settleDate', " +
            "tradeDate='$tradeDate', " +
            "exchange='$exchange', " +
            "buySell='$buySell', " +
            "quantity='$quantity', " +
            "price='$price', " +
            "amount='$amount', " +
            "proceeds='$proceeds', " +
            "netCash='$netCash', " +
            "netCashWithBillable='$netCashWithBillable', " +
            "commission='$commission', " +
            "brokerExecutionCommission='$brokerExecutionCommission', " +
            "brokerClearingCommission='$brokerClearingCommission', " +
            "thirdPartyExecutionCommission='$thirdPartyExecutionCommission', " +
            "thirdPartyClearingCommission='$thirdPartyClearingCommission', " +
            "thirdPartyRegulatoryCommission='$thirdPartyRegulatoryCommission', " +
            "otherCommission='$otherCommission', " +
            "commissionCurrency='$commissionCurrency', " +
            "tax='$tax', " +
            "code='$code', " +
            "orderType='$orderType', " +
            "levelOfDetail='$levelOfDetail', " +
            "traderID='$traderID', " +
            "isAPIOrder='$isAPIOrder', " +
            "allocatedTo='$allocatedTo', " +
            "accruedInt='$accruedInt', " +
            "rfqID='$rfqID', " +
            "serialNumber='$serialNumber', " +
            "deliveryType='$deliveryType', " +
            "commodityType='$commodityType', " +
            "fineness='$fineness', " +
            "weight='$weight'" +
            ")"
    }
}
