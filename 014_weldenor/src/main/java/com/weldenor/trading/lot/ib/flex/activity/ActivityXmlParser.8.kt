/*
 * Builds parsers for Flex activity XML elements in two phases: each def function runs with a
 * CompoundHandler as receiver, declares the attributes or child lists it needs, and returns a
 * builder function. Calling that builder later reads the declared accessors and assembles a typed
 * record. MTDYTDPerformanceSummaryUnderlying is built from flat attributes, and CashReport from a
 * list of CashReportCurrency children. Because the builder reads values only when it is called,
 * the record it returns reflects the handler's state at that moment, not at definition time.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.CashReport
import com.weldenor.trading.lot.ib.flex.activity.xml.MTDYTDPerformanceSummaryUnderlying

/**
 * Holds only private extension functions, so these element definitions can be used only from
 * inside this class.
 */
class ActivityXmlParser {

    /**
     * Declares all of the element's attributes with optional() rather than as required, so a
     * missing attribute does not stop the element from being built; the accessors are created once
     * here and reused by every call of the returned builder.
     */
    private fun CompoundHandler<*>.defMTDYTDPerformanceSummaryUnderlying(): () -> MTDYTDPerformanceSummaryUnderlying {
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val assetCategory = attribute("assetCategory").optional()
        val subCategory = attribute("subCategory").optional()
        val symbol = attribute("symbol").optional()
        val description = attribute("description").optional()
        val conid = attribute("conid").optional()
        val securityID = attribute("securityID").optional()
        val securityIDType = attribute("securityIDType").optional()
        val cusip = attribute("cusip").optional()
        val isin = attribute("isin").optional()
        val listingExchange = attribute("listingExchange").optional()
        val underlyingConid = attribute("underlyingConid").optional()
        val underlyingSymbol = attribute("underlyingSymbol").optional()
        val underlyingSecurityID = attribute("underlyingSecurityID").optional()
        val underlyingListingExchange = attribute("underlyingListingExchange").optional()
        val issuer = attribute("issuer").optional()
        val issuerCountryCode = attribute("issuerCountryCode").optional()
        val figi = attribute("figi").optional()
        val multiplier = attribute("multiplier").optional()
        val strike = attribute("strike").optional()
        val expiry = attribute("expiry").optional()
        val putCall = attribute("putCall").optional()
        val principalAdjustFactor = attribute("principalAdjustFactor").optional()
        val mtmMTD = attribute("mtmMTD").optional()
        val mtmYTD = attribute("mtmYTD").optional()
        val realSTMTD = attribute("realSTMTD").optional()
        val realLTMTD = attribute("realLTMTD").optional()
        val realizedPnlMTD = attribute("realizedPnlMTD").optional()
        val realSTYTD = attribute("realSTYTD").optional()
        val realLTYTD = attribute("realLTYTD").optional()
        val realizedPnlYTD = attribute("realizedPnlYTD").optional()
        val serialNumber = attribute("serialNumber").optional()
        val deliveryType = attribute("deliveryType").optional()
        val commodityType = attribute("commodityType").optional()
        val fineness = attribute("fineness").optional()
        val weight = attribute("weight").optional()
        // The lambda captures the accessor functions rather than their current values, so each
        // field is read afresh every time the builder is invoked.
        return {
            // Arguments are passed by name, so their order need not match the declarations above;
            // figi, for example, is declared after issuerCountryCode but passed right after isin.
            MTDYTDPerformanceSummaryUnderlying(
                accountId = accountId(),
                acctAlias = acctAlias(),
                model = model(),
                assetCategory = assetCategory(),
                subCategory = subCategory(),
                symbol = symbol(),
                description = description(),
                conid = conid(),
                securityID = securityID(),
                securityIDType = securityIDType(),
                cusip = cusip(),
                isin = isin(),
                figi = figi(),
                listingExchange = listingExchange(),
                underlyingConid = underlyingConid(),
                underlyingSymbol = underlyingSymbol(),
                underlyingSecurityID = underlyingSecurityID(),
                underlyingListingExchange = underlyingListingExchange(),
                issuer = issuer(),
                issuerCountryCode = issuerCountryCode(),
                multiplier = multiplier(),
                strike = strike(),
                expiry = expiry(),
                putCall = putCall(),
                principalAdjustFactor = principalAdjustFactor(),
                mtmMTD = mtmMTD(),
                mtmYTD = mtmYTD(),
                realSTMTD = realSTMTD(),
                realLTMTD = realLTMTD(),
                realizedPnlMTD = realizedPnlMTD(),
                realSTYTD = realSTYTD(),
                realLTYTD = realLTYTD(),
                realizedPnlYTD = realizedPnlYTD(),
                serialNumber = serialNumber(),
                deliveryType = deliveryType(),
                commodityType = commodityType(),
                fineness = fineness(),
                weight = weight()
            )
        }
    }

    /**
     * Defines CashReport as a single optional list of CashReportCurrency child elements, each
     * built by the definition that defCashReportCurrency supplies.
     */
    private fun CompoundHandler<*>.defCashReport(): () -> CashReport {
        // optional() lets the list accessor yield null, which is why the builder below needs the
        // elvis fallback.
        val cashReportsCurrency = list("CashReportCurrency") { defCashReportCurrency() }.optional()
        return {
            // a report without currency entries gets an empty list
            CashReport(cashReportsCurrency() ?: emptyList())
        }
    }
}
