/*
 * Builds the parsing steps for several elements of an activity XML document on top of a streaming
 * CompoundHandler. Each private extension runs against the handler of the element being parsed. It
 * first registers one attribute handler per expected attribute name, or one list handler per
 * repeated child element, and keeps the accessor each registration returns. The closure it returns
 * then reads every accessor and assembles the typed result, so registration comes before the
 * element is read and the closure only yields a complete value once the handler has seen that
 * element. Container elements hand each repeated child to another builder through list, nesting
 * the same two-phase pattern.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.IncentiveCouponAccrualDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBActivity
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBFee
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBFees
import com.weldenor.trading.lot.ib.flex.activity.xml.Transfers

/**
 * The shown members keep no state in the class itself; all parsed data lives in the accessors
 * captured by the closures the builders return, so each builder call sets up its own separate set
 * of handlers.
 */
class ActivityXmlParser {

    // Each def* builder registers the element's attribute and child handlers and returns
    // a factory that creates the parsed value from what those handlers collected.
    private fun CompoundHandler<*>.defSLBActivity(): () -> SLBActivity {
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
        // date, slbTransactionId and activityDescription set this element apart from SLBFee, which
        // reads valueDate, startDate and fee attributes instead. The 27 attributes above are
        // identical in both builders.
        val date = optional(attribute("date"))
        val slbTransactionId = optional(attribute("slbTransactionId"))
        val activityDescription = optional(attribute("activityDescription"))
        val type = optional(attribute("type"))
        val exchange = optional(attribute("exchange"))
        val quantity = optional(attribute("quantity"))
        val collateralAmount = optional(attribute("collateralAmount"))
        // The three mark attributes are read only for SLBActivity, and the fee builder has no
        // counterpart for them.
        val markQuantity = optional(attribute("markQuantity"))
        val markPriorPrice = optional(attribute("markPriorPrice"))
        val markCurrentPrice = optional(attribute("markCurrentPrice"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        // The closure calls each accessor when it is invoked, not at registration, so it reflects
        // whatever the handlers have captured by then. Calling it twice rebuilds the object from
        // the same accessors.
        return {
            SLBActivity(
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
                    expiry = expiry(),
                    putCall = putCall(),
                    principalAdjustFactor = principalAdjustFactor(),
                    date = date(),
                    slbTransactionId = slbTransactionId(),
                    activityDescription = activityDescription(),
                    type = type(),
                    exchange = exchange(),
                    quantity = quantity(),
                    collateralAmount = collateralAmount(),
                    markQuantity = markQuantity(),
                    markPriorPrice = markPriorPrice(),
                    markCurrentPrice = markCurrentPrice(),
                    serialNumber = serialNumber(),
                    deliveryType = deliveryType(),
                    commodityType = commodityType(),
                    fineness = fineness(),
                    weight = weight()
            )
        }
    }

    /**
     * Acts as a container for repeated SLBFee children and registers no attribute handlers of its
     * own, so attributes on the enclosing element are not read here.
     */
    private fun CompoundHandler<*>.defSLBFees(): () -> SLBFees {
        // Registers a list handler for child elements named SLBFee and uses defSLBFee as the
        // builder for each entry, so every fee is parsed with the same attribute set.
        val sLBFees = optional(list("SLBFee") { defSLBFee() })
        return {
            // A missing SLBFee list collapses to an empty list, so consumers never see null. An
            // element with no SLBFee children gives SLBFees(sLBFee = []), and two children give a
            // two-item list.
            SLBFees(
                    sLBFee = sLBFees() ?: emptyList()
            )
        }
    }

    /**
     * Follows the same two-phase pattern as defSLBActivity with 51 optional attributes. The first
     * 27 names and the last five names match that builder exactly, so renaming one of these shared
     * attributes in the XML means changing it in both builders.
     */
    private fun CompoundHandler<*>.defSLBFee(): () -> SLBFee {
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
        // valueDate and startDate take the place of the single date attribute used for activity
        // rows.
        val valueDate = optional(attribute("valueDate"))
        val startDate = optional(attribute("startDate"))
        val type = optional(attribute("type"))
        val exchange = optional(attribute("exchange"))
        val quantity = optional(attribute("quantity"))
        val collateralAmount = optional(attribute("collateralAmount"))
        // The rate, fee and charge attributes are passed through as read. No totals are checked
        // here, so totalCharges is never compared against fee, carryCharge and ticketCharge.
        val feeRate = optional(attribute("feeRate"))
        val fee = optional(attribute("fee"))
        val carryCharge = optional(attribute("carryCharge"))
        val ticketCharge = optional(attribute("ticketCharge"))
        val totalCharges = optional(attribute("totalCharges"))
        val marketFeeRate = optional(attribute("marketFeeRate"))
        val grossLendFee = optional(attribute("grossLendFee"))
        val netLendFeeRate = optional(attribute("netLendFeeRate"))
        val netLendFee = optional(attribute("netLendFee"))
        val code = optional(attribute("code"))
        // fromAcct and toAcct are read independently of each other; nothing here requires both or
        // compares them with accountId.
        val fromAcct = optional(attribute("fromAcct"))
        val toAcct = optional(attribute("toAcct"))
        val uniqueID = optional(attribute("uniqueID"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        // Maps every accessor into the constructor by name. Adding an attribute means adding both
        // a registration above and an argument here; otherwise the registered value is never used.
        return {
            SLBFee(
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
                    expiry = expiry(),
                    putCall = putCall(),
                    principalAdjustFactor = principalAdjustFactor(),
                    valueDate = valueDate(),
                    startDate = startDate(),
                    type = type(),
                    exchange = exchange(),
                    quantity = quantity(),
                    collateralAmount = collateralAmount(),
                    feeRate = feeRate(),
                    fee = fee(),
                    carryCharge = carryCharge(),
                    ticketCharge = ticketCharge(),
                    totalCharges = totalCharges(),
                    marketFeeRate = marketFeeRate(),
                    grossLendFee = grossLendFee(),
                    netLendFeeRate = netLendFeeRate(),
                    netLendFee = netLendFee(),
                    code = code(),
                    fromAcct = fromAcct(),
                    toAcct = toAcct(),
                    uniqueID = uniqueID(),
                    serialNumber = serialNumber(),
                    deliveryType = deliveryType(),
                    commodityType = commodityType(),
                    fineness = fineness(),
                    weight = weight()
            )
        }
    }

    /**
     * Registers no handlers on the receiver, so nothing from this element's attributes or children
     * reaches the result.
     */
    private fun CompoundHandler<*>.defIncentiveCouponAccrualDetails(): () -> IncentiveCouponAccrualDetails {
        return {
            // IncentiveCouponAccrualDetails is referenced without a constructor call, so every
            // invocation returns the same single instance whatever the input.
            IncentiveCouponAccrualDetails
        }
    }

    /**
     * Registers the two repeated child kinds separately, so either Transfer or TransferLot
     * children can be absent without affecting the other list.
     */
    private fun CompoundHandler<*>.defTransfers(): () -> Transfers {
        // Transfer entries are built by defTransfer and TransferLot entries by defTransferLot,
        // each through its own list handler.
        val transfer = optional(list("Transfer") { defTransfer() })
        val transferLot = optional(list("TransferLot") { defTransferLot() })
        // Both lists default to empty when absent. For example, an element with three Transfer
        // children and no TransferLot children gives a transfer list of size 3 and an empty
        // transferLot.
        return {
            Transfers(
                    transfer = transfer() ?: emptyList(),
                    transferLot = transferLot() ?: emptyList()
            )
        }
    }
}
