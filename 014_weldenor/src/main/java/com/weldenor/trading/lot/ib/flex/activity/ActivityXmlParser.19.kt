/*
 * Defines how several sections of an activity XML report become typed records, by declaring on a
 * CompoundHandler which attributes and child lists each element has. Each def function first
 * registers accessors through attribute or list. It then returns a factory lambda that calls those
 * accessors and passes their values to a record constructor. The accessors are set up when the def
 * function runs, but their values are only read when the factory is invoked. Section types with no
 * fields register nothing and return a shared object.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.FxClosedLot
import com.weldenor.trading.lot.ib.flex.activity.xml.FxClosedLots
import com.weldenor.trading.lot.ib.flex.activity.xml.FxTransaction
import com.weldenor.trading.lot.ib.flex.activity.xml.FxTransactions
import com.weldenor.trading.lot.ib.flex.activity.xml.OptionEAE
import com.weldenor.trading.lot.ib.flex.activity.xml.PendingExcercises
import com.weldenor.trading.lot.ib.flex.activity.xml.RoutingCommissions
import com.weldenor.trading.lot.ib.flex.activity.xml.TradeTransfers
import com.weldenor.trading.lot.ib.flex.activity.xml.UnbookedTrades
import com.weldenor.trading.lot.ib.flex.activity.xml.UnbundledCommissionDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.UnsettledTransfers

/**
 * Holds only private extension functions on CompoundHandler<*>; the star projection lets them
 * attach to a handler of any result type.
 */
object ActivityXmlParser {
    /**
     * Each accessor is created once per definition and invoked only inside the returned lambda, so
     * adding a field means registering it here and also adding its call at the matching
     * constructor position.
     */
    private fun CompoundHandler<*>.defOptionEAE(): () -> OptionEAE {
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val currency = attribute("currency").optional()
        val fxRateToBase = attribute("fxRateToBase").optional()
        val assetCategory = attribute("assetCategory").optional()
        val subCategory = attribute("subCategory").optional()
        val symbol = attribute("symbol").optional()
        val description = attribute("description").optional()
        // conid is converted to Int and, unlike most attributes here, is not wrapped in
        // optional(); date, proceeds and mtmPnl are handled the same way.
        val conid = attribute("conid").toInt()
        val securityID = attribute("securityID").optional()
        val securityIDType = attribute("securityIDType").optional()
        val cusip = attribute("cusip").optional()
        val isin = attribute("isin").optional()
        val figi = attribute("figi").optional()
        val listingExchange = attribute("listingExchange").optional()
        // The conversion is applied first and optional() wraps the converted accessor, the same
        // order used for every toXBigNum field below.
        val underlyingConid = attribute("underlyingConid").toInt().optional()
        val underlyingSymbol = attribute("underlyingSymbol").optional()
        val underlyingSecurityID = attribute("underlyingSecurityID").optional()
        val underlyingListingExchange = attribute("underlyingListingExchange").optional()
        val issuer = attribute("issuer").optional()
        val issuerCountryCode = attribute("issuerCountryCode").optional()
        // multiplier and strike go through toXBigNum, whereas fxRateToBase and
        // principalAdjustFactor have no conversion call and reach OptionEAE as plain accessor
        // values.
        val multiplier = attribute("multiplier").toXBigNum().optional()
        val strike = attribute("strike").toXBigNum().optional()
        val expiry = attribute("expiry").optional()
        val putCall = attribute("putCall").optional()
        val principalAdjustFactor = attribute("principalAdjustFactor").optional()
        // date is read through toLocalDate and, like conid, without optional().
        val date = attribute("date").toLocalDate()
        val transactionType = attribute("transactionType").optional()
        val quantity = attribute("quantity").toXBigNum().optional()
        val tradePrice = attribute("tradePrice").toXBigNum().optional()
        val markPrice = attribute("markPrice").toXBigNum().optional()
        // proceeds and mtmPnl are converted with toXBigNum but not wrapped in optional(), while
        // the neighbouring money fields are wrapped; commisionsAndTax gets no conversion at all.
        val proceeds = attribute("proceeds").toXBigNum()
        val commisionsAndTax = attribute("commisionsAndTax").optional()
        val costBasis = attribute("costBasis").toXBigNum().optional()
        val realizedPnl = attribute("realizedPnl").toXBigNum().optional()
        val fxPnl = attribute("fxPnl").toXBigNum().optional()
        val mtmPnl = attribute("mtmPnl").toXBigNum()
        val tradeID = attribute("tradeID").optional()
        val serialNumber = attribute("serialNumber").optional()
        val deliveryType = attribute("deliveryType").optional()
        val commodityType = attribute("commodityType").optional()
        val fineness = attribute("fineness").toXBigNum().optional()
        val weight = attribute("weight").toXBigNum().optional()

        // The arguments are positional and follow the declaration order above, so moving a line in
        // either list shifts values into the wrong constructor parameter wherever neighbouring
        // parameters share a type.
        return {
            OptionEAE(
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
                transactionType(),
                quantity(),
                tradePrice(),
                markPrice(),
                proceeds(),
                commisionsAndTax(),
                costBasis(),
                realizedPnl(),
                fxPnl(),
                mtmPnl(),
                tradeID(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight()
            )
        }
    }


    /**
     * The factory returns the PendingExcercises object itself; because no attribute or child
     * accessor is registered, nothing inside that element is read into the result.
     */
    private fun CompoundHandler<*>.defPendingExcercises(): () -> PendingExcercises {
        return { PendingExcercises }
    }


    /**
     * Same pattern: the single TradeTransfers instance is returned and nothing is registered on
     * the handler.
     */
    private fun CompoundHandler<*>.defTradeTransfers(): () -> TradeTransfers {
        return { TradeTransfers }
    }

    private fun CompoundHandler<*>.defFxTransactions(): () -> FxTransactions {
        // Each FxTransaction child is described by defFxTransaction; optional() makes the list
        // accessor's result nullable, which is why orEmpty is applied in the factory.
        val items = list("FxTransaction") {
            defFxTransaction()
        }.optional()
        // Closed lots are collected as a separate list of FxClosedLots groups, each built by
        // defFxClosedLots, so one FxTransactions record can carry several lot groups.
        val lots = list("FxClosedLots") {
            defFxClosedLots()
        }.optional()
        // orEmpty substitutes an empty list for a null result, so FxTransactions always receives
        // two non-null lists; three FxTransaction children and no FxClosedLots give items of size
        // 3 and lots of size 0.
        return {
            FxTransactions(
                items().orEmpty(), lots().orEmpty()
            )
        }
    }


    /**
     * All fifteen attributes are wrapped in optional() and none has a conversion call, so values
     * such as quantity or dateTime reach FxTransaction as plain accessor values.
     */
    private fun CompoundHandler<*>.defFxTransaction(): () -> FxTransaction {
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val assetCategory = attribute("assetCategory").optional()
        val reportDate = attribute("reportDate").optional()
        val functionalCurrency = attribute("functionalCurrency").optional()
        val fxCurrency = attribute("fxCurrency").optional()
        val activityDescription = attribute("activityDescription").optional()
        val dateTime = attribute("dateTime").optional()
        val quantity = attribute("quantity").optional()
        val proceeds = attribute("proceeds").optional()
        val cost = attribute("cost").optional()
        val realizedPL = attribute("realizedPL").optional()
        val code = attribute("code").optional()
        val levelOfDetail = attribute("levelOfDetail").optional()

        // Every argument comes from the same kind of accessor, so this order must be kept in step
        // with the FxTransaction constructor by hand.
        return {
            FxTransaction(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                activityDescription(),
                dateTime(),
                quantity(),
                proceeds(),
                cost(),
                realizedPL(),
                code(),
                levelOfDetail()
            )
        }
    }


    /**
     * Wraps the FxClosedLot children of one group; a group with none yields FxClosedLots holding
     * an empty list through orEmpty.
     */
    private fun CompoundHandler<*>.defFxClosedLots(): () -> FxClosedLots {
        val items = list("FxClosedLot") {
            defFxClosedLot()
        }.optional()
        return { FxClosedLots(items().orEmpty()) }
    }


    /**
     * Registers the same fifteen attribute names as defFxTransaction, again without conversions,
     * and builds FxClosedLot in the same order; a change to one definition is not carried over to
     * the other.
     */
    private fun CompoundHandler<*>.defFxClosedLot(): () -> FxClosedLot {
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val assetCategory = attribute("assetCategory").optional()
        val reportDate = attribute("reportDate").optional()
        val functionalCurrency = attribute("functionalCurrency").optional()
        val fxCurrency = attribute("fxCurrency").optional()
        val activityDescription = attribute("activityDescription").optional()
        val dateTime = attribute("dateTime").optional()
        val quantity = attribute("quantity").optional()
        val proceeds = attribute("proceeds").optional()
        val cost = attribute("cost").optional()
        val realizedPL = attribute("realizedPL").optional()
        val code = attribute("code").optional()
        val levelOfDetail = attribute("levelOfDetail").optional()

        return {
            FxClosedLot(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                activityDescription(),
                dateTime(),
                quantity(),
                proceeds(),
                cost(),
                realizedPL(),
                code(),
                levelOfDetail()
            )
        }
    }

    /**
     * Returns the UnsettledTransfers object and registers no accessors, so the element's content
     * is not read.
     */
    private fun CompoundHandler<*>.defUnsettledTransfers(): () -> UnsettledTransfers {
        return { UnsettledTransfers }
    }

    /**
     * Returns the UnbookedTrades object; no attributes or children are registered.
     */
    private fun CompoundHandler<*>.defUnbookedTrades(): () -> UnbookedTrades {
        return { UnbookedTrades }
    }

    /**
     * Returns the RoutingCommissions object; no attributes or children are registered.
     */
    private fun CompoundHandler<*>.defRoutingCommissions(): () -> RoutingCommissions {
        return { RoutingCommissions }
    }

    /**
     * Collects UnbundledCommissionDetail children, each defined by defUnbundledCommissionDetail,
     * through a list accessor made nullable by optional().
     */
    private fun CompoundHandler<*>.defUnbundledCommissionDetails(): () -> UnbundledCommissionDetails {
        val items = list("UnbundledCommissionDetail") {
            defUnbundledCommissionDetail()
        }.optional()
        // orEmpty replaces a null list with an empty one, so UnbundledCommissionDetails never
        // receives null even when no detail children were collected.
        return {
            UnbundledCommissionDetails(
                items().orEmpty()
            )
        }
    }

}
