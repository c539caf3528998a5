/*
 * Maps one Flex activity statement element onto a FlexStatement. The element's attributes and each
 * known child section are registered on a CompoundHandler, each by its XML name, and every
 * registration hands back a getter. The definition returns a closure that calls all those getters
 * and passes the results straight into the FlexStatement constructor. So there are two phases: the
 * definition runs once to set up the readers, and the values are only read later, when the
 * returned closure is called.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.single
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexStatement

/**
 * Holds the definition of the statement root; the nested def functions it calls for each section
 * are used here only by reference.
 */
class ActivityXmlParser {

    /**
     * Being an extension on CompoundHandler<*> lets attribute, single and optional register
     * against the handler for the current statement element. The return type is a factory rather
     * than a FlexStatement because no values exist yet while this runs.
     */
    private fun CompoundHandler<*>.defFlexStatement(): () -> FlexStatement {
        // The five statement attributes are looked up by their exact XML attribute names. Each one
        // is wrapped in optional, so the definition does not demand any of them.
        val accountId = optional(attribute("accountId"))
        val fromDate = optional(attribute("fromDate"))
        val toDate = optional(attribute("toDate"))
        val period = optional(attribute("period"))
        val whenGenerated = optional(attribute("whenGenerated"))
        // Each section is matched by its element name and parsed by its own def function. That
        // function is given to single as a lambda rather than called here, so single decides when
        // the nested definition is built.
        val accountInformation = optional(single("AccountInformation") { defAccountInformation() })
        val equitySummaryInBase = optional(single("EquitySummaryInBase") { defEquitySummaryInBase() })
        val changeInNAV = optional(single("ChangeInNAV") { defChangeInNAV() })
        // The string literal, not the Kotlin name, decides which child element is matched.
        // Renaming a val changes nothing that is read, but editing a literal changes which element
        // feeds that value.
        val fIFOPerformanceSummaryInBase =
                optional(single("FIFOPerformanceSummaryInBase") { defFIFOPerformanceSummaryInBase() })
        val mTMPerformanceSummaryInBase =
                optional(single("MTMPerformanceSummaryInBase") { defMTMPerformanceSummaryInBase() })
        val mTDYTDPerformanceSummary =
                optional(single("MTDYTDPerformanceSummary") { defMTDYTDPerformanceSummary() })
        val cashReport =
                optional(single("CashReport") { defCashReport() })
        val fdicInsuredDepositsByBank =
                optional(single("FdicInsuredDepositsByBank") { defFdicInsuredDepositsByBank() })
        val stmtFunds =
                optional(single("StmtFunds") { defStmtFunds() })
        val commissionCredits =
                optional(single("CommissionCredits") { defCommissionCredits() })
        val changeInPositionValues =
                optional(single("ChangeInPositionValues") { defChangeInPositionValues() })
        val openPositions =
                optional(single("OpenPositions") { defOpenPositions() })
        val hKIPOOpenSubscriptions =
                optional(single("HKIPOOpenSubscriptions") { defHKIPOOpenSubscriptions() })
        val complexPositions =
                optional(single("ComplexPositions") { defComplexPositions() })
        val netStockPositionSummary =
                optional(single("NetStockPositionSummary") { defNetStockPositionSummary() })
        val fxPositions =
                optional(single("FxPositions") { defFxPositions() })
        val trades =
                optional(single("Trades") { defTrades() })
        val transactionTaxes =
                optional(single("TransactionTaxes") { defTransactionTaxes() })
        // The element name here is the singular "OptionEAE" while the val is plural. Only the
        // literal matters for matching, and the val name matters only for its position in the
        // constructor call below.
        val optionEAEs =
                optional(single("OptionEAE") { defOptionEAEs() })
        val pendingExcercises =
                optional(single("PendingExcercises") { defPendingExcercises() })
        val tradeTransfers =
                optional(single("TradeTransfers") { defTradeTransfers() })
        val fxTransactions =
                optional(single("FxTransactions") { defFxTransactions() })
        val unsettledTransfers =
                optional(single("UnsettledTransfers") { defUnsettledTransfers() })
        val unbookedTrades =
                optional(single("UnbookedTrades") { defUnbookedTrades() })
        val routingCommissions =
                optional(single("RoutingCommissions") { defRoutingCommissions() })
        val unbundledCommissionDetails =
                optional(single("UnbundledCommissionDetails") { defUnbundledCommissionDetails() })
        val priorPeriodPositions =
                optional(single("PriorPeriodPositions") { defPriorPeriodPositions() })
        val iBGNoteTransactions =
                optional(single("IBGNoteTransactions") { defIBGNoteTransactions() })
        val corporateActions =
                optional(single("CorporateActions") { defCorporateActions() })
        val hKIPOSubscriptionActivity =
                optional(single("HKIPOSubscriptionActivity") { defHKIPOSubscriptionActivity() })
        val stockGrantActivities =
                optional(single("StockGrantActivities") { defStockGrantActivities() })
        val debitCardActivities =
                optional(single("DebitCardActivities") { defDebitCardActivities() })
        val softDollars =
                optional(single("SoftDollars") { defSoftDollars() })
        val cashTransactions =
                optional(single("CashTransactions") { defCashTransactions() })
        val salesTaxes =
                optional(single("SalesTaxes") { defSalesTaxes() })
        val cFDCharges =
                optional(single("CFDCharges") { defCFDCharges() })
        val interestAccruals =
                optional(single("InterestAccruals") { defInterestAccruals() })
        val tierInterestDetails =
                optional(single("TierInterestDetails") { defTierInterestDetails() })
        val hardToBorrowDetails =
                optional(single("HardToBorrowDetails") { defHardToBorrowDetails() })
        val sLBOpenContracts =
                optional(single("SLBOpenContracts") { defSLBOpenContracts() })
        val sLBCollaterals =
                optional(single("SLBCollaterals") { defSLBCollaterals() })
        val sLBActivities =
                optional(single("SLBActivities") { defSLBActivities() })
        val sLBFees =
                optional(single("SLBFees") { defSLBFees() })
        val incentiveCouponAccrualDetails =
                optional(single("IncentiveCouponAccrualDetails") { defIncentiveCouponAccrualDetails() })
        val transfers =
                optional(single("Transfers") { defTransfers() })
        val changeInDividendAccruals =
                optional(single("ChangeInDividendAccruals") { defChangeInDividendAccruals() })
        val openDividendAccruals =
                optional(single("OpenDividendAccruals") { defOpenDividendAccruals() })
        val securitiesInfo =
                optional(single("SecuritiesInfo") { defSecuritiesInfo() })
        // ConversionRates is the only section that must be present
        val conversionRates =
                single("ConversionRates") { defConversionRates() }
        // DepositsOnHold comes after ConversionRates both here and in the constructor call. When a
        // section is added or moved, the declaration list and the argument list must be edited
        // together.
        val depositsOnHold =
                optional(single("DepositsOnHold") { defDepositsOnHold() })

        // The getters are read only when this closure is called, and each one is read every time
        // it runs. Calling it twice calls each getter twice and builds two separate FlexStatement
        // objects from whatever values the getters give at that moment.
        return {
            // The arguments are positional, so their order must match FlexStatement's parameter
            // order exactly. If two neighbouring sections had the same type and were swapped, the
            // code would still compile but each value would land in the wrong field. For example,
            // swapping trades() and transactionTaxes() would put one section's data in the other's
            // slot if their types matched.
            FlexStatement(
                    accountId(),
                    fromDate(),
                    toDate(),
                    period(),
                    whenGenerated(),
                    accountInformation(),
                    equitySummaryInBase(),
                    changeInNAV(),
                    fIFOPerformanceSummaryInBase(),
                    mTMPerformanceSummaryInBase(),
                    mTDYTDPerformanceSummary(),
                    cashReport(),
                    fdicInsuredDepositsByBank(),
                    stmtFunds(),
                    commissionCredits(),
                    changeInPositionValues(),
                    openPositions(),
                    hKIPOOpenSubscriptions(),
                    complexPositions(),
                    netStockPositionSummary(),
                    fxPositions(),
                    trades(),
                    transactionTaxes(),
                    optionEAEs(),
                    pendingExcercises(),
                    tradeTransfers(),
                    fxTransactions(),
                    unsettledTransfers(),
                    unbookedTrades(),
                    routingCommissions(),
                    unbundledCommissionDetails(),
                    priorPeriodPositions(),
                    iBGNoteTransactions(),
                    corporateActions(),
                    hKIPOSubscriptionActivity(),
                    stockGrantActivities(),
                    debitCardActivities(),
                    softDollars(),
                    cashTransactions(),
                    salesTaxes(),
                    cFDCharges(),
                    interestAccruals(),
                    tierInterestDetails(),
                    hardToBorrowDetails(),
                    sLBOpenContracts(),
                    sLBCollaterals(),
                    sLBActivities(),
                    sLBFees(),
                    incentiveCouponAccrualDetails(),
                    transfers(),
                    changeInDividendAccruals(),
                    openDividendAccruals(),
                    securitiesInfo(),
                    conversionRates(),
                    depositsOnHold()
            )
        }
    }

}
