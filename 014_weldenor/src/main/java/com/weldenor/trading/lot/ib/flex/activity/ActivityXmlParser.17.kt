package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.Lot
import com.weldenor.trading.lot.ib.flex.activity.xml.TransactionTaxes

// Builds the lot and transaction-tax readers from XML attributes and child lists.
class ActivityXmlParser {

    /**
     * Works in two phases: calling it on a handler registers one reader per attribute name and
     * keeps the getter each one returns, and the lambda it returns later calls all those getters
     * to build a Lot. The two phases are linked only through the captured getters, so every
     * attribute a Lot needs must be registered here before the lambda is handed out.
     */
    private fun CompoundHandler<*>.defLot(): () -> Lot {
        // Each optional(attribute(...)) pair gives back a no-argument getter, and the string must
        // match the XML attribute name exactly, case included, since XML names are case-sensitive;
        // note mixed forms such as "securityID" next to "exchOrderId".
        val accountId = optional(attribute("accountId"))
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
        // an empty relatedTradeID is read as null
        val relatedTradeID = emptyAsNull(attribute("relatedTradeID"))
        // From here on every attribute goes back through optional, so relatedTradeID is the only
        // value in Lot that gets the empty-to-null treatment; an empty relatedTransactionID, for
        // example, is not passed through emptyAsNull.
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
        // The orig* attributes are registered like every other one, with no link to tradeID or
        // transactionID; any pairing between original and current identifiers is left to whoever
        // reads the Lot.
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
        val isAPIOrder = optional(attribute("isAPIOrder"))
        val accruedInt = optional(attribute("accruedInt"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        val rtn = optional(attribute("rtn"))
        val initialInvestment = optional(attribute("initialInvestment"))
        // The lambda captures the getters, not their values, so each Lot reflects what the getters
        // return at the moment the lambda runs, and each run calls every getter again.
        return {
            // Arguments are positional: all 84 values, 26 before relatedTradeID, relatedTradeID
            // itself and 57 after it, must stay in the exact order of Lot's constructor. Adding an
            // attribute means both registering a getter above and inserting its call at the
            // matching position here, or values shift into the wrong fields.
            Lot(
                accountId(), acctAlias(), model(), currency(), fxRateToBase(), assetCategory(), subCategory(), symbol(), description(), conid(), securityID(), securityIDType(), cusip(), isin(), figi(), listingExchange(), underlyingConid(), underlyingSymbol(),
                underlyingSecurityID(), underlyingListingExchange(), issuer(), issuerCountryCode(), multiplier(), strike(), tradeID(), expiry(), relatedTradeID(), putCall(), reportDate(), principalAdjustFactor(), dateTime(), tradeDate(),
                settleDateTarget(), transactionType(), exchange(), quantity(), tradePrice(), tradeMoney(), proceeds(), taxes(), ibCommission(), ibCommissionCurrency(), netCash(), closePrice(), openCloseIndicator(), notes(), cost(), fifoPnlRealized(), mtmPnl(), origTradePrice(), origTradeDate(), origTradeID(), origOrderID(), origTransactionID(),
                buySell(), clearingFirmID(), ibOrderID(), transactionID(), ibExecID(), relatedTransactionID(), brokerageOrderID(), orderReference(), volatilityOrderLink(), exchOrderId(), extExecID(), orderTime(), openDateTime(), holdingPeriodDateTime(), whenRealized(), whenReopened(), levelOfDetail(), changeInPrice(), changeInQuantity(),
                orderType(), traderID(), isAPIOrder(), accruedInt(), serialNumber(), deliveryType(), commodityType(), fineness(), weight(), rtn(), initialInvestment()
            )
        }
    }

    /**
     * Follows the same two-phase pattern as defLot, but for child elements rather than attributes:
     * it registers two named child lists on the handler and returns a lambda that assembles a
     * TransactionTaxes from their getters when called.
     */
    private fun CompoundHandler<*>.defTransactionTaxes(): () -> TransactionTaxes {
        // The element name passed to list selects which children are collected, and the block
        // passed alongside calls defTransactionTax for the items. Wrapping in optional makes the
        // getter nullable, which the elvis fallback in the returned lambda relies on.
        val transactionTax = optional(list("TransactionTax") { defTransactionTax() })
        // The detail list is keyed on "TransactionTaxDetail" and built with
        // defTransactionTaxDetail. It is the second constructor argument, so the getter order in
        // the returned lambda must stay taxes first, then details.
        val taxDetails = optional(list("TransactionTaxDetail") { defTransactionTaxDetail() })
        // missing child lists are read as empty lists
        return { TransactionTaxes(transactionTax() ?: listOf(), taxDetails() ?: listOf()) }
    }
}
