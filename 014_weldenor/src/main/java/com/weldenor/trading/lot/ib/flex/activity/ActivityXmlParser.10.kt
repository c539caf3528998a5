/*
 * Builds StAX parsing definitions for several activity-statement sections, each as an extension on
 * a CompoundHandler for the type it produces. Every def function works in two phases. First it
 * registers attribute readers and child-list readers on the handler and keeps the getter each
 * registration returns. Then it returns a builder lambda that calls those getters to assemble the
 * model object, so all registrations must happen in the def body before the builder runs.
 * Container sections such as StmtFunds, ChangeInPositionValues and OpenPositions nest per-element
 * definitions through list(...) and turn a missing list into an empty one, while
 * FdicInsuredDepositsByBank and CommissionCredits register nothing and just return their object.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInPositionValue
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInPositionValues
import com.weldenor.trading.lot.ib.flex.activity.xml.CommissionCredits
import com.weldenor.trading.lot.ib.flex.activity.xml.FdicInsuredDepositsByBank
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.StatementOfFundsLine
import com.weldenor.trading.lot.ib.flex.activity.xml.StmtFunds

/**
 * Suppresses unused-variable and redundant-explicit-type warnings across the whole object, so the
 * uniform declare-then-read pattern in every def function compiles without warnings.
 */
@Suppress("UNUSED_VARIABLE", "RedundantExplicitType")
object ActivityXmlParser {
    /**
     * Creates definitions for parsing [FdicInsuredDepositsByBank]
     */
    private fun CompoundHandler<FdicInsuredDepositsByBank>.defFdicInsuredDepositsByBank(): () -> FdicInsuredDepositsByBank = {
        FdicInsuredDepositsByBank
    }

    /**
     * Creates definitions for parsing [StmtFunds]
     */
    private fun CompoundHandler<StmtFunds>.defStmtFunds(): () -> StmtFunds {
        // Registers repeated StatementOfFundsLine children, each parsed by the nested definition
        // in the block; wrapping in optional makes the getter nullable, which the builder below
        // handles.
        val statementsOfFundsLine = optional(list("StatementOfFundsLine") {
            // Each list element gets its definitions from this call, so the list's element type is
            // StatementOfFundsLine.
            defStatementOfFundsLine()
        })
        // The builder reads the collected list only when called; with zero StatementOfFundsLine
        // children the getter yields null and the elvis turns it into listOf(), giving StmtFunds
        // an empty list rather than null.
        return {
            StmtFunds(
                statementsOfFundsLine() ?: listOf()
            )
        }
    }

    /**
     * Creates definitions for parsing [StatementOfFundsLine]
     */
    private fun CompoundHandler<StatementOfFundsLine>.defStatementOfFundsLine(): () -> StatementOfFundsLine {
        // All 56 attribute readers below are registered before the builder is returned; the order
        // in which they are registered does not affect the result, because the builder fetches
        // each one by its own getter.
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
        val `date` = optional(attribute("date"))
        val settleDate = optional(attribute("settleDate"))
        val activityCode = optional(attribute("activityCode"))
        val activityDescription = optional(attribute("activityDescription"))
        val tradeID = optional(attribute("tradeID"))
        // relatedTradeID is the only attribute in this definition wrapped with emptyAsNull instead
        // of optional; its getter is passed in the same constructor slot pattern as the others, so
        // changing this wrapper affects only this one field.
        val relatedTradeID = emptyAsNull(attribute("relatedTradeID"))
        val orderID = optional(attribute("orderID"))
        val buySell = optional(attribute("buySell"))
        val tradeQuantity = optional(attribute("tradeQuantity"))
        val tradePrice = optional(attribute("tradePrice"))
        val tradeGross = optional(attribute("tradeGross"))
        val tradeCommission = optional(attribute("tradeCommission"))
        val tradeTax = optional(attribute("tradeTax"))
        val debit = optional(attribute("debit"))
        val credit = optional(attribute("credit"))
        val amount = optional(attribute("amount"))
        val tradeCode = optional(attribute("tradeCode"))
        val balance = optional(attribute("balance"))
        val levelOfDetail = optional(attribute("levelOfDetail"))
        val transactionID = optional(attribute("transactionID"))
        val origTransactionID = optional(attribute("origTransactionID"))
        val relatedTransactionID = optional(attribute("relatedTransactionID"))
        val actionID = optional(attribute("actionID"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        // The builder captures the 56 getters and calls each one when a line is assembled, not
        // when the definition is created.
        return {
            // Arguments are positional, so their order must match StatementOfFundsLine's parameter
            // order exactly; swapping two same-typed values such as debit and credit would still
            // compile but would put each value in the wrong field.
            StatementOfFundsLine(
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
                reportDate(),
                `date`(),
                settleDate(),
                activityCode(),
                activityDescription(),
                tradeID(),
                relatedTradeID(),
                orderID(),
                buySell(),
                tradeQuantity(),
                tradePrice(),
                tradeGross(),
                tradeCommission(),
                tradeTax(),
                debit(),
                credit(),
                amount(),
                tradeCode(),
                balance(),
                levelOfDetail(),
                transactionID(),
                origTransactionID(),
                relatedTransactionID(),
                actionID(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight()
            )
        }
    }

    /**
     * Creates definitions for parsing [CommissionCredits]
     */
    private fun CompoundHandler<CommissionCredits>.defCommissionCredits(): () -> CommissionCredits = {
        CommissionCredits
    }

    /**
     * Creates definitions for parsing [ChangeInPositionValues]
     */
    private fun CompoundHandler<ChangeInPositionValues>.defChangeInPositionValues(): () -> ChangeInPositionValues {
        // Registers repeated ChangeInPositionValue children through the nested definition; as with
        // the funds lines, optional makes the getter return a nullable list.
        val changeInPositionValues = optional(list("ChangeInPositionValue") {
            defChangeInPositionValue()
        })
        // An absent or empty section still yields a usable object: a null list becomes listOf(),
        // so ChangeInPositionValues never holds null.
        return {
            ChangeInPositionValues(
                changeInPositionValues() ?: listOf()
            )
        }
    }

    /**
     * Creates definitions for parsing [ChangeInPositionValue]
     */
    private fun CompoundHandler<ChangeInPositionValue>.defChangeInPositionValue(): () -> ChangeInPositionValue {
        // Seventeen optional attribute readers, one per constructor parameter, all taken from the
        // ChangeInPositionValue element's own attributes.
        val accountId = optional(attribute("accountId"))
        val acctAlias = optional(attribute("acctAlias"))
        val model = optional(attribute("model"))
        val currency = optional(attribute("currency"))
        val assetCategory = optional(attribute("assetCategory"))
        val priorPeriodValue = optional(attribute("priorPeriodValue"))
        val transactions = optional(attribute("transactions"))
        val mtmPriorPeriodPositions = optional(attribute("mtmPriorPeriodPositions"))
        val mtmTransactions = optional(attribute("mtmTransactions"))
        val corporateActions = optional(attribute("corporateActions"))
        val other = optional(attribute("other"))
        val accountTransfers = optional(attribute("accountTransfers"))
        val linkingAdjustments = optional(attribute("linkingAdjustments"))
        val fxTranslationPnl = optional(attribute("fxTranslationPnl"))
        val futurePriceAdjustments = optional(attribute("futurePriceAdjustments"))
        val settledCash = optional(attribute("settledCash"))
        val endOfPeriodValue = optional(attribute("endOfPeriodValue"))
        // The getters are only read inside this lambda, after the element's attributes have been
        // collected by the handler.
        return {
            // Positional arguments again: the 17 values must stay in the same order as
            // ChangeInPositionValue's parameters, e.g. priorPeriodValue sixth and endOfPeriodValue
            // last.
            ChangeInPositionValue(
                accountId(),
                acctAlias(),
                model(),
                currency(),
                assetCategory(),
                priorPeriodValue(),
                transactions(),
                mtmPriorPeriodPositions(),
                mtmTransactions(),
                corporateActions(),
                other(),
                accountTransfers(),
                linkingAdjustments(),
                fxTranslationPnl(),
                futurePriceAdjustments(),
                settledCash(),
                endOfPeriodValue()
            )
        }
    }

    /**
     * Creates definitions for parsing [OpenPositions]
     */
    private fun CompoundHandler<OpenPositions>.defOpenPositions(): () -> OpenPositions {
        // Registers repeated OpenPosition children, each built by defOpenPosition; the optional
        // wrapper makes the getter nullable like the other container sections.
        val openPositions = optional(list("OpenPosition") {
            defOpenPosition()
        })
        // With no OpenPosition children the getter gives null, and the elvis makes OpenPositions
        // receive an empty list instead.
        return {
            OpenPositions(
                openPositions() ?: listOf()
            )
        }
    }
}
