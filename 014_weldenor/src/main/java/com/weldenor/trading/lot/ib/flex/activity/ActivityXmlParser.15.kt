/*
 * Declares how the attributes of one XML element of activity data are read. A private extension on
 * CompoundHandler registers one reader per attribute name and returns a builder that turns those
 * readings into a SymbolSummary. Control runs in two phases. Registration happens once, when
 * defSymbolSummary is called on a handler. After that, each call of the returned builder reads
 * every registered value and passes them in one fixed order to the SymbolSummary constructor. The
 * handler is the only state the two phases share, and the builder keeps the reader locals alive by
 * capturing them.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.ib.flex.activity.xml.SymbolSummary

// Builds the parser for a symbol summary element: it registers a handler for each attribute
// and returns a function that assembles the SymbolSummary from the values read.
@Suppress("DuplicatedCode")
class ActivityXmlParser {

    /**
     * Because this is an extension on CompoundHandler<*>, it can only be called with a handler as
     * receiver, and each call repeats the whole registration on that receiver. The star projection
     * means the handler's type argument plays no part in this code.
     */
    private fun CompoundHandler<*>.defSymbolSummary(): () -> SymbolSummary {
        // Handlers are registered up front; the returned function only reads their values.
        val accountId = optional(attribute("accountId"))
        // The builder later invokes every local here with no arguments, so each one holds a reader
        // rather than the attribute's text. Each name string is passed verbatim and must match the
        // element's attribute spelling exactly, since XML attribute names are case sensitive
        // (compare securityID with exchOrderId).
        val acctAlias = optional(attribute("acctAlias"))
        val model = optional(attribute("model"))
        val currency = optional(attribute("currency"))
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
        val multiplier = optional(attribute("multiplier"))
        val strike = optional(attribute("strike"))
        val tradeID = optional(attribute("tradeID"))
        val expiry = optional(attribute("expiry"))
        // relatedTradeID is the only attribute in this list wrapped with emptyAsNull rather than
        // optional. Whatever distinction that wrapper makes applies to this field alone. Copying
        // this line as a template for a new attribute would carry that wrapper with it.
        val relatedTradeID = emptyAsNull(attribute("relatedTradeID"))
        val putCall = optional(attribute("putCall"))
        val reportDate = optional(attribute("reportDate"))
        val principalAdjustFactor = optional(attribute("principalAdjustFactor"))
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
        // Unlike relatedTradeID, this related identifier goes through optional, so the two
        // related-ID fields are not registered the same way.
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
        val isAPIOrder = optional(attribute("isAPIOrder"))
        val accruedInt = optional(attribute("accruedInt"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        val rtn = optional(attribute("rtn"))
        // This is the last registration. A new attribute needs a reader here and an argument at
        // the matching position in the SymbolSummary call below. Without both, the constructor
        // call breaks or the later values shift into the wrong fields.
        val initialInvestment = optional(attribute("initialInvestment"))
        // The lambda captures all the reader locals, and nothing is read until it is invoked.
        // Every invocation calls each reader again, left to right in argument order, and returns a
        // newly constructed SymbolSummary.
        return {
            // The arguments are positional, so their order must follow the constructor's parameter
            // order exactly. The list mirrors the registration order above, which makes a
            // misplaced line easy to spot. If two neighbouring parameters of the same type were
            // swapped here, the code would still compile but store each value in the other's
            // field.
            SymbolSummary(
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
                tradeID(),
                expiry(),
                relatedTradeID(),
                putCall(),
                reportDate(),
                principalAdjustFactor(),
                dateTime(),
                tradeDate(),
                settleDateTarget(),
                transactionType(),
                exchange(),
                quantity(),
                tradePrice(),
                tradeMoney(),
                proceeds(),
                taxes(),
                ibCommission(),
                ibCommissionCurrency(),
                netCash(),
                closePrice(),
                openCloseIndicator(),
                notes(),
                cost(),
                fifoPnlRealized(),
                mtmPnl(),
                origTradePrice(),
                origTradeDate(),
                origTradeID(),
                origOrderID(),
                origTransactionID(),
                buySell(),
                clearingFirmID(),
                ibOrderID(),
                transactionID(),
                ibExecID(),
                relatedTransactionID(),
                brokerageOrderID(),
                orderReference(),
                volatilityOrderLink(),
                exchOrderId(),
                extExecID(),
                orderTime(),
                openDateTime(),
                holdingPeriodDateTime(),
                whenRealized(),
                whenReopened(),
                levelOfDetail(),
                changeInPrice(),
                changeInQuantity(),
                orderType(),
                traderID(),
                isAPIOrder(),
                accruedInt(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
                rtn(),
                initialInvestment()
            )
        }
    }

}
