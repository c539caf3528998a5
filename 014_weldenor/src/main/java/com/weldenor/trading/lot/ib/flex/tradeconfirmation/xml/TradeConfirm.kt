package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import kotlin.time.Instant

/**
 * Represents a single trade confirmation in a [UserOrTradeConfirmationData].
 *
 * This is a mostly verbatim map of the supplied trade confirmation attributes.
 *
 */
class TradeConfirm(
    /** IBKR client account ID.  */
    val accountId: String,
    /** Account alias, set in IBKR account management or on webpage.  */
    val acctAlias: String,
    /** IBKR client model to which this account belongs (if applicable).  */
    val model: String,
    /** Trade currency.  */
    val currency: String,
    /**
     * Two-letter ISO country code if it is an inventoried IBKR item.
     *
     * "FXCASH" if this is a forex trade.
     *
     */
    val assetCategory: String,
    /** Indicates if asset is "purchase/sale" or some other type.  */
    val subCategory: String,
    /** Asset symbol in IBKR format.  */
    val symbol: String,
    /** Asset's description.  */
    val description: String,
    /** IBKR contract id.  */
    val conid: Int,
    val securityID: String,
    val securityIDType: String,
    val cusip: String,
    val isin: String,
    val figi: String,
    /** Exchange where asset is listed.  */
    val listingExchange: String,
    /**
     * IBKR contract id of underlying asset.
     *
     * Sometimes this may be null.
     *
     */
    val underlyingConid: Int?,
    /** Symbol of the underlying asset in IBKR format.  */
    val underlyingSymbol: String,
    val underlyingSecurityID: String,
    val underlyingListingExchange: String,
    val issuer: String,
    val issuerCountryCode: String,
    val multiplier: XBigNum,
    /** Contract strike price or null if not found (e.g. if not an option).  */
    val strike: XBigNum?,
    /**
     * Contract expiration date if applicable in LocalDate format,
     * or empty if not, or of invalid format.
     */
    val expiry: String,
    /** Call or put if contract has one, otherwise null.  */
    val putCall: Right?,
    val principalAdjustFactor: String,
    val transactionType: String,
    val tradeID: String,
    /** IBKR order id.  */
    val orderID: String,
    /** IBKR execution id.  */
    val execId: String,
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
    /** Date and time this order was executed, in UTC timezone.  */
    val dateTime: Instant,
    /**
     * Date and time this order was reported.
     *
     * Typically the same as the execution time.
     *
     */
    val reportDate: String,
    val settleDate: String,
    val tradeDate: String,
    /** Exchange where order was executed.  */
    val exchange: String,
    /** BUY or SELL.  */
    val _buySell: String,
    val quantity: XBigNum,
    /** Execution price.  */
    val price: XBigNum,
    /** Total value in trading currency.  */
    val amount: String,
    val proceeds: String,
    val netCash: String,
    val netCashWithBillable: String,
    /** Total commission.  */
    val commission: XBigNum,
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
    // TradeConfirm is a plain class, so Kotlin generates no toString for it, and this one is built
    // by hand. It lists every constructor property in declaration order. A property added to the
    // constructor appears here only if a matching line is added. Empty strings print as ''. The
    // nullable underlyingConid, strike and putCall are wrapped in quotes, so a null shows as
    // 'null'. That text is the same as a field holding the literal word null. The property execId
    // is labelled execID in the output, so text searches on the logged form must use that
    // spelling. Values such as conid, dateTime, reportDate, settleDate, tradeDate, quantity,
    // price, amount, proceeds and commission print without quotes. The others are quoted, and no
    // value is escaped.
    override fun toString(): String = "TradeConfirm(" +
            "accountId='$accountId'" +
            ", acctAlias='$acctAlias'" +
            ", model='$model'" +
            ", currency='$currency'" +
            ", assetCategory='$assetCategory'" +
            ", subCategory='$subCategory'" +
            ", symbol='$symbol'" +
            ", description='$description'" +
            ", conid=$conid" +
            ", securityID='$securityID'" +
            ", securityIDType='$securityIDType'" +
            ", cusip='$cusip'" +
            ", isin='$isin'" +
            ", figi='$figi'" +
            ", listingExchange='$listingExchange'" +
            ", underlyingConid='$underlyingConid'" +
            ", underlyingSymbol='$underlyingSymbol'" +
            ", underlyingSecurityID='$underlyingSecurityID'" +
            ", underlyingListingExchange='$underlyingListingExchange'" +
            ", issuer='$issuer'" +
            ", issuerCountryCode='$issuerCountryCode'" +
            ", multiplier='$multiplier'" +
            ", strike='$strike'" +
            ", expiry='$expiry'" +
            ", putCall='$putCall'" +
            ", principalAdjustFactor='$principalAdjustFactor'" +
            ", transactionType='$transactionType'" +
            ", tradeID='$tradeID'" +
            ", orderID='$orderID'" +
            ", execID='$execId'" +
            ", brokerageOrderID='$brokerageOrderID'" +
            ", orderReference='$orderReference'" +
            ", volatilityOrderLink='$volatilityOrderLink'" +
            ", clearingFirmID='$clearingFirmID'" +
            ", origTradePrice='$origTradePrice'" +
            ", origTradeDate='$origTradeDate'" +
            ", origTradeID='$origTradeID'" +
            ", extExecID='$extExecID'" +
            ", blockID='$blockID'" +
            ", orderTime='$orderTime'" +
            ", dateTime=$dateTime" +
            ", reportDate=$reportDate" +
            ", settleDate=$settleDate" +
            ", tradeDate=$tradeDate" +
            ", exchange='$exchange'" +
            ", _buySell='${this._buySell}'" +
            ", quantity=$quantity" +
            ", price=$price" +
            ", amount=$amount" +
            ", proceeds=$proceeds" +
            ", netCash='$netCash'" +
            ", netCashWithBillable='$netCashWithBillable'" +
            ", commission=$commission" +
            ", brokerExecutionCommission='$brokerExecutionCommission'" +
            ", brokerClearingCommission='$brokerClearingCommission'" +
            ", thirdPartyExecutionCommission='$thirdPartyExecutionCommission'" +
            ", thirdPartyClearingCommission='$thirdPartyClearingCommission'" +
            ", thirdPartyRegulatoryCommission='$thirdPartyRegulatoryCommission'" +
            ", otherCommission='$otherCommission'" +
            ", commissionCurrency='$commissionCurrency'" +
            ", tax='$tax'" +
            ", code='$code'" +
            ", orderType='$orderType'" +
            ", levelOfDetail='$levelOfDetail'" +
            ", traderID='$traderID'" +
            ", isAPIOrder='$isAPIOrder'" +
            ", allocatedTo='$allocatedTo'" +
            ", accruedInt='$accruedInt'" +
            ", rfqID='$rfqID'" +
            ", serialNumber='$serialNumber'" +
            ", deliveryType='$deliveryType'" +
            ", commodityType='$commodityType'" +
            ", fineness='$fineness'" +
            ", weight='$weight'" +
            ")"
}
