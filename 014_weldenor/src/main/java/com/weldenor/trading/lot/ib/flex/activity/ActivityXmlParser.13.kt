/*
 * Builds AssetSummary records from the attributes of an XML element in an activity statement.
 * defAssetSummary runs on a CompoundHandler and calls attribute and optional once per attribute
 * name, keeping the accessor each call returns. It then returns a lambda that holds every
 * accessor. Nothing is read while the accessors are being set up. Values are pulled only when the
 * lambda runs, so the handler has to get the element's attributes before the factory is called.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.ib.flex.activity.xml.AssetSummary

/**
 * The class declares no fields of its own. defAssetSummary is private, so only code inside this
 * class can call it.
 */
class ActivityXmlParser {

    // Registers the attribute handlers of an asset summary element and returns a factory
    // that creates an AssetSummary from the values they have read.
    private fun CompoundHandler<*>.defAssetSummary(): () -> AssetSummary {
        // Each name is matched against the XML attribute name. XML attribute names are
        // case-sensitive, so mixed spellings such as securityID next to exchOrderId must stay
        // exactly as the feed writes them. The receiver is a star-projected CompoundHandler, so
        // this setup works on a handler with any type argument.
        val accountId = optional(attribute("accountId"))
        val acctAlias = optional(attribute("acctAlias"))
        val model = optional(attribute("model"))
        val currency = optional(attribute("currency"))
        // No value is converted here. Numeric-looking attributes such as fxRateToBase reach
        // AssetSummary in whatever type attribute and optional give back. Any parsing into numbers
        // has to happen elsewhere.
        val fxRateToBase = optional(attribute("fxRateToBase"))
        val assetCategory = optional(attribute("assetCategory"))
        val subCategory = optional(attribute("subCategory"))
        val symbol = optional(attribute("symbol"))
        val description = optional(attribute("description"))
        val conid = optional(attribute("conid"))
        val securityID = optional(attribute("securityID"))
        val securityIDType = optional(attribute("securityIDType"))
        val cusip = optional(attribute("cusip"))
        val isin = optional(attribute("isin"))
        val figi = optional(attribute("figi"))
        val listingExchange = optional(attribute("listingExchange"))
        val underlyingConid = optional(attribute("underlyingConid"))
        val underlyingSymbol = optional(attribute("underlyingSymbol"))
        val underlyingSecurityID = optional(attribute("underlyingSecurityID"))
        val underlyingListingExchange = optional(attribute("underlyingListingExchange"))
        val issuer = optional(attribute("issuer"))
        val issuerCountryCode = optional(attribute("issuerCountryCode"))
        // multiplier, strike and the trade amounts below are registered the same way as the plain
        // text attributes. A missing one is handled by optional, just like accountId.
        val multiplier = optional(attribute("multiplier"))
        val strike = optional(attribute("strike"))
        val tradeID = optional(attribute("tradeID"))
        val expiry = optional(attribute("expiry"))
        // relatedTradeID is the only attribute read through emptyAsNull instead of optional. Its
        // behaviour for a missing or empty attribute can therefore differ from every other field,
        // and that difference reaches AssetSummary.relatedTradeID.
        val relatedTradeID = attribute("relatedTradeID").emptyAsNull()
        val putCall = optional(attribute("putCall"))
        val reportDate = optional(attribute("reportDate"))
        val principalAdjustFactor = optional(attribute("principalAdjustFactor"))
        // dateTime, tradeDate, settleDateTarget and the later time attributes are kept as raw
        // accessor results. This method does not parse dates or apply time zones.
        val dateTime = optional(attribute("dateTime"))
        val tradeDate = optional(attribute("tradeDate"))
        val settleDateTarget = optional(attribute("settleDateTarget"))
        val transactionType = optional(attribute("transactionType"))
        val exchange = optional(attribute("exchange"))
        val quantity = optional(attribute("quantity"))
        val tradePrice = optional(attribute("tradePrice"))
        val tradeMoney = optional(attribute("tradeMoney"))
        val proceeds = optional(attribute("proceeds"))
        val taxes = optional(attribute("taxes"))
        val ibCommission = optional(attribute("ibCommission"))
        val ibCommissionCurrency = optional(attribute("ibCommissionCurrency"))
        val netCash = optional(attribute("netCash"))
        val closePrice = optional(attribute("closePrice"))
        val openCloseIndicator = optional(attribute("openCloseIndicator"))
        val notes = optional(attribute("notes"))
        val cost = optional(attribute("cost"))
        val fifoPnlRealized = optional(attribute("fifoPnlRealized"))
        val mtmPnl = optional(attribute("mtmPnl"))
        val origTradePrice = optional(attribute("origTradePrice"))
        val origTradeDate = optional(attribute("origTradeDate"))
        val origTradeID = optional(attribute("origTradeID"))
        val origOrderID = optional(attribute("origOrderID"))
        val origTransactionID = optional(attribute("origTransactionID"))
        val buySell = optional(attribute("buySell"))
        val clearingFirmID = optional(attribute("clearingFirmID"))
        val ibOrderID = optional(attribute("ibOrderID"))
        val transactionID = optional(attribute("transactionID"))
        val ibExecID = optional(attribute("ibExecID"))
        val relatedTransactionID = optional(attribute("relatedTransactionID"))
        val brokerageOrderID = optional(attribute("brokerageOrderID"))
        val orderReference = optional(attribute("orderReference"))
        val volatilityOrderLink = optional(attribute("volatilityOrderLink"))
        val exchOrderId = optional(attribute("exchOrderId"))
        val extExecID = optional(attribute("extExecID"))
        val orderTime = optional(attribute("orderTime"))
        val openDateTime = optional(attribute("openDateTime"))
        val holdingPeriodDateTime = optional(attribute("holdingPeriodDateTime"))
        val whenRealized = optional(attribute("whenRealized"))
        val whenReopened = optional(attribute("whenReopened"))
        val levelOfDetail = optional(attribute("levelOfDetail"))
        val changeInPrice = optional(attribute("changeInPrice"))
        val changeInQuantity = optional(attribute("changeInQuantity"))
        val orderType = optional(attribute("orderType"))
        val traderID = optional(attribute("traderID"))
        // isAPIOrder is registered like the other attributes. Any mapping to a boolean is not done
        // here.
        val isAPIOrder = optional(attribute("isAPIOrder"))
        val accruedInt = optional(attribute("accruedInt"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        val rtn = optional(attribute("rtn"))
        val initialInvestment = optional(attribute("initialInvestment"))
        // The returned lambda captures all the accessors declared above and calls each one only
        // when it is invoked. Every call builds a new AssetSummary from whatever the accessors
        // return at that moment. The same factory can be called again for a later element without
        // registering anything again.
        return {
            // Every argument is named and matches the local of the same name, so the order of the
            // locals does not matter for the mapping. To add a field, add both a registration
            // above and a named argument here. If AssetSummary gains a parameter with no default,
            // this call stops compiling until the new argument is supplied.
            AssetSummary(
                accountId = accountId(),
                acctAlias = acctAlias(),
                model = model(),
                currency = currency(),
                fxRateToBase = fxRateToBase(),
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
                tradeID = tradeID(),
                expiry = expiry(),
                relatedTradeID = relatedTradeID(),
                putCall = putCall(),
                reportDate = reportDate(),
                principalAdjustFactor = principalAdjustFactor(),
                dateTime = dateTime(),
                tradeDate = tradeDate(),
                settleDateTarget = settleDateTarget(),
                transactionType = transactionType(),
                exchange = exchange(),
                quantity = quantity(),
                tradePrice = tradePrice(),
                tradeMoney = tradeMoney(),
                proceeds = proceeds(),
                taxes = taxes(),
                ibCommission = ibCommission(),
                ibCommissionCurrency = ibCommissionCurrency(),
                netCash = netCash(),
                closePrice = closePrice(),
                openCloseIndicator = openCloseIndicator(),
                notes = notes(),
                cost = cost(),
                fifoPnlRealized = fifoPnlRealized(),
                mtmPnl = mtmPnl(),
                origTradePrice = origTradePrice(),
                origTradeDate = origTradeDate(),
                origTradeID = origTradeID(),
                origOrderID = origOrderID(),
                origTransactionID = origTransactionID(),
                buySell = buySell(),
                clearingFirmID = clearingFirmID(),
                ibOrderID = ibOrderID(),
                transactionID = transactionID(),
                ibExecID = ibExecID(),
                relatedTransactionID = relatedTransactionID(),
                brokerageOrderID = brokerageOrderID(),
                orderReference = orderReference(),
                volatilityOrderLink = volatilityOrderLink(),
                exchOrderId = exchOrderId(),
                extExecID = extExecID(),
                orderTime = orderTime(),
                openDateTime = openDateTime(),
                holdingPeriodDateTime = holdingPeriodDateTime(),
                whenRealized = whenRealized(),
                whenReopened = whenReopened(),
                levelOfDetail = levelOfDetail(),
                changeInPrice = changeInPrice(),
                changeInQuantity = changeInQuantity(),
                orderType = orderType(),
                traderID = traderID(),
                isAPIOrder = isAPIOrder(),
                accruedInt = accruedInt(),
                serialNumber = serialNumber(),
                deliveryType = deliveryType(),
                commodityType = commodityType(),
                fineness = fineness(),
                weight = weight(),
                rtn = rtn(),
                initialInvestment = initialInvestment()
            )
        }
    }
}
