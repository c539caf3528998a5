/*
 * Builds deferred readers for an XML statement on a CompoundHandler. The root function registers
 * one element named FlexQueryResponse and returns a function that later reads and casts that
 * element's value. Every other function except two string converters passes the handler it
 * receives, unchanged, to another def function and returns the no-argument function that call
 * produces. The object has no fields, so all parse state lives in the handler threaded through
 * these calls. The two converters map an option right code to a Right value or null.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.SingleHandler
import com.weldenor.trading.lot.common.stax.single
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexQueryResponse

/**
 * Small lambda helpers that hand each nested element's parser on to its parent element.
 */
object ActivityXmlParser {
    /**
     * Entry point of the chain: the only function here that names an XML element itself and the
     * only one that casts a result to a concrete type.
     */
    private fun defDocumentLambda0(handler: CompoundHandler): () -> FlexQueryResponse {
        // The single call runs now, while the handler is being set up, and registers
        // defDocumentLambda0_0 as the builder for the FlexQueryResponse element; the returned
        // SingleHandler is captured by the lambda below.
        val flexQueryResponse: SingleHandler = handler.single("FlexQueryResponse", ::defDocumentLambda0_0)
        // The cast runs only when the returned function is invoked, so it reads whatever the
        // SingleHandler yields at that later time; a null or non-FlexQueryResponse value makes
        // this cast throw instead of returning.
        return { flexQueryResponse.invoke() as FlexQueryResponse }
    }

    /**
     * Expression body compiles only because defFlexStatements returns a no-argument function
     * assignable to () -> Any?; the value type is erased to Any?, so whoever invokes the result
     * must cast it, as defDocumentLambda0 does for the root.
     */
    private fun defFlexQueryResponseLambda0(handler: CompoundHandler): () -> Any? =
        defFlexStatements(handler)

    /**
     * Same pattern as the wrapper above: no state and no logic of its own, so calling it twice
     * calls defFlexStatement twice with the same handler.
     */
    private fun defFlexStatementsLambda0(handler: CompoundHandler): () -> Any? =
        defFlexStatement(handler)

    /**
     * Start of the 50 FlexStatement wrappers, numbered 0 to 49, each forwarding the same handler
     * to a different def function; adding a section means adding a wrapper with the next free
     * index and one delegate.
     */
    private fun defFlexStatementLambda0(handler: CompoundHandler): () -> Any? =
        defAccountInformation(handler)

    /**
     * Every FlexStatement wrapper shares the handler instance it is given, so any registration its
     * delegate makes lands on that same CompoundHandler.
     */
    private fun defFlexStatementLambda1(handler: CompoundHandler): () -> Any? =
        defEquitySummaryInBase(handler)

    private fun defFlexStatementLambda2(handler: CompoundHandler): () -> Any? =
        defChangeInNAV(handler)

    private fun defFlexStatementLambda3(handler: CompoundHandler): () -> Any? =
        defFIFOPerformanceSummaryInBase(handler)

    private fun defFlexStatementLambda4(handler: CompoundHandler): () -> Any? =
        defMTMPerformanceSummaryInBase(handler)

    private fun defFlexStatementLambda5(handler: CompoundHandler): () -> Any? =
        defMTDYTDPerformanceSummary(handler)

    private fun defFlexStatementLambda6(handler: CompoundHandler): () -> Any? =
        defCashReport(handler)

    private fun defFlexStatementLambda7(handler: CompoundHandler): () -> Any? =
        defFdicInsuredDepositsByBank(handler)

    private fun defFlexStatementLambda8(handler: CompoundHandler): () -> Any? =
        defStmtFunds(handler)

    private fun defFlexStatementLambda9(handler: CompoundHandler): () -> Any? =
        defCommissionCredits(handler)

    private fun defFlexStatementLambda10(handler: CompoundHandler): () -> Any? =
        defChangeInPositionValues(handler)

    private fun defFlexStatementLambda11(handler: CompoundHandler): () -> Any? =
        defOpenPositions(handler)

    private fun defFlexStatementLambda12(handler: CompoundHandler): () -> Any? =
        defHKIPOOpenSubscriptions(handler)

    private fun defFlexStatementLambda13(handler: CompoundHandler): () -> Any? =
        defComplexPositions(handler)

    private fun defFlexStatementLambda14(handler: CompoundHandler): () -> Any? =
        defNetStockPositionSummary(handler)

    private fun defFlexStatementLambda15(handler: CompoundHandler): () -> Any? =
        defFxPositions(handler)

    /**
     * Trades is the FlexStatement section with the most wrappers of its own, five in
     * defTradesLambda0 to defTradesLambda4.
     */
    private fun defFlexStatementLambda16(handler: CompoundHandler): () -> Any? =
        defTrades(handler)

    private fun defFlexStatementLambda17(handler: CompoundHandler): () -> Any? =
        defTransactionTaxes(handler)

    private fun defFlexStatementLambda18(handler: CompoundHandler): () -> Any? =
        defOptionEAEs(handler)

    private fun defFlexStatementLambda19(handler: CompoundHandler): () -> Any? =
        defPendingExcercises(handler)

    private fun defFlexStatementLambda20(handler: CompoundHandler): () -> Any? =
        defTradeTransfers(handler)

    private fun defFlexStatementLambda21(handler: CompoundHandler): () -> Any? =
        defFxTransactions(handler)

    private fun defFlexStatementLambda22(handler: CompoundHandler): () -> Any? =
        defUnsettledTransfers(handler)

    private fun defFlexStatementLambda23(handler: CompoundHandler): () -> Any? =
        defUnbookedTrades(handler)

    private fun defFlexStatementLambda24(handler: CompoundHandler): () -> Any? =
        defRoutingCommissions(handler)

    private fun defFlexStatementLambda25(handler: CompoundHandler): () -> Any? =
        defUnbundledCommissionDetails(handler)

    private fun defFlexStatementLambda26(handler: CompoundHandler): () -> Any? =
        defPriorPeriodPositions(handler)

    /**
     * Wrappers return exactly what their delegate returns; if a delegate throws while registering,
     * the exception propagates straight out of the wrapper.
     */
    private fun defFlexStatementLambda27(handler: CompoundHandler): () -> Any? =
        defIBGNoteTransactions(handler)

    private fun defFlexStatementLambda28(handler: CompoundHandler): () -> Any? =
        defCorporateActions(handler)

    private fun defFlexStatementLambda29(handler: CompoundHandler): () -> Any? =
        defHKIPOSubscriptionActivity(handler)

    private fun defFlexStatementLambda30(handler: CompoundHandler): () -> Any? =
        defStockGrantActivities(handler)

    private fun defFlexStatementLambda31(handler: CompoundHandler): () -> Any? =
        defDebitCardActivities(handler)

    private fun defFlexStatementLambda32(handler: CompoundHandler): () -> Any? =
        defSoftDollars(handler)

    private fun defFlexStatementLambda33(handler: CompoundHandler): () -> Any? =
        defCashTransactions(handler)

    private fun defFlexStatementLambda34(handler: CompoundHandler): () -> Any? =
        defSalesTaxes(handler)

    private fun defFlexStatementLambda35(handler: CompoundHandler): () -> Any? =
        defCFDCharges(handler)

    private fun defFlexStatementLambda36(handler: CompoundHandler): () -> Any? =
        defInterestAccruals(handler)

    private fun defFlexStatementLambda37(handler: CompoundHandler): () -> Any? =
        defTierInterestDetails(handler)

    private fun defFlexStatementLambda38(handler: CompoundHandler): () -> Any? =
        defHardToBorrowDetails(handler)

    private fun defFlexStatementLambda39(handler: CompoundHandler): () -> Any? =
        defSLBOpenContracts(handler)

    private fun defFlexStatementLambda40(handler: CompoundHandler): () -> Any? =
        defSLBCollaterals(handler)

    private fun defFlexStatementLambda41(handler: CompoundHandler): () -> Any? =
        defSLBActivities(handler)

    private fun defFlexStatementLambda42(handler: CompoundHandler): () -> Any? =
        defSLBFees(handler)

    private fun defFlexStatementLambda43(handler: CompoundHandler): () -> Any? =
        defIncentiveCouponAccrualDetails(handler)

    private fun defFlexStatementLambda44(handler: CompoundHandler): () -> Any? =
        defTransfers(handler)

    private fun defFlexStatementLambda45(handler: CompoundHandler): () -> Any? =
        defChangeInDividendAccruals(handler)

    private fun defFlexStatementLambda46(handler: CompoundHandler): () -> Any? =
        defOpenDividendAccruals(handler)

    private fun defFlexStatementLambda47(handler: CompoundHandler): () -> Any? =
        defSecuritiesInfo(handler)

    private fun defFlexStatementLambda48(handler: CompoundHandler): () -> Any? =
        defConversionRates(handler)

    /**
     * Last FlexStatement wrapper, index 49; the suffixes run without gaps from 0.
     */
    private fun defFlexStatementLambda49(handler: CompoundHandler): () -> Any? =
        defDepositsOnHold(handler)

    /**
     * From here, wrappers belong to individual FlexStatement sections; a suffix above 0 means that
     * section has more than one wrapper, as with FxPositions, Trades, TransactionTaxes,
     * FxTransactions and Transfers.
     */
    private fun defEquitySummaryInBaseLambda0(handler: CompoundHandler): () -> Any? =
        defEquitySummaryByReportDateInBase(handler)

    private fun defFIFOPerformanceSummaryInBaseLambda0(handler: CompoundHandler): () -> Any? =
        defFIFOPerformanceSummariesUnderlying(handler)

    private fun defMTMPerformanceSummaryInBaseLambda0(handler: CompoundHandler): () -> Any? =
        defMTMPerformanceSummaryUnderlying(handler)

    private fun defMTDYTDPerformanceSummaryLambda0(handler: CompoundHandler): () -> Any? =
        defMTDYTDPerformanceSummaryUnderlying(handler)

    private fun defCashReportLambda0(handler: CompoundHandler): () -> Any? =
        defCashReportCurrency(handler)

    private fun defStmtFundsLambda0(handler: CompoundHandler): () -> Any? =
        defStatementOfFundsLine(handler)

    private fun defChangeInPositionValuesLambda0(handler: CompoundHandler): () -> Any? =
        defChangeInPositionValue(handler)

    private fun defOpenPositionsLambda0(handler: CompoundHandler): () -> Any? =
        defOpenPosition(handler)

    private fun defComplexPositionsLambda0(handler: CompoundHandler): () -> Any? =
        defComplexPosition(handler)

    private fun defNetStockPositionSummaryLambda0(handler: CompoundHandler): () -> Any? =
        defNetStockPosition(handler)

    private fun defFxPositionsLambda0(handler: CompoundHandler): () -> Any? =
        defFxPosition(handler)

    /**
     * Second FxPositions wrapper; defFxLots in turn has its own wrapper, defFxLotsLambda0,
     * forwarding to defFxLot.
     */
    private fun defFxPositionsLambda1(handler: CompoundHandler): () -> Any? =
        defFxLots(handler)

    private fun defFxLotsLambda0(handler: CompoundHandler): () -> Any? =
        defFxLot(handler)

    /**
     * Five Trades wrappers forward to AssetSummary, Order, SymbolSummary, Trade and Lot delegates
     * respectively.
     */
    private fun defTradesLambda0(handler: CompoundHandler): () -> Any? =
        defAssetSummary(handler)

    private fun defTradesLambda1(handler: CompoundHandler): () -> Any? =
        defOrder(handler)

    private fun defTradesLambda2(handler: CompoundHandler): () -> Any? =
        defSymbolSummary(handler)

    private fun defTradesLambda3(handler: CompoundHandler): () -> Any? =
        defTrade(handler)

    private fun defTradesLambda4(handler: CompoundHandler): () -> Any? =
        defLot(handler)

    /**
     * Case-sensitive code mapping: "C" gives CALL, "P" gives PUT, an empty string gives null, and
     * anything else, for example "c" or " C", makes error throw an IllegalStateException whose
     * message includes the bad value.
     */
    private fun defTradeLambda0(it: String): Right? = when (it) {
        "C" -> Right.CALL
        "P" -> Right.PUT
        "" -> null
        else -> error("not supported $it")
    }

    /**
     * TransactionTaxes has two wrappers, one for single taxes and one for their details.
     */
    private fun defTransactionTaxesLambda0(handler: CompoundHandler): () -> Any? =
        defTransactionTax(handler)

    private fun defTransactionTaxesLambda1(handler: CompoundHandler): () -> Any? =
        defTransactionTaxDetail(handler)

    private fun defOptionEAEsLambda0(handler: CompoundHandler): () -> Any? =
        defOptionEAE(handler)

    private fun defFxTransactionsLambda0(handler: CompoundHandler): () -> Any? =
        defFxTransaction(handler)

    /**
     * Second FxTransactions wrapper; defFxClosedLotsLambda0 below forwards one level further to
     * defFxClosedLot.
     */
    private fun defFxTransactionsLambda1(handler: CompoundHandler): () -> Any? =
        defFxClosedLots(handler)

    private fun defFxClosedLotsLambda0(handler: CompoundHandler): () -> Any? =
        defFxClosedLot(handler)

    private fun defUnbundledCommissionDetailsLambda0(handler: CompoundHandler): () -> Any? =
        defUnbundledCommissionDetail(handler)

    private fun defPriorPeriodPositionsLambda0(handler: CompoundHandler): () -> Any? =
        defPriorPeriodPosition(handler)

    private fun defCorporateActionsLambda0(handler: CompoundHandler): () -> Any? =
        defCorporateAction(handler)

    private fun defCashTransactionsLambda0(handler: CompoundHandler): () -> Any? =
        defCashTransaction(handler)

    private fun defSalesTaxesLambda0(handler: CompoundHandler): () -> Any? =
        defSalesTax(handler)

    /**
     * The delegate name here differs from the Lambda0 pattern seen elsewhere, which maps a plural
     * name to its singular; this one forwards to defInterestAccrualsCurrency.
     */
    private fun defInterestAccrualsLambda0(handler: CompoundHandler): () -> Any? =
        defInterestAccrualsCurrency(handler)

    private fun defTierInterestDetailsLambda0(handler: CompoundHandler): () -> Any? =
        defTierInterestDetail(handler)

    private fun defHardToBorrowDetailsLambda0(handler: CompoundHandler): () -> Any? =
        defHardToBorrowDetail(handler)

    private fun defSLBOpenContractsLambda0(handler: CompoundHandler): () -> Any? =
        defSLBOpenContract(handler)

    private fun defSLBActivitiesLambda0(handler: CompoundHandler): () -> Any? =
        defSLBActivity(handler)

    private fun defSLBFeesLambda0(handler: CompoundHandler): () -> Any? =
        defSLBFee(handler)

    private fun defTransfersLambda0(handler: CompoundHandler): () -> Any? =
        defTransfer(handler)

    /**
     * Transfers has two wrappers, for defTransfer and defTransferLot, both given the same handler.
     */
    private fun defTransfersLambda1(handler: CompoundHandler): () -> Any? =
        defTransferLot(handler)

    private fun defChangeInDividendAccrualsLambda0(handler: CompoundHandler): () -> Any? =
        defChangeInDividendAccrual(handler)

    private fun defOpenDividendAccrualsLambda0(handler: CompoundHandler): () -> Any? =
        defOpenDividendAccrual(handler)

    private fun defSecuritiesInfoLambda0(handler: CompoundHandler): () -> Any? =
        defSecurityInfo(handler)

    /**
     * Same mapping as defTradeLambda0, including the empty-string-to-null case and the error on
     * any other code; the two must be kept in step when a code is added.
     */
    private fun defSecurityInfoLambda0(it: String): Right? {
        return when (it) {
            "C" -> Right.CALL
            "P" -> Right.PUT
            "" -> null
            else -> error("not supported $it")
        }
    }

    /**
     * Final wrapper in the chain; like the rest, it only forwards the handler and returns the
     * delegate's function unchanged.
     */
    private fun defConversionRatesLambda0(handler: CompoundHandler): () -> Any? =
        defConversionRate(handler)

}
