/*
 * Builds readers that turn one element's attributes into either a Transfer or a TransferLot, using
 * a CompoundHandler supplied by the caller. Each def function runs once against a handler and
 * creates one optional attribute handle per name. It then returns a lambda that closes over those
 * handles. Calling the lambda invokes every handle and passes the results positionally to the
 * constructor, so values are taken when the lambda runs, not when the def function runs. The two
 * functions request the same attribute names and differ only in where a few of them sit in the
 * argument list.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.ib.flex.activity.xml.Transfer
import com.weldenor.trading.lot.ib.flex.activity.xml.TransferLot

/**
 * Holds only private extension functions on CompoundHandler, so these definitions are reachable
 * only from inside this class.
 */
class ActivityXmlParser {

    // Reads each attribute of the element as optional and returns a factory that
    // assembles the Transfer from the collected values.
    private fun CompoundHandler<*>.defTransfer(): () -> Transfer {
        // Every optional(...) call happens here, once per defTransfer call, while reading the
        // values waits for the returned lambda; the handles created now are captured by that
        // lambda and shared by all of its invocations.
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

        // Attribute names are matched as written, and XML attribute names are case-sensitive, so
        // securityID and securityId would count as different attributes.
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
        val expiry = optional(attribute("expiry"))
        val putCall = optional(attribute("putCall"))
        val principalAdjustFactor = optional(attribute("principalAdjustFactor"))

        val reportDate = optional(attribute("reportDate"))

        // date and dateTime are kept as two independent handles; nothing in this function derives
        // one from the other, so an element that carries only one of them leaves the other to
        // whatever optional yields for that name.
        val date = optional(attribute("date"))
        val dateTime = optional(attribute("dateTime"))

        val type = optional(attribute("type"))
        val direction = optional(attribute("direction"))

        val company = optional(attribute("company"))

        val account = optional(attribute("account"))
        val accountName = optional(attribute("accountName"))

        val deliveringBroker = optional(attribute("deliveringBroker"))

        // quantity, transferPrice and the amounts below are requested exactly like the text
        // attributes; this function does no parsing or conversion, so any numeric handling happens
        // outside it.
        val quantity = optional(attribute("quantity"))
        val transferPrice = optional(attribute("transferPrice"))

        val positionAmount = optional(attribute("positionAmount"))
        val positionAmountInBase = optional(attribute("positionAmountInBase"))
        val pnlAmount = optional(attribute("pnlAmount"))
        val pnlAmountInBase = optional(attribute("pnlAmountInBase"))

        val cashTransfer = optional(attribute("cashTransfer"))

        val code = optional(attribute("code"))
        val clientReference = optional(attribute("clientReference"))
        val transactionID = optional(attribute("transactionID"))
        val levelOfDetail = optional(attribute("levelOfDetail"))

        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))

        val settleDate = optional(attribute("settleDate"))

        // These two follow settleDate and are passed last, matching their place in the Transfer
        // argument list; in defTransferLot they are passed before serialNumber instead.
        val positionInstructionID = optional(attribute("positionInstructionID"))
        val positionInstructionSetID = optional(attribute("positionInstructionSetID"))

        // The lambda captures the handles, not their values, so each call reads them again and
        // reflects whatever they hold at that moment.
        return {
            // Arguments are positional, so their order must match the Transfer constructor
            // exactly; if two neighbouring parameters such as symbol and description share a type,
            // swapping them would still compile and silently misassign values. The order of the
            // val declarations above has no effect on the result.
            Transfer(
                accountId(), acctAlias(), model(), currency(), fxRateToBase(),
                assetCategory(), subCategory(), symbol(), description(), conid(),
                securityID(), securityIDType(), cusip(), isin(), figi(),
                listingExchange(), underlyingConid(), underlyingSymbol(), underlyingSecurityID(), underlyingListingExchange(),
                issuer(), issuerCountryCode(), multiplier(), strike(), expiry(), putCall(), principalAdjustFactor(),
                reportDate(), date(), dateTime(), type(), direction(),
                company(), account(), accountName(), deliveringBroker(),
                quantity(), transferPrice(),
                positionAmount(), positionAmountInBase(), pnlAmount(), pnlAmountInBase(),
                cashTransfer(),
                code(), clientReference(), transactionID(), levelOfDetail(),
                serialNumber(), deliveryType(), commodityType(), fineness(), weight(),
                settleDate(),
                positionInstructionID(), positionInstructionSetID()
            )
        }
    }

    // Reads each attribute of the element as optional and returns a factory that
    // assembles the TransferLot from the collected values.
    private fun CompoundHandler<*>.defTransferLot(): () -> TransferLot {
        // Creates handles for the same attribute names as defTransfer, one by one; an attribute
        // added to one function is not picked up by the other, so both need editing for the two
        // records to stay aligned.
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
        val expiry = optional(attribute("expiry"))
        val putCall = optional(attribute("putCall"))
        val principalAdjustFactor = optional(attribute("principalAdjustFactor"))

        val reportDate = optional(attribute("reportDate"))

        val date = optional(attribute("date"))
        val dateTime = optional(attribute("dateTime"))

        // Declaring settleDate here, earlier than in defTransfer, changes nothing by itself; what
        // matters is that it is passed right after dateTime in the TransferLot call.
        val settleDate = optional(attribute("settleDate"))

        val type = optional(attribute("type"))
        val direction = optional(attribute("direction"))

        val company = optional(attribute("company"))

        val account = optional(attribute("account"))
        val accountName = optional(attribute("accountName"))

        val deliveringBroker = optional(attribute("deliveringBroker"))

        val quantity = optional(attribute("quantity"))
        val transferPrice = optional(attribute("transferPrice"))

        val positionAmount = optional(attribute("positionAmount"))
        val positionAmountInBase = optional(attribute("positionAmountInBase"))
        val pnlAmount = optional(attribute("pnlAmount"))
        val pnlAmountInBase = optional(attribute("pnlAmountInBase"))

        val cashTransfer = optional(attribute("cashTransfer"))

        val code = optional(attribute("code"))
        val clientReference = optional(attribute("clientReference"))
        val transactionID = optional(attribute("transactionID"))
        val levelOfDetail = optional(attribute("levelOfDetail"))

        // The position instruction handles are declared before serialNumber here, matching the
        // order in which they are passed below.
        val positionInstructionID = optional(attribute("positionInstructionID"))
        val positionInstructionSetID = optional(attribute("positionInstructionSetID"))

        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))

        // As in defTransfer, no attribute value is read until this lambda is invoked.
        return {
            // Compared with the Transfer call, settleDate moves up to follow dateTime, and the two
            // position instruction IDs come before serialNumber. For example, the 31st argument is
            // settleDate() here but type() in defTransfer. Copying the argument list from
            // defTransfer unchanged would therefore shift values into the wrong TransferLot
            // parameters.
            TransferLot(
                accountId(), acctAlias(), model(), currency(), fxRateToBase(),
                assetCategory(), subCategory(), symbol(), description(), conid(),
                securityID(), securityIDType(), cusip(), isin(), figi(),
                listingExchange(), underlyingConid(), underlyingSymbol(), underlyingSecurityID(), underlyingListingExchange(),
                issuer(), issuerCountryCode(), multiplier(), strike(), expiry(), putCall(), principalAdjustFactor(),
                reportDate(), date(), dateTime(), settleDate(), type(), direction(),
                company(), account(), accountName(), deliveringBroker(),
                quantity(), transferPrice(),
                positionAmount(), positionAmountInBase(), pnlAmount(), pnlAmountInBase(),
                cashTransfer(),
                code(), clientReference(), transactionID(), levelOfDetail(),
                positionInstructionID(), positionInstructionSetID(),
                serialNumber(), deliveryType(), commodityType(), fineness(), weight()
            )
        }
    }

}
