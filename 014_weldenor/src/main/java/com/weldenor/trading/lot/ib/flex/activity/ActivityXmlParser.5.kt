/*
 * Builds typed records from the attributes and child elements of activity XML by wiring readers
 * onto a streaming handler. Each def function works in two phases. First it asks the handler for
 * one optional reader per attribute or child list. Then it returns a closure that, when called,
 * pulls the current value from each reader and builds the record. The closure reads nothing until
 * it is called, so its result depends on what the readers hold at that moment; the summary
 * definition repeats the same pattern for its nested child elements.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInNAV
import com.weldenor.trading.lot.ib.flex.activity.xml.FIFOPerformanceSummaryInBase
import com.weldenor.trading.lot.ib.flex.activity.xml.FIFOPerformanceSummaryUnderlying

/**
 * Holds no fields; both builders work only on the handler passed in, so one instance keeps no
 * state between elements or handlers.
 */
class ActivityXmlParser(
) {

    /**
     * Registers fifty-six attribute readers on the handler, one per constructor argument of
     * ChangeInNAV, and defers building the record to the returned closure. Each reader is wrapped
     * by optional with String as its type, so every field arrives as raw attribute text rather
     * than a number or date.
     */
    private fun defChangeInNAV(handler: CompoundHandler<*>): () -> ChangeInNAV {
        // Every val from here down holds a reader, not a value, and all of them are created now,
        // before the closure runs. The string passed to attribute is the only link between the XML
        // element and the constructor argument, so it must match the attribute name exactly,
        // including case, as in withholding871m.
        val accountId = handler.optional<String>(handler.attribute("accountId"))
        val acctAlias = handler.optional<String>(handler.attribute("acctAlias"))
        val model = handler.optional<String>(handler.attribute("model"))
        val currency = handler.optional<String>(handler.attribute("currency"))
        val fromDate = handler.optional<String>(handler.attribute("fromDate"))
        val toDate = handler.optional<String>(handler.attribute("toDate"))
        val startingValue = handler.optional<String>(handler.attribute("startingValue"))
        val mtm = handler.optional<String>(handler.attribute("mtm"))
        val mtmAtPaxos = handler.optional<String>(handler.attribute("mtmAtPaxos"))
        val realized = handler.optional<String>(handler.attribute("realized"))
        val changeInUnrealized = handler.optional<String>(handler.attribute("changeInUnrealized"))
        val costAdjustments = handler.optional<String>(handler.attribute("costAdjustments"))
        val transferredPnlAdjustments = handler.optional<String>(handler.attribute("transferredPnlAdjustments"))
        val depositsWithdrawals = handler.optional<String>(handler.attribute("depositsWithdrawals"))
        val carbonCredits = handler.optional<String>(handler.attribute("carbonCredits"))
        val donations = handler.optional<String>(handler.attribute("donations"))
        val internalCashTransfers = handler.optional<String>(handler.attribute("internalCashTransfers"))
        val paxosTransfers = handler.optional<String>(handler.attribute("paxosTransfers"))
        val excessFundSweep = handler.optional<String>(handler.attribute("excessFundSweep"))
        val assetTransfers = handler.optional<String>(handler.attribute("assetTransfers"))
        val debitCardActivity = handler.optional<String>(handler.attribute("debitCardActivity"))
        val billPay = handler.optional<String>(handler.attribute("billPay"))
        val grantActivity = handler.optional<String>(handler.attribute("grantActivity"))
        val dividends = handler.optional<String>(handler.attribute("dividends"))
        val withholdingTax = handler.optional<String>(handler.attribute("withholdingTax"))
        // The digits here are part of the attribute name and are kept verbatim, both in the lookup
        // string and in the constructor argument name.
        val withholding871m = handler.optional<String>(handler.attribute("withholding871m"))
        val withholdingTaxCollected = handler.optional<String>(handler.attribute("withholdingTaxCollected"))
        val changeInDividendAccruals = handler.optional<String>(handler.attribute("changeInDividendAccruals"))
        val interest = handler.optional<String>(handler.attribute("interest"))
        val changeInInterestAccruals = handler.optional<String>(handler.attribute("changeInInterestAccruals"))
        val brokerFees = handler.optional<String>(handler.attribute("brokerFees"))
        val changeInBrokerFeeAccruals = handler.optional<String>(handler.attribute("changeInBrokerFeeAccruals"))
        val advisorFees = handler.optional<String>(handler.attribute("advisorFees"))
        val clientFees = handler.optional<String>(handler.attribute("clientFees"))
        val otherFees = handler.optional<String>(handler.attribute("otherFees"))
        val feesReceivables = handler.optional<String>(handler.attribute("feesReceivables"))
        val commissions = handler.optional<String>(handler.attribute("commissions"))
        val commissionsAtPaxos = handler.optional<String>(handler.attribute("commissionsAtPaxos"))
        val referralFee = handler.optional<String>(handler.attribute("referralFee"))
        val commissionCreditsRedemption = handler.optional<String>(handler.attribute("commissionCreditsRedemption"))
        val commissionReceivables = handler.optional<String>(handler.attribute("commissionReceivables"))
        val forexCommissions = handler.optional<String>(handler.attribute("forexCommissions"))
        val transactionTax = handler.optional<String>(handler.attribute("transactionTax"))
        val taxReceivables = handler.optional<String>(handler.attribute("taxReceivables"))
        val salesTax = handler.optional<String>(handler.attribute("salesTax"))
        val billableSalesTax = handler.optional<String>(handler.attribute("billableSalesTax"))
        val softDollars = handler.optional<String>(handler.attribute("softDollars"))
        val netFxTrading = handler.optional<String>(handler.attribute("netFxTrading"))
        val fxTranslation = handler.optional<String>(handler.attribute("fxTranslation"))
        val linkingAdjustments = handler.optional<String>(handler.attribute("linkingAdjustments"))
        val other = handler.optional<String>(handler.attribute("other"))
        val endingValue = handler.optional<String>(handler.attribute("endingValue"))
        val twr = handler.optional<String>(handler.attribute("twr"))
        val corporateActionProceeds = handler.optional<String>(handler.attribute("corporateActionProceeds"))
        val changeInIncentiveCouponAccruals = handler.optional<String>(handler.attribute("changeInIncentiveCouponAccruals"))
        val otherIncome = handler.optional<String>(handler.attribute("otherIncome"))

        // Each call of this closure calls every reader once and passes the results straight into
        // the constructor with no parsing, trimming or defaults. Calling it twice builds two
        // separate ChangeInNAV objects from whatever the readers hold at each call. Adding a field
        // means adding both a reader above and a matching named argument here; because the
        // arguments are named, their order does not have to follow the reader order.
        return {ChangeInNAV(
            accountId = accountId.invoke(),
            acctAlias = acctAlias.invoke(),
            model = model.invoke(),
            currency = currency.invoke(),
            fromDate = fromDate.invoke(),
            toDate = toDate.invoke(),
            startingValue = startingValue.invoke(),
            mtm = mtm.invoke(),
            mtmAtPaxos = mtmAtPaxos.invoke(),
            realized = realized.invoke(),
            changeInUnrealized = changeInUnrealized.invoke(),
            costAdjustments = costAdjustments.invoke(),
            transferredPnlAdjustments = transferredPnlAdjustments.invoke(),
            depositsWithdrawals = depositsWithdrawals.invoke(),
            carbonCredits = carbonCredits.invoke(),
            donations = donations.invoke(),
            internalCashTransfers = internalCashTransfers.invoke(),
            paxosTransfers = paxosTransfers.invoke(),
            excessFundSweep = excessFundSweep.invoke(),
            assetTransfers = assetTransfers.invoke(),
            debitCardActivity = debitCardActivity.invoke(),
            billPay = billPay.invoke(),
            grantActivity = grantActivity.invoke(),
            dividends = dividends.invoke(),
            withholdingTax = withholdingTax.invoke(),
            withholding871m = withholding871m.invoke(),
            withholdingTaxCollected = withholdingTaxCollected.invoke(),
            changeInDividendAccruals = changeInDividendAccruals.invoke(),
            interest = interest.invoke(),
            changeInInterestAccruals = changeInInterestAccruals.invoke(),
            brokerFees = brokerFees.invoke(),
            changeInBrokerFeeAccruals = changeInBrokerFeeAccruals.invoke(),
            advisorFees = advisorFees.invoke(),
            clientFees = clientFees.invoke(),
            otherFees = otherFees.invoke(),
            feesReceivables = feesReceivables.invoke(),
            commissions = commissions.invoke(),
            commissionsAtPaxos = commissionsAtPaxos.invoke(),
            referralFee = referralFee.invoke(),
            commissionCreditsRedemption = commissionCreditsRedemption.invoke(),
            commissionReceivables = commissionReceivables.invoke(),
            forexCommissions = forexCommissions.invoke(),
            transactionTax = transactionTax.invoke(),
            taxReceivables = taxReceivables.invoke(),
            salesTax = salesTax.invoke(),
            billableSalesTax = billableSalesTax.invoke(),
            softDollars = softDollars.invoke(),
            netFxTrading = netFxTrading.invoke(),
            fxTranslation = fxTranslation.invoke(),
            linkingAdjustments = linkingAdjustments.invoke(),
            other = other.invoke(),
            endingValue = endingValue.invoke(),
            twr = twr.invoke(),
            corporateActionProceeds = corporateActionProceeds.invoke(),
            changeInIncentiveCouponAccruals = changeInIncentiveCouponAccruals.invoke(),
            otherIncome = otherIncome.invoke(),
        )}
    }

    /**
     * Unlike the flat attribute definition above, this one reads no attributes of its own and
     * collects only a list of nested FIFOPerformanceSummaryUnderlying elements.
     */
    private fun defFIFOPerformanceSummaryInBase(handler: CompoundHandler<*>): () -> FIFOPerformanceSummaryInBase {
        // list is given the child element name and a block whose receiver is passed to
        // defFIFOPerformanceSummaryUnderlying as its handler, so the nested definition registers
        // its readers on that receiver rather than directly on this handler. The optional wrapper
        // means the list reader can produce null instead of a list.
        val fIFOPerformanceSummariesUnderlying = handler.optional<List<FIFOPerformanceSummaryUnderlying>>(
            handler.list("FIFOPerformanceSummaryUnderlying") { defFIFOPerformanceSummaryUnderlying(this) }
        )

        // When the list reader yields null, the elvis substitutes an empty list, so the record's
        // list field is never null when built here. For example, a null result becomes listOf()
        // with size 0, while a reader holding three built children passes that list of three
        // through unchanged.
        return {FIFOPerformanceSummaryInBase(
            fIFOPerformanceSummariesUnderlying = fIFOPerformanceSummariesUnderlying.invoke() ?: listOf(),
        )}
    }

}
