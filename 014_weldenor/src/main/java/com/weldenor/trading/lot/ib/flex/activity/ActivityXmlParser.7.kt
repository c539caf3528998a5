/*
 * Builds activity-statement records from XML in two phases on a CompoundHandler. Each def function
 * first declares the attributes or child lists it wants against the handler and gets back one
 * reader function for each declaration. It then returns a builder lambda that calls those readers
 * and passes their results into a data class constructor. Declarations happen when the def
 * function is called, but values are read only when the returned lambda is invoked.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.MTDYTDPerformanceSummary
import com.weldenor.trading.lot.ib.flex.activity.xml.MTMPerformanceSummaryUnderlying

/**
 * Holds private definition functions; each one takes the handler for an element and returns a
 * builder for that element's type.
 */
object ActivityXmlParser {
    /**
     * Declares all of the element's attributes as optional up front and defers reading them to the
     * returned builder.
     */
    private fun defMTMPerformanceSummaryUnderlying(map: CompoundHandler<*>): () -> MTMPerformanceSummaryUnderlying {
        // Each line registers one attribute name with the handler and keeps the reader it returns;
        // nothing is read here. Adding a field therefore needs both a declaration here and a
        // matching argument in the constructor call below.
        val accountId = map.optional(map.attribute("accountId"))
        val acctAlias = map.optional(map.attribute("acctAlias"))
        val model = map.optional(map.attribute("model"))
        val assetCategory = map.optional(map.attribute("assetCategory"))
        val subCategory = map.optional(map.attribute("subCategory"))
        val symbol = map.optional(map.attribute("symbol"))
        val description = map.optional(map.attribute("description"))
        val conid = map.optional(map.attribute("conid"))
        val securityID = map.optional(map.attribute("securityID"))
        val securityIDType = map.optional(map.attribute("securityIDType"))
        val cusip = map.optional(map.attribute("cusip"))
        val isin = map.optional(map.attribute("isin"))
        val figi = map.optional(map.attribute("figi"))
        val listingExchange = map.optional(map.attribute("listingExchange"))
        val underlyingConid = map.optional(map.attribute("underlyingConid"))
        val underlyingSymbol = map.optional(map.attribute("underlyingSymbol"))
        val underlyingSecurityID = map.optional(map.attribute("underlyingSecurityID"))
        val underlyingListingExchange = map.optional(map.attribute("underlyingListingExchange"))
        val issuer = map.optional(map.attribute("issuer"))
        val issuerCountryCode = map.optional(map.attribute("issuerCountryCode"))
        val multiplier = map.optional(map.attribute("multiplier"))
        val strike = map.optional(map.attribute("strike"))
        val expiry = map.optional(map.attribute("expiry"))
        val putCall = map.optional(map.attribute("putCall"))
        val principalAdjustFactor = map.optional(map.attribute("principalAdjustFactor"))
        val reportDate = map.optional(map.attribute("reportDate"))
        val prevCloseQuantity = map.optional(map.attribute("prevCloseQuantity"))
        val prevClosePrice = map.optional(map.attribute("prevClosePrice"))
        val closeQuantity = map.optional(map.attribute("closeQuantity"))
        val closePrice = map.optional(map.attribute("closePrice"))
        val transactionMtm = map.optional(map.attribute("transactionMtm"))
        val priorOpenMtm = map.optional(map.attribute("priorOpenMtm"))
        val commissions = map.optional(map.attribute("commissions"))
        val other = map.optional(map.attribute("other"))
        val otherWithAccruals = map.optional(map.attribute("otherWithAccruals"))
        val total = map.optional(map.attribute("total"))
        val totalWithAccruals = map.optional(map.attribute("totalWithAccruals"))
        val code = map.optional(map.attribute("code"))
        val serialNumber = map.optional(map.attribute("serialNumber"))
        val deliveryType = map.optional(map.attribute("deliveryType"))
        val commodityType = map.optional(map.attribute("commodityType"))
        val fineness = map.optional(map.attribute("fineness"))
        val weight = map.optional(map.attribute("weight"))
        // The lambda captures the readers, and every invocation calls all of them again rather
        // than reusing earlier results.
        return {
            // Arguments are positional, so their order must match the constructor's parameter
            // order exactly. Where neighbouring readers yield the same type, a misordering still
            // compiles but puts values in the wrong fields.
            MTMPerformanceSummaryUnderlying(
                accountId(),
                acctAlias(),
                model(),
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
                reportDate(),
                prevCloseQuantity(),
                prevClosePrice(),
                closeQuantity(),
                closePrice(),
                transactionMtm(),
                priorOpenMtm(),
                commissions(),
                other(),
                otherWithAccruals(),
                total(),
                totalWithAccruals(),
                code(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
            )
        }
    }

    /**
     * Builds the summary from a repeated child element rather than from attributes.
     */
    private fun defMTDYTDPerformanceSummary(map: CompoundHandler<*>): () -> MTDYTDPerformanceSummary {
        // Registers a list of child elements named MTDYTDPerformanceSummaryUnderlying. The block's
        // receiver, passed as this, goes to defMTDYTDPerformanceSummaryItem to define each item.
        val mTDYTDPerformanceSummariesUnderlying =
            map.optional(map.list("MTDYTDPerformanceSummaryUnderlying") { defMTDYTDPerformanceSummaryItem(this) }
            )
        return {
            // The list reader can return null, and the elvis replaces that with an empty list, so
            // the summary never holds a null list.
            MTDYTDPerformanceSummary(
                mTDYTDPerformanceSummariesUnderlying()
                    ?: listOf()
            )
        }
    }

}
