/*
 * Defines parsing steps for account activity XML in which each method registers readers on a
 * CompoundHandler and returns a builder lambda that turns the values those readers collect into a
 * record. Registration happens as soon as a definition method runs, while reading values and
 * building the record is put off until the returned lambda is called. The handler is the only
 * state the two steps share, so a definition method must be called on a handler before its builder
 * is used. One method fills a flat record from element attributes, and the other fills a record
 * that holds a list of child elements.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.FIFOPerformanceSummaryUnderlying
import com.weldenor.trading.lot.ib.flex.activity.xml.MTMPerformanceSummaryInBase

/**
 * Holds no fields of its own, so every piece of parsing state lives in the CompoundHandler handed
 * to each definition method.
 */
class ActivityXmlParser {

    /**
     * Registers one optional attribute reader per field of FIFOPerformanceSummaryUnderlying and
     * returns a lambda that builds the record from them, with every attribute name passed exactly
     * as it is written.
     */
    private fun defFIFOPerformanceSummariesUnderlying(handler: CompoundHandler<*>): () -> FIFOPerformanceSummaryUnderlying {
        // h and handler are the same object, so each reader is both created with and registered on
        // that single handler.
        val h = handler

        // Forty-seven readers are registered in this order, each through optional, and each call
        // returns an accessor that takes no arguments and is only called later by the builder.
        val accountId = h.optional(attribute(handler, "accountId"))
        val acctAlias = h.optional(attribute(handler, "acctAlias"))
        val model = h.optional(attribute(handler, "model"))
        val assetCategory = h.optional(attribute(handler, "assetCategory"))
        val subCategory = h.optional(attribute(handler, "subCategory"))
        val symbol = h.optional(attribute(handler, "symbol"))
        val description = h.optional(attribute(handler, "description"))
        val conid = h.optional(attribute(handler, "conid"))
        val securityID = h.optional(attribute(handler, "securityID"))
        val securityIDType = h.optional(attribute(handler, "securityIDType"))
        val cusip = h.optional(attribute(handler, "cusip"))
        val isin = h.optional(attribute(handler, "isin"))
        val figi = h.optional(attribute(handler, "figi"))
        val listingExchange = h.optional(attribute(handler, "listingExchange"))
        val underlyingConid = h.optional(attribute(handler, "underlyingConid"))
        val underlyingSymbol = h.optional(attribute(handler, "underlyingSymbol"))
        val underlyingSecurityID = h.optional(attribute(handler, "underlyingSecurityID"))
        val underlyingListingExchange = h.optional(attribute(handler, "underlyingListingExchange"))
        val issuer = h.optional(attribute(handler, "issuer"))
        val issuerCountryCode = h.optional(attribute(handler, "issuerCountryCode"))
        val multiplier = h.optional(attribute(handler, "multiplier"))
        val strike = h.optional(attribute(handler, "strike"))
        val expiry = h.optional(attribute(handler, "expiry"))
        val putCall = h.optional(attribute(handler, "putCall"))
        val principalAdjustFactor = h.optional(attribute(handler, "principalAdjustFactor"))
        val reportDate = h.optional(attribute(handler, "reportDate"))
        val costAdj = h.optional(attribute(handler, "costAdj"))
        val realizedSTProfit = h.optional(attribute(handler, "realizedSTProfit"))
        val realizedSTLoss = h.optional(attribute(handler, "realizedSTLoss"))
        val realizedLTProfit = h.optional(attribute(handler, "realizedLTProfit"))
        val realizedLTLoss = h.optional(attribute(handler, "realizedLTLoss"))
        val totalRealizedPnl = h.optional(attribute(handler, "totalRealizedPnl"))
        val unrealizedProfit = h.optional(attribute(handler, "unrealizedProfit"))
        val unrealizedLoss = h.optional(attribute(handler, "unrealizedLoss"))
        val unrealizedSTProfit = h.optional(attribute(handler, "unrealizedSTProfit"))
        val unrealizedSTLoss = h.optional(attribute(handler, "unrealizedSTLoss"))
        val unrealizedLTProfit = h.optional(attribute(handler, "unrealizedLTProfit"))
        val unrealizedLTLoss = h.optional(attribute(handler, "unrealizedLTLoss"))
        val totalUnrealizedPnl = h.optional(attribute(handler, "totalUnrealizedPnl"))
        val totalFifoPnl = h.optional(attribute(handler, "totalFifoPnl"))
        val transferredPnl = h.optional(attribute(handler, "transferredPnl"))
        val code = h.optional(attribute(handler, "code"))
        val serialNumber = h.optional(attribute(handler, "serialNumber"))
        val deliveryType = h.optional(attribute(handler, "deliveryType"))
        val commodityType = h.optional(attribute(handler, "commodityType"))
        val fineness = h.optional(attribute(handler, "fineness"))
        val weight = h.optional(attribute(handler, "weight"))

        // The lambda captures all forty-seven accessors and calls them only when it is invoked, so
        // each record is built from whatever values the accessors hold at that moment, and calling
        // it twice builds two records from the same state.
        return {
            FIFOPerformanceSummaryUnderlying(
                accountId = accountId(), acctAlias = acctAlias(), model = model(),
                assetCategory = assetCategory(), subCategory = subCategory(), symbol = symbol(),
                description = description(), conid = conid(), securityID = securityID(),
                securityIDType = securityIDType(), cusip = cusip(), isin = isin(), figi = figi(),
                listingExchange = listingExchange(), underlyingConid = underlyingConid(),
                underlyingSymbol = underlyingSymbol(), underlyingSecurityID = underlyingSecurityID(),
                underlyingListingExchange = underlyingListingExchange(), issuer = issuer(),
                issuerCountryCode = issuerCountryCode(), multiplier = multiplier(), strike = strike(),
                expiry = expiry(), putCall = putCall(), principalAdjustFactor = principalAdjustFactor(),
                reportDate = reportDate(), costAdj = costAdj(), realizedSTProfit = realizedSTProfit(),
                realizedSTLoss = realizedSTLoss(), realizedLTProfit = realizedLTProfit(),
                realizedLTLoss = realizedLTLoss(), totalRealizedPnl = totalRealizedPnl(),
                unrealizedProfit = unrealizedProfit(), unrealizedLoss = unrealizedLoss(),
                unrealizedSTProfit = unrealizedSTProfit(), unrealizedSTLoss = unrealizedSTLoss(),
                unrealizedLTProfit = unrealizedLTProfit(), unrealizedLTLoss = unrealizedLTLoss(),
                totalUnrealizedPnl = totalUnrealizedPnl(), totalFifoPnl = totalFifoPnl(),
                transferredPnl = transferredPnl(), code = code(), serialNumber = serialNumber(),
                deliveryType = deliveryType(), commodityType = commodityType(),
                fineness = fineness(), weight = weight(),
            )
        }
    }

    /**
     * Registers a reader for a list of child elements and returns a lambda that wraps the list it
     * collects in an MTMPerformanceSummaryInBase.
     */
    private fun defMTMPerformanceSummaryInBase(handler: CompoundHandler<*>): () -> MTMPerformanceSummaryInBase {
        val h = handler

        // Collects child elements named MTMPerformanceSummaryUnderlying, and each one is built by
        // the referenced mtmPerformanceSummaryInBaseItem function. Because the list is wrapped in
        // optional, its accessor may yield null, which the builder below has to handle.
        val mTMPerformanceSummariesUnderlying = h.optional(
            list(handler, "MTMPerformanceSummaryUnderlying", ::mtmPerformanceSummaryInBaseItem),
        )

        // The accessor is called only inside this lambda, so the list is read when the record is
        // built and not when the reader is registered.
        return {
            // A missing list element yields an empty list.
            MTMPerformanceSummaryInBase(
                mTMPerformanceSummaryUnderlying = mTMPerformanceSummariesUnderlying() ?: emptyList(),
            )
        }
    }

}
