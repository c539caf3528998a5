/*
 * Builds readers for parts of an XML activity statement. Each private extension builder runs on a
 * CompoundHandler, declares the attributes or child-element lists it needs, and returns a
 * zero-argument factory that assembles the matching value. Declaring happens when the builder
 * runs. The accessors are called only when the factory is invoked, so the factory reads whatever
 * they hold at that moment. List builders nest element builders and turn a null list into an empty
 * one. The class keeps no state of its own, so every result comes from the handler the builder was
 * run on.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.CorporateActions
import com.weldenor.trading.lot.ib.flex.activity.xml.IBGNoteTransactions
import com.weldenor.trading.lot.ib.flex.activity.xml.PriorPeriodPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.PriorPeriodPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.UnbundledCommissionDetail

// Each builder reads its attributes or child list from a compound handler and returns a factory for the value.
class ActivityXmlParser(
) {

    /**
     * Declares all forty-nine attributes of an UnbundledCommissionDetail element on the receiver.
     * It returns a factory that calls each accessor and passes the results, in declaration order,
     * straight to the constructor.
     */
    private fun CompoundHandler<*>.defUnbundledCommissionDetail(): () -> UnbundledCommissionDetail =
        run {
            // Each destructuring keeps only the first component of what attribute returns, which
            // is an accessor called later with no arguments. The name string must match the XML
            // attribute name exactly. A misspelling declares a different attribute, and the
            // compiler does not catch it.
            val (accountId) = attribute("accountId")
            val (acctAlias) = attribute("acctAlias")
            val (model) = attribute("model")
            val (currency) = attribute("currency")
            val (fxRateToBase) = attribute("fxRateToBase")
            val (assetCategory) = attribute("assetCategory")
            val (subCategory) = attribute("subCategory")
            val (symbol) = attribute("symbol")
            val (description) = attribute("description")
            val (conid) = attribute("conid")
            val (securityID) = attribute("securityID")
            val (securityIDType) = attribute("securityIDType")
            val (cusip) = attribute("cusip")
            val (isin) = attribute("isin")
            val (figi) = attribute("figi")
            val (listingExchange) = attribute("listingExchange")
            val (underlyingConid) = attribute("underlyingConid")
            val (underlyingSymbol) = attribute("underlyingSymbol")
            val (underlyingSecurityID) = attribute("underlyingSecurityID")
            val (underlyingListingExchange) = attribute("underlyingListingExchange")
            val (issuer) = attribute("issuer")
            val (issuerCountryCode) = attribute("issuerCountryCode")
            val (multiplier) = attribute("multiplier")
            val (strike) = attribute("strike")
            val (expiry) = attribute("expiry")
            val (putCall) = attribute("putCall")
            val (principalAdjustFactor) = attribute("principalAdjustFactor")
            // The first twenty-seven attributes, accountId through principalAdjustFactor, are the
            // same names PriorPeriodPosition declares. From dateTime onward come the trade and
            // commission fields that only this element has.
            val (dateTime) = attribute("dateTime")
            val (exchange) = attribute("exchange")
            val (buySell) = attribute("buySell")
            val (quantity) = attribute("quantity")
            val (price) = attribute("price")
            val (tradeID) = attribute("tradeID")
            val (orderReference) = attribute("orderReference")
            val (totalCommission) = attribute("totalCommission")
            val (brokerExecutionCharge) = attribute("brokerExecutionCharge")
            val (brokerClearingCharge) = attribute("brokerClearingCharge")
            val (thirdPartyExecutionCharge) = attribute("thirdPartyExecutionCharge")
            val (thirdPartyClearingCharge) = attribute("thirdPartyClearingCharge")
            val (thirdPartyRegulatoryCharge) = attribute("thirdPartyRegulatoryCharge")
            val (regFINRATradingActivityFee) = attribute("regFINRATradingActivityFee")
            val (regSection31TransactionFee) = attribute("regSection31TransactionFee")
            val (regOther) = attribute("regOther")
            val (other) = attribute("other")
            val (serialNumber) = attribute("serialNumber")
            val (deliveryType) = attribute("deliveryType")
            val (commodityType) = attribute("commodityType")
            val (fineness) = attribute("fineness")
            // The last five attributes, serialNumber through weight, match the tail of
            // PriorPeriodPosition too. Adding a field means declaring it here and also passing it
            // at the matching place in the constructor call below.
            val (weight) = attribute("weight")
            {
                // Arguments are positional, so their order must follow the constructor's parameter
                // order. Swapping two neighbours, such as brokerExecutionCharge and
                // brokerClearingCharge, would quietly exchange their values if the parameter types
                // agree.
                UnbundledCommissionDetail(
                    accountId(),
                    acctAlias(),
                    model(),
                    currency(),
                    fxRateToBase(),
                    assetCategory(),
                    subCategory(),
                    symbol(),
                    description(),
                    conid(),
                    securityID(),
                    securityIDType(),
                    cusip(),
                    isin(),
                    figi(),
                    listingExchange(),
                    underlyingConid(),
                    underlyingSymbol(),
                    underlyingSecurityID(),
                    underlyingListingExchange(),
                    issuer(),
                    issuerCountryCode(),
                    multiplier(),
                    strike(),
                    expiry(),
                    putCall(),
                    principalAdjustFactor(),
                    dateTime(),
                    exchange(),
                    buySell(),
                    quantity(),
                    price(),
                    tradeID(),
                    orderReference(),
                    totalCommission(),
                    brokerExecutionCharge(),
                    brokerClearingCharge(),
                    thirdPartyExecutionCharge(),
                    thirdPartyClearingCharge(),
                    thirdPartyRegulatoryCharge(),
                    regFINRATradingActivityFee(),
                    regSection31TransactionFee(),
                    regOther(),
                    other(),
                    serialNumber(),
                    deliveryType(),
                    commodityType(),
                    fineness(),
                    weight(),
                )
            }
        }

    /**
     * Declares a repeated PriorPeriodPosition child list on the receiver. It returns a factory
     * that wraps the collected items in a PriorPeriodPositions value.
     */
    private fun CompoundHandler<*>.defPriorPeriodPositions(): () -> PriorPeriodPositions =
        run {
            // The block given to list supplies the definition used for each PriorPeriodPosition
            // child, here defPriorPeriodPosition. When the factory later finds that the list
            // accessor yields null, it substitutes an empty list, so PriorPeriodPositions always
            // receives a list and never null.
            val (priorPeriodPosition) = list("PriorPeriodPosition") { defPriorPeriodPosition() }
            { PriorPeriodPositions(priorPeriodPosition() ?: listOf()) }
        }

    /**
     * Declares thirty-five attributes of a PriorPeriodPosition element and returns a factory that
     * builds one PriorPeriodPosition from them. Its first twenty-seven names and last five names
     * match the commission detail's.
     */
    private fun CompoundHandler<*>.defPriorPeriodPosition(): () -> PriorPeriodPosition =
        run {
            val (accountId) = attribute("accountId")
            val (acctAlias) = attribute("acctAlias")
            val (model) = attribute("model")
            val (currency) = attribute("currency")
            val (fxRateToBase) = attribute("fxRateToBase")
            val (assetCategory) = attribute("assetCategory")
            val (subCategory) = attribute("subCategory")
            val (symbol) = attribute("symbol")
            val (description) = attribute("description")
            val (conid) = attribute("conid")
            val (securityID) = attribute("securityID")
            val (securityIDType) = attribute("securityIDType")
            val (cusip) = attribute("cusip")
            val (isin) = attribute("isin")
            val (figi) = attribute("figi")
            val (listingExchange) = attribute("listingExchange")
            val (underlyingConid) = attribute("underlyingConid")
            val (underlyingSymbol) = attribute("underlyingSymbol")
            val (underlyingSecurityID) = attribute("underlyingSecurityID")
            val (underlyingListingExchange) = attribute("underlyingListingExchange")
            val (issuer) = attribute("issuer")
            val (issuerCountryCode) = attribute("issuerCountryCode")
            val (multiplier) = attribute("multiplier")
            val (strike) = attribute("strike")
            val (expiry) = attribute("expiry")
            val (putCall) = attribute("putCall")
            val (principalAdjustFactor) = attribute("principalAdjustFactor")
            // Here the element departs from the commission detail: it carries date rather than
            // dateTime, followed by price and priorMtmPnl, and has none of the trade or commission
            // fields.
            val (date) = attribute("date")
            val (price) = attribute("price")
            val (priorMtmPnl) = attribute("priorMtmPnl")
            val (serialNumber) = attribute("serialNumber")
            val (deliveryType) = attribute("deliveryType")
            val (commodityType) = attribute("commodityType")
            val (fineness) = attribute("fineness")
            val (weight) = attribute("weight")
            {
                // Positional again, so the order must follow PriorPeriodPosition's parameters. The
                // values date, price and priorMtmPnl sit between principalAdjustFactor and
                // serialNumber, as they do in the declarations above.
                PriorPeriodPosition(
                    accountId(),
                    acctAlias(),
                    model(),
                    currency(),
                    fxRateToBase(),
                    assetCategory(),
                    subCategory(),
                    symbol(),
                    description(),
                    conid(),
                    securityID(),
                    securityIDType(),
                    cusip(),
                    isin(),
                    figi(),
                    listingExchange(),
                    underlyingConid(),
                    underlyingSymbol(),
                    underlyingSecurityID(),
                    underlyingListingExchange(),
                    issuer(),
                    issuerCountryCode(),
                    multiplier(),
                    strike(),
                    expiry(),
                    putCall(),
                    principalAdjustFactor(),
                    date(),
                    price(),
                    priorMtmPnl(),
                    serialNumber(),
                    deliveryType(),
                    commodityType(),
                    fineness(),
                    weight(),
                )
            }
        }

    /**
     * Declares no attributes or children, so this builder reads nothing from inside the element.
     * The factory returns the same IBGNoteTransactions value on every call.
     */
    private fun CompoundHandler<*>.defIBGNoteTransactions(): () -> IBGNoteTransactions =
        { IBGNoteTransactions }

    /**
     * Follows the same pattern as defPriorPeriodPositions, applied to CorporateAction children,
     * with defCorporateAction defining how each child is read.
     */
    private fun CompoundHandler<*>.defCorporateActions(): () -> CorporateActions =
        run {
            // A null result from the list accessor becomes an empty list, so CorporateActions is
            // never built with null.
            val (corporateAction) = list("CorporateAction") { defCorporateAction() }
            { CorporateActions(corporateAction() ?: listOf()) }
        }
}
