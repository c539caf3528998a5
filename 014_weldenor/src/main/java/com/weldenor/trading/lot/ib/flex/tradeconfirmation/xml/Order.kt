/*
 * Holds one order record as a flat set of read-only string properties and can render it as text.
 * Every value, including quantity, price, commission, dates and the put/call flag, stays an
 * unparsed String, so any numeric, date or enum meaning is left to the callers that read these
 * properties. The class has no behaviour beyond construction and toString, and it shares no state
 * between instances.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

/**
 * All constructor parameters are non-null Strings with no defaults, so whoever builds an Order
 * must pass a value for every field, such as an empty string where the source has nothing. Order
 * is a plain class, not a data class, so Kotlin generates no equals, hashCode, copy or component
 * functions. Two Orders with identical values therefore compare unequal unless they are the same
 * instance, and code that deduplicates or looks up orders by value must compare chosen fields
 * itself.
 */
class Order(
   val accountId: String,
   val acctAlias: String,
   val model: String,
   val currency: String,
   val assetCategory: String,
   val subCategory: String,
   val symbol: String,
   val description: String,
   val conid: String,
   val securityID: String,
   val securityIDType: String,
   val cusip: String,
   val isin: String,
   val figi: String,
   val listingExchange: String,
   val underlyingConid: String,
   val underlyingSymbol: String,
   val underlyingSecurityID: String,
   val underlyingListingExchange: String,
   val issuer: String,
   val issuerCountryCode: String,
   val multiplier: String,
   val strike: String,
   val expiry: String,
   val putCall: String,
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
   // The text lists every property in constructor order as name='value'. An empty field shows as
   // '' rather than being dropped, so a printed order always shows the same set of names.
   override fun toString(): String {
      // The text is built from two string literals joined with +, split after netCashWithBillable.
      // The first literal ends with spaces, so the output has extra spaces before commission. A
      // field added or renamed in the constructor must also be added here by hand, since nothing
      // generates this list.
      return "Order(accountId='$accountId', acctAlias='$acctAlias', model='$model', currency='$currency', assetCategory='$assetCategory', subCategory='$subCategory', symbol='$symbol', description='$description', conid='$conid', securityID='$securityID', securityIDType='$securityIDType', cusip='$cusip', isin='$isin', figi='$figi', listingExchange='$listingExchange', underlyingConid='$underlyingConid', underlyingSymbol='$underlyingSymbol', underlyingSecurityID='$underlyingSecurityID', underlyingListingExchange='$underlyingListingExchange', issuer='$issuer', issuerCountryCode='$issuerCountryCode', multiplier='$multiplier', strike='$strike', expiry='$expiry', putCall='$putCall', principalAdjustFactor='$principalAdjustFactor', transactionType='$transactionType', tradeID='$tradeID', orderID='$orderID', execID='$execID', brokerageOrderID='$brokerageOrderID', orderReference='$orderReference', volatilityOrderLink='$volatilityOrderLink', clearingFirmID='$clearingFirmID', origTradePrice='$origTradePrice', origTradeDate='$origTradeDate', origTradeID='$origTradeID', extExecID='$extExecID', blockID='$blockID', orderTime='$orderTime', dateTime='$dateTime', reportDate='$reportDate', settleDate='$settleDate', tradeDate='$tradeDate', exchange='$exchange', buySell='$buySell', quantity='$quantity', price='$price', amount='$amount', proceeds='$proceeds', netCash='$netCash', netCashWithBillable='$netCashWithBillable',     " +
              "commission='$commission', brokerExecutionCommission='$brokerExecutionCommission', brokerClearingCommission='$brokerClearingCommission', thirdPartyExecutionCommission='$thirdPartyExecutionCommission', thirdPartyClearingCommission='$thirdPartyClearingCommission', thirdPartyRegulatoryCommission='$thirdPartyRegulatoryCommission', otherCommission='$otherCommission', commissionCurrency='$commissionCurrency', tax='$tax', code='$code', orderType='$orderType', levelOfDetail='$levelOfDetail', traderID='$traderID', isAPIOrder='$isAPIOrder', allocatedTo='$allocatedTo', accruedInt='$accruedInt', rfqID='$rfqID', serialNumber='$serialNumber', deliveryType='$deliveryType', commodityType='$commodityType', fineness='$fineness', weight='$weight')"
   }
}
