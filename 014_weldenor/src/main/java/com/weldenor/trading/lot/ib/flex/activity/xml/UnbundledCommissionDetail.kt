/*
 * Holds one commission-breakdown record as an immutable value whose fields are all nullable
 * strings, so the class itself does no parsing, validation or type conversion, and any numeric or
 * date handling is left to the code that reads it.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * As a data class, its equals, hashCode, toString, copy and componentN functions follow the
 * constructor parameters in declared order, so reordering or inserting parameters changes
 * positional destructuring and positional constructor calls. Null and empty strings stay distinct
 * here, and amounts such as totalCommission or the charge fields must be parsed before any
 * arithmetic.
 */
data class UnbundledCommissionDetail(

    // One property per attribute of an <UnbundledCommissionDetail> element, kept as raw strings.

    val accountId : String?,
    val acctAlias : String?,
    val model : String?,
    val currency : String?,
    val fxRateToBase : String?,
    val assetCategory : String?,
    val subCategory : String?,
    val symbol : String?,
    val description : String?,
    val conid : String?,
    val securityID : String?,
    val securityIDType : String?,
    val cusip : String?,
    val isin : String?,
    val figi : String?,
    val listingExchange : String?,
    val underlyingConid : String?,
    val underlyingSymbol : String?,
    val underlyingSecurityID : String?,
    val underlyingListingExchange : String?,
    val issuer : String?,
    val issuerCountryCode : String?,
    val multiplier : String?,
    val strike : String?,
    val expiry : String?,
    val putCall : String?,
    val principalAdjustFactor : String?,
    val dateTime : String?,
    val exchange : String?,
    val buySell : String?,
    val quantity : String?,
    val price : String?,
    val tradeID : String?,
    val orderReference : String?,
    val totalCommission : String?,
    val brokerExecutionCharge : String?,
    val brokerClearingCharge : String?,
    val thirdPartyExecutionCharge : String?,
    val thirdPartyClearingCharge : String?,
    val thirdPartyRegulatoryCharge : String?,
    val regFINRATradingActivityFee : String?,
    val regSection31TransactionFee : String?,
    val regOther : String?,
    val other : String?,
    val serialNumber : String?,
    val deliveryType : String?,
    val commodityType : String?,
    val fineness : String?,
    val weight : String?

)
