/*
 * Builds CashReportCurrency objects from the attributes of a CashReportCurrency XML element, in
 * two phases. First the definition method runs with a CompoundHandler as receiver and creates one
 * zero-argument accessor per attribute name by wrapping attribute(...) in optional(...), 242
 * accessors in all. It then returns a closure that captures those accessors. Each time the closure
 * is called, it invokes every accessor and passes the results by position to the
 * CashReportCurrency constructor. Nothing checks attribute names against constructor parameters:
 * they are linked only by keeping the declaration order and the argument order the same.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.ib.flex.activity.xml.CashReportCurrency

/**
 * Holds the element definitions used during parsing. The CashReportCurrency definition is a
 * private member extension on CompoundHandler, so only code inside this class can call it on a
 * handler.
 */
class ActivityXmlParser {

    // Reads every attribute of the CashReportCurrency element as an optional value
    // and returns a factory that builds a CashReportCurrency from them.
    private fun CompoundHandler<*>.defCashReportCurrency(): () -> CashReportCurrency {
        // The seven header attributes, accountId through toDate, are the only names with no Sec,
        // Com, MTD or YTD variants. Like every accessor here, each one is created now, when the
        // definition runs, but is read only when the returned factory is invoked.
        val accountId = optional(attribute("accountId"))
        val acctAlias = optional(attribute("acctAlias"))
        // The Kotlin variable name is kept identical to the attribute string on every line. That
        // makes it easy to check by eye that each XML name feeds the matching constructor
        // argument.
        val model = optional(attribute("model"))
        val currency = optional(attribute("currency"))
        val levelOfDetail = optional(attribute("levelOfDetail"))
        // fromDate and toDate are fetched the same way as every other attribute. No conversion or
        // range check happens here; whatever optional(attribute(...)) yields is passed straight
        // through.
        val fromDate = optional(attribute("fromDate"))
        val toDate = optional(attribute("toDate"))
        // startingCash has only the base, Sec and Com variants, unlike the five-variant groups
        // that follow. Its three invoke calls come right after toDate in the constructor call, in
        // this same order.
        val startingCash = optional(attribute("startingCash"))
        val startingCashSec = optional(attribute("startingCashSec"))
        val startingCashCom = optional(attribute("startingCashCom"))
        // From clientFees onward, most groups follow one five-name pattern: the base name, then
        // the Sec, Com, MTD and YTD suffixes. The constructor call repeats that order, five per
        // row. A new variant must be added in both places at matching positions.
        val clientFees = optional(attribute("clientFees"))
        val clientFeesSec = optional(attribute("clientFeesSec"))
        val clientFeesCom = optional(attribute("clientFeesCom"))
        val clientFeesMTD = optional(attribute("clientFeesMTD"))
        val clientFeesYTD = optional(attribute("clientFeesYTD"))
        // Each attribute string must match the XML attribute name exactly, including case. The
        // compiler cannot catch a misspelled string, so a typo here still builds and the mistake
        // appears only in the values read.
        val commissions = optional(attribute("commissions"))
        val commissionsSec = optional(attribute("commissionsSec"))
        val commissionsCom = optional(attribute("commissionsCom"))
        val commissionsMTD = optional(attribute("commissionsMTD"))
        val commissionsYTD = optional(attribute("commissionsYTD"))
        val referralFee = optional(attribute("referralFee"))
        val referralFeeSec = optional(attribute("referralFeeSec"))
        val referralFeeCom = optional(attribute("referralFeeCom"))
        val referralFeeMTD = optional(attribute("referralFeeMTD"))
        val referralFeeYTD = optional(attribute("referralFeeYTD"))
        // The long commissionCreditsRedemption names are repeated in full in both the string and
        // the variable. Renaming one without the other still compiles, because the string alone
        // decides which attribute is read.
        val commissionCreditsRedemption = optional(attribute("commissionCreditsRedemption"))
        val commissionCreditsRedemptionSec = optional(attribute("commissionCreditsRedemptionSec"))
        val commissionCreditsRedemptionCom = optional(attribute("commissionCreditsRedemptionCom"))
        val commissionCreditsRedemptionMTD = optional(attribute("commissionCreditsRedemptionMTD"))
        val commissionCreditsRedemptionYTD = optional(attribute("commissionCreditsRedemptionYTD"))
        val billableCommissions = optional(attribute("billableCommissions"))
        val billableCommissionsSec = optional(attribute("billableCommissionsSec"))
        val billableCommissionsCom = optional(attribute("billableCommissionsCom"))
        val billableCommissionsMTD = optional(attribute("billableCommissionsMTD"))
        val billableCommissionsYTD = optional(attribute("billableCommissionsYTD"))
        // depositWithdrawals, deposits and withdrawals are three separate groups, each read on its
        // own. Nothing here sums them or checks that they agree with each other.
        val depositWithdrawals = optional(attribute("depositWithdrawals"))
        val depositWithdrawalsSec = optional(attribute("depositWithdrawalsSec"))
        val depositWithdrawalsCom = optional(attribute("depositWithdrawalsCom"))
        val depositWithdrawalsMTD = optional(attribute("depositWithdrawalsMTD"))
        val depositWithdrawalsYTD = optional(attribute("depositWithdrawalsYTD"))
        val deposits = optional(attribute("deposits"))
        val depositsSec = optional(attribute("depositsSec"))
        val depositsCom = optional(attribute("depositsCom"))
        val depositsMTD = optional(attribute("depositsMTD"))
        val depositsYTD = optional(attribute("depositsYTD"))
        val withdrawals = optional(attribute("withdrawals"))
        val withdrawalsSec = optional(attribute("withdrawalsSec"))
        val withdrawalsCom = optional(attribute("withdrawalsCom"))
        val withdrawalsMTD = optional(attribute("withdrawalsMTD"))
        val withdrawalsYTD = optional(attribute("withdrawalsYTD"))
        // carbonCredits and donations follow the same five-variant pattern. They are also passed
        // in this order, between withdrawalsYTD and accountTransfers, in the constructor call.
        val carbonCredits = optional(attribute("carbonCredits"))
        val carbonCreditsSec = optional(attribute("carbonCreditsSec"))
        val carbonCreditsCom = optional(attribute("carbonCreditsCom"))
        val carbonCreditsMTD = optional(attribute("carbonCreditsMTD"))
        val carbonCreditsYTD = optional(attribute("carbonCreditsYTD"))
        val donations = optional(attribute("donations"))
        val donationsSec = optional(attribute("donationsSec"))
        val donationsCom = optional(attribute("donationsCom"))
        val donationsMTD = optional(attribute("donationsMTD"))
        val donationsYTD = optional(attribute("donationsYTD"))
        val accountTransfers = optional(attribute("accountTransfers"))
        val accountTransfersSec = optional(attribute("accountTransfersSec"))
        val accountTransfersCom = optional(attribute("accountTransfersCom"))
        val accountTransfersMTD = optional(attribute("accountTransfersMTD"))
        val accountTransfersYTD = optional(attribute("accountTransfersYTD"))
        // linkingAdjustments has only base, Sec and Com, like startingCash. In the constructor its
        // three arguments sit between accountTransfersYTD and internalTransfers. A new
        // linkingAdjustmentsMTD would need a val after linkingAdjustmentsCom and an invoke after
        // linkingAdjustmentsCom.invoke(), raising the count from 242 to 243 arguments.
        val linkingAdjustments = optional(attribute("linkingAdjustments"))
        val linkingAdjustmentsSec = optional(attribute("linkingAdjustmentsSec"))
        val linkingAdjustmentsCom = optional(attribute("linkingAdjustmentsCom"))
        val internalTransfers = optional(attribute("internalTransfers"))
        val internalTransfersSec = optional(attribute("internalTransfersSec"))
        val internalTransfersCom = optional(attribute("internalTransfersCom"))
        val internalTransfersMTD = optional(attribute("internalTransfersMTD"))
        val internalTransfersYTD = optional(attribute("internalTransfersYTD"))
        // paxosTransfers, excessFundSweep, debitCardActivity and billPay each have all five
        // variants. In the constructor they appear in the same sequence, one full row per group.
        val paxosTransfers = optional(attribute("paxosTransfers"))
        val paxosTransfersSec = optional(attribute("paxosTransfersSec"))
        val paxosTransfersCom = optional(attribute("paxosTransfersCom"))
        val paxosTransfersMTD = optional(attribute("paxosTransfersMTD"))
        val paxosTransfersYTD = optional(attribute("paxosTransfersYTD"))
        val excessFundSweep = optional(attribute("excessFundSweep"))
        val excessFundSweepSec = optional(attribute("excessFundSweepSec"))
        val excessFundSweepCom = optional(attribute("excessFundSweepCom"))
        val excessFundSweepMTD = optional(attribute("excessFundSweepMTD"))
        val excessFundSweepYTD = optional(attribute("excessFundSweepYTD"))
        val debitCardActivity = optional(attribute("debitCardActivity"))
        val debitCardActivitySec = optional(attribute("debitCardActivitySec"))
        val debitCardActivityCom = optional(attribute("debitCardActivityCom"))
        val debitCardActivityMTD = optional(attribute("debitCardActivityMTD"))
        val debitCardActivityYTD = optional(attribute("debitCardActivityYTD"))
        val billPay = optional(attribute("billPay"))
        val billPaySec = optional(attribute("billPaySec"))
        val billPayCom = optional(attribute("billPayCom"))
        val billPayMTD = optional(attribute("billPayMTD"))
        val billPayYTD = optional(attribute("billPayYTD"))
        // The income groups, from dividends through bondInterest, all have five variants. Each
        // accessor is independent, so a missing MTD value does not affect the base value read for
        // the same group.
        val dividends = optional(attribute("dividends"))
        val dividendsSec = optional(attribute("dividendsSec"))
        val dividendsCom = optional(attribute("dividendsCom"))
        val dividendsMTD = optional(attribute("dividendsMTD"))
        val dividendsYTD = optional(attribute("dividendsYTD"))
        val insuredDepositInterest = optional(attribute("insuredDepositInterest"))
        val insuredDepositInterestSec = optional(attribute("insuredDepositInterestSec"))
        val insuredDepositInterestCom = optional(attribute("insuredDepositInterestCom"))
        val insuredDepositInterestMTD = optional(attribute("insuredDepositInterestMTD"))
        val insuredDepositInterestYTD = optional(attribute("insuredDepositInterestYTD"))
        val brokerInterest = optional(attribute("brokerInterest"))
        val brokerInterestSec = optional(attribute("brokerInterestSec"))
        val brokerInterestCom = optional(attribute("brokerInterestCom"))
        val brokerInterestMTD = optional(attribute("brokerInterestMTD"))
        val brokerInterestYTD = optional(attribute("brokerInterestYTD"))
        val brokerFees = optional(attribute("brokerFees"))
        val brokerFeesSec = optional(attribute("brokerFeesSec"))
        val brokerFeesCom = optional(attribute("brokerFeesCom"))
        val brokerFeesMTD = optional(attribute("brokerFeesMTD"))
        val brokerFeesYTD = optional(attribute("brokerFeesYTD"))
        val bondInterest = optional(attribute("bondInterest"))
        val bondInterestSec = optional(attribute("bondInterestSec"))
        val bondInterestCom = optional(attribute("bondInterestCom"))
        val bondInterestMTD = optional(attribute("bondInterestMTD"))
        val bondInterestYTD = optional(attribute("bondInterestYTD"))
        // cashSettlingMtm and realizedVm use lower-case endings inside their base names, and the
        // suffixes are still appended literally. For example, the year variant is
        // cashSettlingMtmYTD, not a re-cased form.
        val cashSettlingMtm = optional(attribute("cashSettlingMtm"))
        val cashSettlingMtmSec = optional(attribute("cashSettlingMtmSec"))
        val cashSettlingMtmCom = optional(attribute("cashSettlingMtmCom"))
        val cashSettlingMtmMTD = optional(attribute("cashSettlingMtmMTD"))
        val cashSettlingMtmYTD = optional(attribute("cashSettlingMtmYTD"))
        val realizedVm = optional(attribute("realizedVm"))
        val realizedVmSec = optional(attribute("realizedVmSec"))
        val realizedVmCom = optional(attribute("realizedVmCom"))
        val realizedVmMTD = optional(attribute("realizedVmMTD"))
        val realizedVmYTD = optional(attribute("realizedVmYTD"))
        val realizedForexVm = optional(attribute("realizedForexVm"))
        val realizedForexVmSec = optional(attribute("realizedForexVmSec"))
        val realizedForexVmCom = optional(attribute("realizedForexVmCom"))
        val realizedForexVmMTD = optional(attribute("realizedForexVmMTD"))
        val realizedForexVmYTD = optional(attribute("realizedForexVmYTD"))
        // cfdCharges and the two netTrades groups keep the five-variant layout. The constructor
        // receives netTradesSales before netTradesPurchases, matching the order of declaration
        // here.
        val cfdCharges = optional(attribute("cfdCharges"))
        val cfdChargesSec = optional(attribute("cfdChargesSec"))
        val cfdChargesCom = optional(attribute("cfdChargesCom"))
        val cfdChargesMTD = optional(attribute("cfdChargesMTD"))
        val cfdChargesYTD = optional(attribute("cfdChargesYTD"))
        val netTradesSales = optional(attribute("netTradesSales"))
        val netTradesSalesSec = optional(attribute("netTradesSalesSec"))
        val netTradesSalesCom = optional(attribute("netTradesSalesCom"))
        val netTradesSalesMTD = optional(attribute("netTradesSalesMTD"))
        val netTradesSalesYTD = optional(attribute("netTradesSalesYTD"))
        val netTradesPurchases = optional(attribute("netTradesPurchases"))
        val netTradesPurchasesSec = optional(attribute("netTradesPurchasesSec"))
        val netTradesPurchasesCom = optional(attribute("netTradesPurchasesCom"))
        val netTradesPurchasesMTD = optional(attribute("netTradesPurchasesMTD"))
        val netTradesPurchasesYTD = optional(attribute("netTradesPurchasesYTD"))
        // advisorFees, otherFees and feesReceivables are similar in name. Their arguments must not
        // be reordered, because neighbouring parameters that share a type would swap silently
        // without a compile error.
        val advisorFees = optional(attribute("advisorFees"))
        val advisorFeesSec = optional(attribute("advisorFeesSec"))
        val advisorFeesCom = optional(attribute("advisorFeesCom"))
        val advisorFeesMTD = optional(attribute("advisorFeesMTD"))
        val advisorFeesYTD = optional(attribute("advisorFeesYTD"))
        val otherFees = optional(attribute("otherFees"))
        val otherFeesSec = optional(attribute("otherFeesSec"))
        val otherFeesCom = optional(attribute("otherFeesCom"))
        val otherFeesMTD = optional(attribute("otherFeesMTD"))
        val otherFeesYTD = optional(attribute("otherFeesYTD"))
        val feesReceivables = optional(attribute("feesReceivables"))
        val feesReceivablesSec = optional(attribute("feesReceivablesSec"))
        val feesReceivablesCom = optional(attribute("feesReceivablesCom"))
        val feesReceivablesMTD = optional(attribute("feesReceivablesMTD"))
        val feesReceivablesYTD = optional(attribute("feesReceivablesYTD"))
        // paymentInLieu and the tax groups that follow are read exactly like the fee groups. No
        // sign handling or netting happens in this method.
        val paymentInLieu = optional(attribute("paymentInLieu"))
        val paymentInLieuSec = optional(attribute("paymentInLieuSec"))
        val paymentInLieuCom = optional(attribute("paymentInLieuCom"))
        val paymentInLieuMTD = optional(attribute("paymentInLieuMTD"))
        val paymentInLieuYTD = optional(attribute("paymentInLieuYTD"))
        val transactionTax = optional(attribute("transactionTax"))
        val transactionTaxSec = optional(attribute("transactionTaxSec"))
        val transactionTaxCom = optional(attribute("transactionTaxCom"))
        val transactionTaxMTD = optional(attribute("transactionTaxMTD"))
        val transactionTaxYTD = optional(attribute("transactionTaxYTD"))
        val taxReceivables = optional(attribute("taxReceivables"))
        val taxReceivablesSec = optional(attribute("taxReceivablesSec"))
        val taxReceivablesCom = optional(attribute("taxReceivablesCom"))
        val taxReceivablesMTD = optional(attribute("taxReceivablesMTD"))
        val taxReceivablesYTD = optional(attribute("taxReceivablesYTD"))
        val withholdingTax = optional(attribute("withholdingTax"))
        val withholdingTaxSec = optional(attribute("withholdingTaxSec"))
        val withholdingTaxCom = optional(attribute("withholdingTaxCom"))
        val withholdingTaxMTD = optional(attribute("withholdingTaxMTD"))
        val withholdingTaxYTD = optional(attribute("withholdingTaxYTD"))
        // withholding871m keeps the digits as part of the name, and the suffixes attach after
        // them, for example withholding871mYTD.
        val withholding871m = optional(attribute("withholding871m"))
        val withholding871mSec = optional(attribute("withholding871mSec"))
        val withholding871mCom = optional(attribute("withholding871mCom"))
        val withholding871mMTD = optional(attribute("withholding871mMTD"))
        val withholding871mYTD = optional(attribute("withholding871mYTD"))
        val withholdingCollectedTax = optional(attribute("withholdingCollectedTax"))
        val withholdingCollectedTaxSec = optional(attribute("withholdingCollectedTaxSec"))
        val withholdingCollectedTaxCom = optional(attribute("withholdingCollectedTaxCom"))
        val withholdingCollectedTaxMTD = optional(attribute("withholdingCollectedTaxMTD"))
        val withholdingCollectedTaxYTD = optional(attribute("withholdingCollectedTaxYTD"))
        val salesTax = optional(attribute("salesTax"))
        val salesTaxSec = optional(attribute("salesTaxSec"))
        val salesTaxCom = optional(attribute("salesTaxCom"))
        val salesTaxMTD = optional(attribute("salesTaxMTD"))
        val salesTaxYTD = optional(attribute("salesTaxYTD"))
        // billableSalesTax has the usual five variants and is followed by two more
        // billableSalesTax attributes that have no variants at all.
        val billableSalesTax = optional(attribute("billableSalesTax"))
        val billableSalesTaxSec = optional(attribute("billableSalesTaxSec"))
        val billableSalesTaxCom = optional(attribute("billableSalesTaxCom"))
        val billableSalesTaxMTD = optional(attribute("billableSalesTaxMTD"))
        val billableSalesTaxYTD = optional(attribute("billableSalesTaxYTD"))
        // These two stand alone with no Sec, Com, MTD or YTD forms. They are passed as a pair
        // right after billableSalesTaxYTD and before ipoSubscription.
        val billableSalesTaxIBUKL = optional(attribute("billableSalesTaxIBUKL"))
        val billableSalesTaxPaxos = optional(attribute("billableSalesTaxPaxos"))
        val ipoSubscription = optional(attribute("ipoSubscription"))
        val ipoSubscriptionSec = optional(attribute("ipoSubscriptionSec"))
        val ipoSubscriptionCom = optional(attribute("ipoSubscriptionCom"))
        val ipoSubscriptionMTD = optional(attribute("ipoSubscriptionMTD"))
        val ipoSubscriptionYTD = optional(attribute("ipoSubscriptionYTD"))
        // fxTranslationGainLoss has only three variants, so its constructor row holds three
        // arguments between ipoSubscriptionYTD and otherIncome.
        val fxTranslationGainLoss = optional(attribute("fxTranslationGainLoss"))
        val fxTranslationGainLossSec = optional(attribute("fxTranslationGainLossSec"))
        val fxTranslationGainLossCom = optional(attribute("fxTranslationGainLossCom"))
        // otherIncome has all five variants, while the plain other group below has three. Both are
        // distinct from otherFees; the names differ only by suffix, so take care when editing
        // either list.
        val otherIncome = optional(attribute("otherIncome"))
        val otherIncomeSec = optional(attribute("otherIncomeSec"))
        val otherIncomeCom = optional(attribute("otherIncomeCom"))
        val otherIncomeMTD = optional(attribute("otherIncomeMTD"))
        val otherIncomeYTD = optional(attribute("otherIncomeYTD"))
        // The other group has base, Sec and Com only, and it is the last group before the cash
        // totals.
        val other = optional(attribute("other"))
        val otherSec = optional(attribute("otherSec"))
        val otherCom = optional(attribute("otherCom"))
        // endingCash and endingSettledCash each have three variants and are read separately.
        // Nothing here derives one from the other or from startingCash plus the activity groups.
        val endingCash = optional(attribute("endingCash"))
        val endingCashSec = optional(attribute("endingCashSec"))
        val endingCashCom = optional(attribute("endingCashCom"))
        val endingSettledCash = optional(attribute("endingSettledCash"))
        val endingSettledCashSec = optional(attribute("endingSettledCashSec"))
        val endingSettledCashCom = optional(attribute("endingSettledCashCom"))
        // The slb block is five groups of three variants each: startingCashCollateral,
        // netSecuritiesLentActivity, endingCashCollateral, netCash and netSettledCash. These 15
        // values are the last arguments in the constructor call.
        val slbStartingCashCollateral = optional(attribute("slbStartingCashCollateral"))
        val slbStartingCashCollateralSec = optional(attribute("slbStartingCashCollateralSec"))
        val slbStartingCashCollateralCom = optional(attribute("slbStartingCashCollateralCom"))
        val slbNetSecuritiesLentActivity = optional(attribute("slbNetSecuritiesLentActivity"))
        val slbNetSecuritiesLentActivitySec = optional(attribute("slbNetSecuritiesLentActivitySec"))
        val slbNetSecuritiesLentActivityCom = optional(attribute("slbNetSecuritiesLentActivityCom"))
        val slbEndingCashCollateral = optional(attribute("slbEndingCashCollateral"))
        val slbEndingCashCollateralSec = optional(attribute("slbEndingCashCollateralSec"))
        val slbEndingCashCollateralCom = optional(attribute("slbEndingCashCollateralCom"))
        // slbNetCash and slbNetSettledCash end both lists. Any attribute added after them must be
        // added after slbNetSettledCashCom.invoke() as well.
        val slbNetCash = optional(attribute("slbNetCash"))
        val slbNetCashSec = optional(attribute("slbNetCashSec"))
        val slbNetCashCom = optional(attribute("slbNetCashCom"))
        val slbNetSettledCash = optional(attribute("slbNetSettledCash"))
        val slbNetSettledCashSec = optional(attribute("slbNetSettledCashSec"))
        val slbNetSettledCashCom = optional(attribute("slbNetSettledCashCom"))

        // The closure reads the values at call time, not at definition time. Calling it twice
        // constructs two separate CashReportCurrency instances, each from whatever the accessors
        // return at that moment.
        return {
            // Arguments are positional: the 242 invoke calls follow the declaration order, and
            // each accessor is used exactly once. invoke() is the same call as writing (), spelled
            // out here.
            CashReportCurrency(
                accountId.invoke(), acctAlias.invoke(), model.invoke(), currency.invoke(), levelOfDetail.invoke(),
                fromDate.invoke(), toDate.invoke(), startingCash.invoke(), startingCashSec.invoke(), startingCashCom.invoke(),
                clientFees.invoke(), clientFeesSec.invoke(), clientFeesCom.invoke(), clientFeesMTD.invoke(), clientFeesYTD.invoke(),
                commissions.invoke(), commissionsSec.invoke(), commissionsCom.invoke(), commissionsMTD.invoke(), commissionsYTD.invoke(),
                referralFee.invoke(), referralFeeSec.invoke(), referralFeeCom.invoke(), referralFeeMTD.invoke(), referralFeeYTD.invoke(),
                commissionCreditsRedemption.invoke(), commissionCreditsRedemptionSec.invoke(), commissionCreditsRedemptionCom.invoke(), commissionCreditsRedemptionMTD.invoke(), commissionCreditsRedemptionYTD.invoke(),
                billableCommissions.invoke(), billableCommissionsSec.invoke(), billableCommissionsCom.invoke(), billableCommissionsMTD.invoke(), billableCommissionsYTD.invoke(),
                depositWithdrawals.invoke(), depositWithdrawalsSec.invoke(), depositWithdrawalsCom.invoke(), depositWithdrawalsMTD.invoke(), depositWithdrawalsYTD.invoke(),
                deposits.invoke(), depositsSec.invoke(), depositsCom.invoke(), depositsMTD.invoke(), depositsYTD.invoke(),
                withdrawals.invoke(), withdrawalsSec.invoke(), withdrawalsCom.invoke(), withdrawalsMTD.invoke(), withdrawalsYTD.invoke(),
                carbonCredits.invoke(), carbonCreditsSec.invoke(), carbonCreditsCom.invoke(), carbonCreditsMTD.invoke(), carbonCreditsYTD.invoke(),
                donations.invoke(), donationsSec.invoke(), donationsCom.invoke(), donationsMTD.invoke(), donationsYTD.invoke(),
                accountTransfers.invoke(), accountTransfersSec.invoke(), accountTransfersCom.invoke(), accountTransfersMTD.invoke(), accountTransfersYTD.invoke(),
                linkingAdjustments.invoke(), linkingAdjustmentsSec.invoke(), linkingAdjustmentsCom.invoke(),
                internalTransfers.invoke(), internalTransfersSec.invoke(), internalTransfersCom.invoke(), internalTransfersMTD.invoke(), internalTransfersYTD.invoke(),
                paxosTransfers.invoke(), paxosTransfersSec.invoke(), paxosTransfersCom.invoke(), paxosTransfersMTD.invoke(), paxosTransfersYTD.invoke(),
                excessFundSweep.invoke(), excessFundSweepSec.invoke(), excessFundSweepCom.invoke(), excessFundSweepMTD.invoke(), excessFundSweepYTD.invoke(),
                debitCardActivity.invoke(), debitCardActivitySec.invoke(), debitCardActivityCom.invoke(), debitCardActivityMTD.invoke(), debitCardActivityYTD.invoke(),
                billPay.invoke(), billPaySec.invoke(), billPayCom.invoke(), billPayMTD.invoke(), billPayYTD.invoke(),
                dividends.invoke(), dividendsSec.invoke(), dividendsCom.invoke(), dividendsMTD.invoke(), dividendsYTD.invoke(),
                insuredDepositInterest.invoke(), insuredDepositInterestSec.invoke(), insuredDepositInterestCom.invoke(), insuredDepositInterestMTD.invoke(), insuredDepositInterestYTD.invoke(),
                brokerInterest.invoke(), brokerInterestSec.invoke(), brokerInterestCom.invoke(), brokerInterestMTD.invoke(), brokerInterestYTD.invoke(),
                brokerFees.invoke(), brokerFeesSec.invoke(), brokerFeesCom.invoke(), brokerFeesMTD.invoke(), brokerFeesYTD.invoke(),
                bondInterest.invoke(), bondInterestSec.invoke(), bondInterestCom.invoke(), bondInterestMTD.invoke(), bondInterestYTD.invoke(),
                cashSettlingMtm.invoke(), cashSettlingMtmSec.invoke(), cashSettlingMtmCom.invoke(), cashSettlingMtmMTD.invoke(), cashSettlingMtmYTD.invoke(),
                realizedVm.invoke(), realizedVmSec.invoke(), realizedVmCom.invoke(), realizedVmMTD.invoke(), realizedVmYTD.invoke(),
                realizedForexVm.invoke(), realizedForexVmSec.invoke(), realizedForexVmCom.invoke(), realizedForexVmMTD.invoke(), realizedForexVmYTD.invoke(),
                cfdCharges.invoke(), cfdChargesSec.invoke(), cfdChargesCom.invoke(), cfdChargesMTD.invoke(), cfdChargesYTD.invoke(),
                netTradesSales.invoke(), netTradesSalesSec.invoke(), netTradesSalesCom.invoke(), netTradesSalesMTD.invoke(), netTradesSalesYTD.invoke(),
                netTradesPurchases.invoke(), netTradesPurchasesSec.invoke(), netTradesPurchasesCom.invoke(), netTradesPurchasesMTD.invoke(), netTradesPurchasesYTD.invoke(),
                advisorFees.invoke(), advisorFeesSec.invoke(), advisorFeesCom.invoke(), advisorFeesMTD.invoke(), advisorFeesYTD.invoke(),
                otherFees.invoke(), otherFeesSec.invoke(), otherFeesCom.invoke(), otherFeesMTD.invoke(), otherFeesYTD.invoke(),
                feesReceivables.invoke(), feesReceivablesSec.invoke(), feesReceivablesCom.invoke(), feesReceivablesMTD.invoke(), feesReceivablesYTD.invoke(),
                paymentInLieu.invoke(), paymentInLieuSec.invoke(), paymentInLieuCom.invoke(), paymentInLieuMTD.invoke(), paymentInLieuYTD.invoke(),
                transactionTax.invoke(), transactionTaxSec.invoke(), transactionTaxCom.invoke(), transactionTaxMTD.invoke(), transactionTaxYTD.invoke(),
                taxReceivables.invoke(), taxReceivablesSec.invoke(), taxReceivablesCom.invoke(), taxReceivablesMTD.invoke(), taxReceivablesYTD.invoke(),
                withholdingTax.invoke(), withholdingTaxSec.invoke(), withholdingTaxCom.invoke(), withholdingTaxMTD.invoke(), withholdingTaxYTD.invoke(),
                withholding871m.invoke(), withholding871mSec.invoke(), withholding871mCom.invoke(), withholding871mMTD.invoke(), withholding871mYTD.invoke(),
                withholdingCollectedTax.invoke(), withholdingCollectedTaxSec.invoke(), withholdingCollectedTaxCom.invoke(), withholdingCollectedTaxMTD.invoke(), withholdingCollectedTaxYTD.invoke(),
                salesTax.invoke(), salesTaxSec.invoke(), salesTaxCom.invoke(), salesTaxMTD.invoke(), salesTaxYTD.invoke(),
                billableSalesTax.invoke(), billableSalesTaxSec.invoke(), billableSalesTaxCom.invoke(), billableSalesTaxMTD.invoke(), billableSalesTaxYTD.invoke(),
                billableSalesTaxIBUKL.invoke(), billableSalesTaxPaxos.invoke(),
                ipoSubscription.invoke(), ipoSubscriptionSec.invoke(), ipoSubscriptionCom.invoke(), ipoSubscriptionMTD.invoke(), ipoSubscriptionYTD.invoke(),
                fxTranslationGainLoss.invoke(), fxTranslationGainLossSec.invoke(), fxTranslationGainLossCom.invoke(),
                otherIncome.invoke(), otherIncomeSec.invoke(), otherIncomeCom.invoke(), otherIncomeMTD.invoke(), otherIncomeYTD.invoke(),
                other.invoke(), otherSec.invoke(), otherCom.invoke(),
                endingCash.invoke(), endingCashSec.invoke(), endingCashCom.invoke(),
                endingSettledCash.invoke(), endingSettledCashSec.invoke(), endingSettledCashCom.invoke(),
                slbStartingCashCollateral.invoke(), slbStartingCashCollateralSec.invoke(), slbStartingCashCollateralCom.invoke(),
                slbNetSecuritiesLentActivity.invoke(), slbNetSecuritiesLentActivitySec.invoke(), slbNetSecuritiesLentActivityCom.invoke(),
                slbEndingCashCollateral.invoke(), slbEndingCashCollateralSec.invoke(), slbEndingCashCollateralCom.invoke(),
                slbNetCash.invoke(), slbNetCashSec.invoke(), slbNetCashCom.invoke(),
                slbNetSettledCash.invoke(), slbNetSettledCashSec.invoke(), slbNetSettledCashCom.invoke()
            )
        }
    }

}
