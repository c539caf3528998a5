/*
 * Maps the attributes of one trade element, read through a StAX-based CompoundHandler, onto a
 * Trade value. The single extension method works in two phases. First it registers one attribute
 * handle per field on the handler, wrapping many in optional and some in a type conversion, and
 * returns a closure. Later, calling that closure invokes every handle in turn and passes the
 * results by position to the Trade constructor. So registration has to happen before the handler
 * reads an element, and the closure runs once that element's values have been read.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.ib.flex.activity.xml.Trade

/**
 * Has no fields or state of its own. Every handle below is a local of one defTrade call and lives
 * on only through the closure it returns.
 */
public class ActivityXmlParser {
    // Registers the handlers for the attributes of one trade element and
    // returns a supplier that builds the Trade from the values read.
    private fun CompoundHandler<*>.defTrade(): () -> Trade {
        // Handles are declared in the same order as the constructor arguments at the end. Keeping
        // both lists aligned makes the positional call easy to check against this block.
        val accountId = attribute("accountId")
        // Most fields are wrapped in optional, while accountId, currency, conid,
        // ibCommissionCurrency and ibExecID are among those used bare. Moving a field between the
        // two forms can change how a missing or empty attribute is handled, so keep each field's
        // form when editing.
        val acctAlias = optional(attribute("acctAlias"))
        val model = optional(attribute("model"))
        val currency = attribute("currency")
        // fxRateToBase, multiplier, quantity and tradePrice go through toXBigNum without optional,
        // whereas strike further down uses toXBigNumOrNull. The numeric fields therefore rely on
        // different conversion helpers.
        val fxRateToBase = attribute("fxRateToBase").toXBigNum()
        val assetCategory = optional(attribute("assetCategory"))
        val subCategory = optional(attribute("subCategory"))
        val symbol = optional(attribute("symbol"))
        val description = optional(attribute("description"))
        val conid = attribute("conid").toInt()
        val securityID = optional(attribute("securityID"))
        val securityIDType = optional(attribute("securityIDType"))
        val cusip = optional(attribute("cusip"))
        val isin = optional(attribute("isin"))
        val figi = optional(attribute("figi"))
        val listingExchange = optional(attribute("listingExchange"))
        // underlyingConid is converted with toIntOrNull, while conid above uses toInt. The two
        // identifiers are handled by different helpers, and this one is read from an attribute
        // spelled with a lowercase "id".
        val underlyingConId = attribute("underlyingConid").toIntOrNull()
        val underlyingSymbol = optional(attribute("underlyingSymbol"))
        val underlyingSecurityID = optional(attribute("underlyingSecurityID"))
        val underlyingListingExchange = optional(attribute("underlyingListingExchange"))
        val issuer = optional(attribute("issuer"))
        val issuerCountryCode = optional(attribute("issuerCountryCode"))
        val multiplier = attribute("multiplier").toXBigNum()
        val strike = attribute("strike").toXBigNumOrNull()
        val tradeID = optional(attribute("tradeID"))
        // expiry and reportDate are converted to LocalDate inside optional, while tradeDate below
        // uses the same conversion without optional.
        val expiry = optional(attribute("expiry").toLocalDate())
        // relatedTradeID is the only field here passed through emptyAsNull rather than optional or
        // a typed conversion.
        val relatedTradeID = attribute("relatedTradeID").emptyAsNull()
        // An empty text gives null. Otherwise only the exact texts "P" and "C" are accepted. Any other value, including lowercase
        // letters, makes the conversion throw IllegalArgumentException naming the text, so
        // building the trade fails.
        val putCall = attribute("putCall").custom { text ->
            when (text) {
                "P" -> Right.PUT
                "C" -> Right.CALL
                "" -> null
                else -> throw IllegalArgumentException("Unknown put/call: $text")
            }
        }
        val reportDate = optional(attribute("reportDate").toLocalDate())
        val principalAdjustFactor = optional(attribute("principalAdjustFactor"))
        // dateTime is parsed as a local date-time first and then turned into an Instant by
        // toInstantWithFlexDefaultTimeZone. The value passed to Trade is therefore an Instant, not
        // a local date-time.
        val dateTime = attribute("dateTime").toLocalDateTime().toInstantWithFlexDefaultTimeZone()
        val tradeDate = attribute("tradeDate").toLocalDate()
        val settleDateTarget = optional(attribute("settleDateTarget"))
        val transactionType = optional(attribute("transactionType"))
        val exchange = optional(attribute("exchange"))
        val quantity = attribute("quantity").toXBigNum()
        val tradePrice = attribute("tradePrice").toXBigNum()
        val tradeMoney = optional(attribute("tradeMoney"))
        val proceeds = optional(attribute("proceeds"))
        val taxes = optional(attribute("taxes"))
        // ibCommission is converted to a number inside optional, while its currency on the next
        // line stays a bare attribute.
        val ibCommission = optional(attribute("ibCommission").toXBigNum())
        val ibCommissionCurrency = attribute("ibCommissionCurrency")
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
        // ibExecID is one of the few identifier fields registered without optional. All of its
        // neighbours, transactionID, brokerageOrderID and the others, are wrapped.
        val ibExecID = attribute("ibExecID")
        val relatedTransactionID = optional(attribute("relatedTransactionID"))
        val brokerageOrderID = optional(attribute("brokerageOrderID"))
        val orderReference = optional(attribute("orderReference"))
        val volatilityOrderLink = optional(attribute("volatilityOrderLink"))
        val exchOrderId = optional(attribute("exchOrderId"))
        val extExecID = optional(attribute("extExecID"))
        val orderTime = optional(attribute("orderTime"))
        // openDateTime, holdingPeriodDateTime, orderTime and the other date-like texts in this
        // group stay unconverted. Only dateTime, tradeDate, reportDate and expiry receive a date
        // conversion here.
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
        val positionActionID = optional(attribute("positionActionID"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        val rtn = optional(attribute("rtn"))
        val initialInvestment = optional(attribute("initialInvestment"))
        // Each run of this closure invokes every handle again and constructs a new Trade. It holds
        // no state between runs besides the captured handles.
        return {
            // Arguments are positional, so a field added or removed above has to be added or
            // removed at the same place here and in Trade's constructor. Swapping two fields of
            // the same type would still compile and silently put values under the wrong names.
            Trade(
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
                underlyingConId(),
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
                positionActionID(),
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
