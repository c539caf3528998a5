/*
 * Turns activity XML into typed records by building one reader per element kind on top of a StAX
 * compound handler. Each def function first registers readers on the handler it receives: a
 * wrapped attribute reader for each field, or a list reader for each repeated child element. It
 * then returns a lambda that calls those readers and builds the record. Nested elements follow the
 * same pattern: a list reader gets a child handler and passes it to the def function for that
 * child. So the record tree mirrors the element nesting, and the reading happens only when each
 * returned lambda is called.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.FxLot
import com.weldenor.trading.lot.ib.flex.activity.xml.FxLots
import com.weldenor.trading.lot.ib.flex.activity.xml.FxPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.FxPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.NetStockPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.Trades

/**
 * Nesting shown here: defFxPositions uses defFxPosition and defFxLots, defFxLots uses defFxLot,
 * and defTrades hands its five child kinds to their own def functions.
 */
class ActivityXmlParser {

    /**
     * Registers 36 attribute readers on the handler and returns a lambda that builds a
     * NetStockPosition from them. All 36 are wrapped in optional, so none is treated differently
     * from the rest.
     */
    private fun defNetStockPosition(handler: CompoundHandler<*>): () -> NetStockPosition {
        // Each val here holds a getter, not a value. Nothing is read from the element until the
        // returned lambda calls these getters.
        val accountId = handler.optional(handler.attribute("accountId"))
        val acctAlias = handler.optional(handler.attribute("acctAlias"))
        val model = handler.optional(handler.attribute("model"))
        val currency = handler.optional(handler.attribute("currency"))
        val assetCategory = handler.optional(handler.attribute("assetCategory"))
        val subCategory = handler.optional(handler.attribute("subCategory"))
        val symbol = handler.optional(handler.attribute("symbol"))
        val description = handler.optional(handler.attribute("description"))
        val conid = handler.optional(handler.attribute("conid"))
        val securityID = handler.optional(handler.attribute("securityID"))
        val securityIDType = handler.optional(handler.attribute("securityIDType"))
        val cusip = handler.optional(handler.attribute("cusip"))
        val isin = handler.optional(handler.attribute("isin"))
        val figi = handler.optional(handler.attribute("figi"))
        val listingExchange = handler.optional(handler.attribute("listingExchange"))
        val underlyingConid = handler.optional(handler.attribute("underlyingConid"))
        val underlyingSymbol = handler.optional(handler.attribute("underlyingSymbol"))
        val underlyingSecurityID = handler.optional(handler.attribute("underlyingSecurityID"))
        val underlyingListingExchange = handler.optional(handler.attribute("underlyingListingExchange"))
        val issuer = handler.optional(handler.attribute("issuer"))
        val issuerCountryCode = handler.optional(handler.attribute("issuerCountryCode"))
        val multiplier = handler.optional(handler.attribute("multiplier"))
        val strike = handler.optional(handler.attribute("strike"))
        val expiry = handler.optional(handler.attribute("expiry"))
        val putCall = handler.optional(handler.attribute("putCall"))
        val principalAdjustFactor = handler.optional(handler.attribute("principalAdjustFactor"))
        val reportDate = handler.optional(handler.attribute("reportDate"))
        val sharesAtIb = handler.optional(handler.attribute("sharesAtIb"))
        val sharesBorrowed = handler.optional(handler.attribute("sharesBorrowed"))
        val sharesLent = handler.optional(handler.attribute("sharesLent"))
        val netShares = handler.optional(handler.attribute("netShares"))
        val serialNumber = handler.optional(handler.attribute("serialNumber"))
        val deliveryType = handler.optional(handler.attribute("deliveryType"))
        val commodityType = handler.optional(handler.attribute("commodityType"))
        val fineness = handler.optional(handler.attribute("fineness"))
        val weight = handler.optional(handler.attribute("weight"))
        // Arguments are positional, so their order must match the NetStockPosition parameter
        // order. Swapping two getters of the same type would still compile but would put each
        // value into the other's field.
        return {
            NetStockPosition(
                accountId(),
                acctAlias(),
                model(),
                currency(),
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
                sharesAtIb(),
                sharesBorrowed(),
                sharesLent(),
                netShares(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
            )
        }
    }

    /**
     * Reads two kinds of repeated children, FxPosition and FxLots. Their lists are collected
     * separately, so the order in which the two kinds appear is not recorded in the result.
     */
    private fun defFxPositions(handler: CompoundHandler<*>): () -> FxPositions {
        // Inside the list lambda, this is the handler passed in for the child element. Giving it
        // to defFxPosition registers the child's attributes on that handler rather than on the
        // parent's.
        val fxPositions = handler.optional(handler.list("FxPosition") { defFxPosition(this) })
        val fxLots = handler.optional(handler.list("FxLots") { defFxLots(this) })
        return {
            // The optional list getters can yield null, and that null becomes an empty list here.
            // For example, two FxPosition children and no FxLots give FxPositions(a list of two,
            // emptyList()).
            FxPositions(fxPositions() ?: emptyList(), fxLots() ?: emptyList())
        }
    }

    /**
     * Registers 17 optional attribute readers. It uses the same attribute names, in the same
     * order, as defFxLot, but the two functions are independent, so a change to one does not carry
     * over to the other.
     */
    private fun defFxPosition(handler: CompoundHandler<*>): () -> FxPosition {
        val accountId = handler.optional(handler.attribute("accountId"))
        val acctAlias = handler.optional(handler.attribute("acctAlias"))
        val model = handler.optional(handler.attribute("model"))
        val assetCategory = handler.optional(handler.attribute("assetCategory"))
        val reportDate = handler.optional(handler.attribute("reportDate"))
        val functionalCurrency = handler.optional(handler.attribute("functionalCurrency"))
        val fxCurrency = handler.optional(handler.attribute("fxCurrency"))
        val quantity = handler.optional(handler.attribute("quantity"))
        val costPrice = handler.optional(handler.attribute("costPrice"))
        val costBasis = handler.optional(handler.attribute("costBasis"))
        val closePrice = handler.optional(handler.attribute("closePrice"))
        val value = handler.optional(handler.attribute("value"))
        val unrealizedPL = handler.optional(handler.attribute("unrealizedPL"))
        val code = handler.optional(handler.attribute("code"))
        val lotDescription = handler.optional(handler.attribute("lotDescription"))
        val lotOpenDateTime = handler.optional(handler.attribute("lotOpenDateTime"))
        val levelOfDetail = handler.optional(handler.attribute("levelOfDetail"))
        // The argument order follows the registration order above and must match the FxPosition
        // constructor.
        return {
            FxPosition(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                quantity(),
                costPrice(),
                costBasis(),
                closePrice(),
                value(),
                unrealizedPL(),
                code(),
                lotDescription(),
                lotOpenDateTime(),
                levelOfDetail(),
            )
        }
    }

    /**
     * Wraps the repeated FxLot children of one FxLots element. An FxLots element with no FxLot
     * children gives FxLots(emptyList()) rather than null.
     */
    private fun defFxLots(handler: CompoundHandler<*>): () -> FxLots {
        val fxLots = handler.optional(handler.list("FxLot") { defFxLot(this) })
        return {
            FxLots(fxLots() ?: emptyList())
        }
    }

    /**
     * Mirrors defFxPosition attribute for attribute but builds an FxLot, so lot rows and position
     * rows stay distinct types even though they carry the same fields.
     */
    private fun defFxLot(handler: CompoundHandler<*>): () -> FxLot {
        val accountId = handler.optional(handler.attribute("accountId"))
        val acctAlias = handler.optional(handler.attribute("acctAlias"))
        val model = handler.optional(handler.attribute("model"))
        val assetCategory = handler.optional(handler.attribute("assetCategory"))
        val reportDate = handler.optional(handler.attribute("reportDate"))
        val functionalCurrency = handler.optional(handler.attribute("functionalCurrency"))
        val fxCurrency = handler.optional(handler.attribute("fxCurrency"))
        val quantity = handler.optional(handler.attribute("quantity"))
        val costPrice = handler.optional(handler.attribute("costPrice"))
        val costBasis = handler.optional(handler.attribute("costBasis"))
        val closePrice = handler.optional(handler.attribute("closePrice"))
        val value = handler.optional(handler.attribute("value"))
        val unrealizedPL = handler.optional(handler.attribute("unrealizedPL"))
        val code = handler.optional(handler.attribute("code"))
        val lotDescription = handler.optional(handler.attribute("lotDescription"))
        val lotOpenDateTime = handler.optional(handler.attribute("lotOpenDateTime"))
        val levelOfDetail = handler.optional(handler.attribute("levelOfDetail"))
        // Each call of this lambda calls all 17 getters again and builds a new FxLot.
        return {
            FxLot(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                quantity(),
                costPrice(),
                costBasis(),
                closePrice(),
                value(),
                unrealizedPL(),
                code(),
                lotDescription(),
                lotOpenDateTime(),
                levelOfDetail(),
            )
        }
    }

    /**
     * Collects five kinds of repeated children, AssetSummary, Order, SymbolSummary, Trade and Lot.
     * Each kind is gathered into its own list, and each child handler is passed to the def
     * function named for that kind.
     */
    private fun defTrades(handler: CompoundHandler<*>): () -> Trades {
        val assetSummaries = handler.optional(handler.list("AssetSummary") { defAssetSummary(this) })
        val orders = handler.optional(handler.list("Order") { defOrder(this) })
        val symbolSummaries = handler.optional(handler.list("SymbolSummary") { defSymbolSummary(this) })
        val trades = handler.optional(handler.list("Trade") { defTrade(this) })
        val lots = handler.optional(handler.list("Lot") { defLot(this) })
        return {
            // The lists are passed positionally as asset summaries, orders, symbol summaries,
            // trades and lots, and each null list becomes empty. For example, an element holding
            // only three Trade children yields four empty lists and a trades list of three.
            Trades(assetSummaries() ?: emptyList(), orders() ?: emptyList(), symbolSummaries() ?: emptyList(), trades() ?: emptyList(), lots() ?: emptyList())
        }
    }
}
