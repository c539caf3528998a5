/*
 * Defines how the attributes of one equity-summary element in an activity XML stream become an
 * EquitySummaryByReportDateInBase value. The work happens in two phases. In the registration
 * phase, run when the definition method is called on a CompoundHandler, each attribute name is
 * wrapped in attribute(...) and optional(...) and the resulting accessor is kept. In the build
 * phase, the returned zero-argument function calls every accessor and passes the results to the
 * constructor. The accessors are the only state the two phases share, so the build function should
 * run only once the handler holds the values of the element it is meant to reflect.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.ib.flex.activity.xml.EquitySummaryByReportDateInBase

/**
 * Keeps its parser definitions as private extension functions, so they can be applied only from
 * inside this class, to a CompoundHandler it already has in scope; the star projection lets them
 * work with a handler of any type argument.
 */
class ActivityXmlParser {
    // Registers the optional attributes of an equity summary element and returns
    // a deferred factory that builds EquitySummaryByReportDateInBase from them.
    private fun CompoundHandler<*>.defEquitySummaryByReportDateInBase(): () -> EquitySummaryByReportDateInBase {
        // Every attribute in this block is wrapped the same way: attribute(name) selects an XML
        // attribute by its exact, case-sensitive name, and optional(...), called on the receiving
        // handler, returns a function that yields that attribute's value later. Renaming a Kotlin
        // val here changes nothing in parsing, but editing a string literal changes which
        // attribute is read. A misspelled name is not detected by this code; its parameter simply
        // gets whatever optional yields for an attribute that never appears.
        val onAccountId = optional(attribute("accountId"))
        val onAcctAlias = optional(attribute("acctAlias"))
        val onModel = optional(attribute("model"))
        val onCurrency = optional(attribute("currency"))
        val onReportDate = optional(attribute("reportDate"))
        val onCash = optional(attribute("cash"))
        val onBrokerCashComponent = optional(attribute("brokerCashComponent"))
        val onFdicInsuredBankSweepAccountCashComponent = optional(attribute("fdicInsuredBankSweepAccountCashComponent"))
        val onInsuredBankDepositRedemptionCashComponent = optional(attribute("insuredBankDepositRedemptionCashComponent"))
        val onSlbCashCollateral = optional(attribute("slbCashCollateral"))
        val onStock = optional(attribute("stock"))
        val onIpoSubscription = optional(attribute("ipoSubscription"))
        // ipoSubscriptionLong and ipoSubscriptionShort sit beside their base attribute instead of
        // in the Long/Short block that begins with cashLong. Position in this list has no effect
        // on parsing; only the string passed to attribute matters.
        val onIpoSubscriptionLong = optional(attribute("ipoSubscriptionLong"))
        val onIpoSubscriptionShort = optional(attribute("ipoSubscriptionShort"))
        val onSlbDirectSecuritiesBorrowed = optional(attribute("slbDirectSecuritiesBorrowed"))
        val onSlbDirectSecuritiesLent = optional(attribute("slbDirectSecuritiesLent"))
        val onOptions = optional(attribute("options"))
        val onBonds = optional(attribute("bonds"))
        val onCommodities = optional(attribute("commodities"))
        val onNotes = optional(attribute("notes"))
        val onFunds = optional(attribute("funds"))
        val onDividendAccruals = optional(attribute("dividendAccruals"))
        val onInterestAccruals = optional(attribute("interestAccruals"))
        val onBrokerInterestAccrualsComponent = optional(attribute("brokerInterestAccrualsComponent"))
        val onFdicInsuredAccountInterestAccrualsComponent = optional(attribute("fdicInsuredAccountInterestAccrualsComponent"))
        val onBondInterestAccrualsComponent = optional(attribute("bondInterestAccrualsComponent"))
        val onBrokerFeesAccrualsComponent = optional(attribute("brokerFeesAccrualsComponent"))
        val onEventContractInterestAccruals = optional(attribute("eventContractInterestAccruals"))
        val onMarginFinancingChargeAccruals = optional(attribute("marginFinancingChargeAccruals"))
        val onSoftDollars = optional(attribute("softDollars"))
        val onForexCfdUnrealizedPl = optional(attribute("forexCfdUnrealizedPl"))
        val onCfdUnrealizedPl = optional(attribute("cfdUnrealizedPl"))
        val onPhysDel = optional(attribute("physDel"))
        val onCrypto = optional(attribute("crypto"))
        val onTotal = optional(attribute("total"))
        val onIncentiveCouponAccruals = optional(attribute("incentiveCouponAccruals"))
        // From here the attributes come in Long/Short pairs, each formed by adding a suffix to a
        // base name registered above, for example cash giving cashLong and cashShort. A new pair
        // must be added both here and in the constructor call. A val added here but not passed
        // below leaves the attribute registered but its value discarded. A new constructor
        // parameter with no matching accessor will not compile unless it has a default.
        val onCashLong = optional(attribute("cashLong"))
        val onCashShort = optional(attribute("cashShort"))
        val onBrokerCashComponentLong = optional(attribute("brokerCashComponentLong"))
        val onBrokerCashComponentShort = optional(attribute("brokerCashComponentShort"))
        val onFdicInsuredBankSweepAccountCashComponentLong = optional(attribute("fdicInsuredBankSweepAccountCashComponentLong"))
        val onFdicInsuredBankSweepAccountCashComponentShort = optional(attribute("fdicInsuredBankSweepAccountCashComponentShort"))
        val onInsuredBankDepositRedemptionCashComponentLong = optional(attribute("insuredBankDepositRedemptionCashComponentLong"))
        val onInsuredBankDepositRedemptionCashComponentShort = optional(attribute("insuredBankDepositRedemptionCashComponentShort"))
        val onSlbCashCollateralLong = optional(attribute("slbCashCollateralLong"))
        val onSlbCashCollateralShort = optional(attribute("slbCashCollateralShort"))
        val onStockLong = optional(attribute("stockLong"))
        val onStockShort = optional(attribute("stockShort"))
        val onSlbDirectSecuritiesBorrowedLong = optional(attribute("slbDirectSecuritiesBorrowedLong"))
        val onSlbDirectSecuritiesBorrowedShort = optional(attribute("slbDirectSecuritiesBorrowedShort"))
        val onSlbDirectSecuritiesLentLong = optional(attribute("slbDirectSecuritiesLentLong"))
        val onSlbDirectSecuritiesLentShort = optional(attribute("slbDirectSecuritiesLentShort"))
        val onOptionsLong = optional(attribute("optionsLong"))
        val onOptionsShort = optional(attribute("optionsShort"))
        val onBondsLong = optional(attribute("bondsLong"))
        val onBondsShort = optional(attribute("bondsShort"))
        val onCommoditiesLong = optional(attribute("commoditiesLong"))
        val onCommoditiesShort = optional(attribute("commoditiesShort"))
        val onNotesLong = optional(attribute("notesLong"))
        val onNotesShort = optional(attribute("notesShort"))
        val onFundsLong = optional(attribute("fundsLong"))
        val onFundsShort = optional(attribute("fundsShort"))
        val onDividendAccrualsLong = optional(attribute("dividendAccrualsLong"))
        val onDividendAccrualsShort = optional(attribute("dividendAccrualsShort"))
        val onInterestAccrualsLong = optional(attribute("interestAccrualsLong"))
        val onInterestAccrualsShort = optional(attribute("interestAccrualsShort"))
        val onIncentiveCouponAccrualsLong = optional(attribute("incentiveCouponAccrualsLong"))
        val onIncentiveCouponAccrualsShort = optional(attribute("incentiveCouponAccrualsShort"))
        val onBrokerInterestAccrualsComponentLong = optional(attribute("brokerInterestAccrualsComponentLong"))
        val onBrokerInterestAccrualsComponentShort = optional(attribute("brokerInterestAccrualsComponentShort"))
        val onFdicInsuredAccountInterestAccrualsComponentLong = optional(attribute("fdicInsuredAccountInterestAccrualsComponentLong"))
        val onFdicInsuredAccountInterestAccrualsComponentShort = optional(attribute("fdicInsuredAccountInterestAccrualsComponentShort"))
        val onBondInterestAccrualsComponentLong = optional(attribute("bondInterestAccrualsComponentLong"))
        val onBondInterestAccrualsComponentShort = optional(attribute("bondInterestAccrualsComponentShort"))
        val onBrokerFeesAccrualsComponentLong = optional(attribute("brokerFeesAccrualsComponentLong"))
        val onBrokerFeesAccrualsComponentShort = optional(attribute("brokerFeesAccrualsComponentShort"))
        val onEventContractInterestAccrualsLong = optional(attribute("eventContractInterestAccrualsLong"))
        val onEventContractInterestAccrualsShort = optional(attribute("eventContractInterestAccrualsShort"))
        val onMarginFinancingChargeAccrualsLong = optional(attribute("marginFinancingChargeAccrualsLong"))
        val onMarginFinancingChargeAccrualsShort = optional(attribute("marginFinancingChargeAccrualsShort"))
        val onSoftDollarsLong = optional(attribute("softDollarsLong"))
        val onSoftDollarsShort = optional(attribute("softDollarsShort"))
        val onForexCfdUnrealizedPlLong = optional(attribute("forexCfdUnrealizedPlLong"))
        val onForexCfdUnrealizedPlShort = optional(attribute("forexCfdUnrealizedPlShort"))
        val onCfdUnrealizedPlLong = optional(attribute("cfdUnrealizedPlLong"))
        val onCfdUnrealizedPlShort = optional(attribute("cfdUnrealizedPlShort"))
        val onPhysDelLong = optional(attribute("physDelLong"))
        val onPhysDelShort = optional(attribute("physDelShort"))
        val onCryptoLong = optional(attribute("cryptoLong"))
        val onCryptoShort = optional(attribute("cryptoShort"))
        // This is the last registration. The full set of accessors is therefore fixed before the
        // factory is returned, and nothing further is added to the handler by this method
        // afterwards.
        val onTotalLong = optional(attribute("totalLong"))
        val onTotalShort = optional(attribute("totalShort"))

        // The lambda captures the accessors themselves rather than their values, so nothing is
        // read until it is invoked. Each invocation calls all 92 accessors at that moment and
        // constructs a fresh EquitySummaryByReportDateInBase, even when the accessors return the
        // same values as before. The caller decides when to invoke it and so which element's
        // attribute values end up in the result.
        return {
            // Arguments are passed by name, so their order need not match the constructor's
            // parameter order; here totalShort comes before totalLong with no effect. Naming does
            // not guard against pairing the wrong accessor with a parameter. A slip such as
            // stockLong = onStockShort() still compiles whenever the types agree and would show up
            // only in the parsed data.
            EquitySummaryByReportDateInBase(
                accountId = onAccountId(),
                acctAlias = onAcctAlias(),
                model = onModel(),
                currency = onCurrency(),
                reportDate = onReportDate(),
                cash = onCash(),
                brokerCashComponent = onBrokerCashComponent(),
                fdicInsuredBankSweepAccountCashComponent = onFdicInsuredBankSweepAccountCashComponent(),
                insuredBankDepositRedemptionCashComponent = onInsuredBankDepositRedemptionCashComponent(),
                slbCashCollateral = onSlbCashCollateral(),
                stock = onStock(),
                ipoSubscription = onIpoSubscription(),
                ipoSubscriptionLong = onIpoSubscriptionLong(),
                ipoSubscriptionShort = onIpoSubscriptionShort(),
                slbDirectSecuritiesBorrowed = onSlbDirectSecuritiesBorrowed(),
                slbDirectSecuritiesLent = onSlbDirectSecuritiesLent(),
                options = onOptions(),
                bonds = onBonds(),
                commodities = onCommodities(),
                notes = onNotes(),
                funds = onFunds(),
                dividendAccruals = onDividendAccruals(),
                interestAccruals = onInterestAccruals(),
                brokerInterestAccrualsComponent = onBrokerInterestAccrualsComponent(),
                fdicInsuredAccountInterestAccrualsComponent = onFdicInsuredAccountInterestAccrualsComponent(),
                bondInterestAccrualsComponent = onBondInterestAccrualsComponent(),
                brokerFeesAccrualsComponent = onBrokerFeesAccrualsComponent(),
                eventContractInterestAccruals = onEventContractInterestAccruals(),
                marginFinancingChargeAccruals = onMarginFinancingChargeAccruals(),
                softDollars = onSoftDollars(),
                forexCfdUnrealizedPl = onForexCfdUnrealizedPl(),
                cfdUnrealizedPl = onCfdUnrealizedPl(),
                physDel = onPhysDel(),
                crypto = onCrypto(),
                total = onTotal(),
                incentiveCouponAccruals = onIncentiveCouponAccruals(),
                cashLong = onCashLong(),
                cashShort = onCashShort(),
                brokerCashComponentLong = onBrokerCashComponentLong(),
                brokerCashComponentShort = onBrokerCashComponentShort(),
                fdicInsuredBankSweepAccountCashComponentLong = onFdicInsuredBankSweepAccountCashComponentLong(),
                fdicInsuredBankSweepAccountCashComponentShort = onFdicInsuredBankSweepAccountCashComponentShort(),
                insuredBankDepositRedemptionCashComponentLong = onInsuredBankDepositRedemptionCashComponentLong(),
                insuredBankDepositRedemptionCashComponentShort = onInsuredBankDepositRedemptionCashComponentShort(),
                slbCashCollateralLong = onSlbCashCollateralLong(),
                slbCashCollateralShort = onSlbCashCollateralShort(),
                stockLong = onStockLong(),
                stockShort = onStockShort(),
                slbDirectSecuritiesBorrowedLong = onSlbDirectSecuritiesBorrowedLong(),
                slbDirectSecuritiesBorrowedShort = onSlbDirectSecuritiesBorrowedShort(),
                slbDirectSecuritiesLentLong = onSlbDirectSecuritiesLentLong(),
                slbDirectSecuritiesLentShort = onSlbDirectSecuritiesLentShort(),
                optionsLong = onOptionsLong(),
                optionsShort = onOptionsShort(),
                bondsLong = onBondsLong(),
                bondsShort = onBondsShort(),
                commoditiesLong = onCommoditiesLong(),
                commoditiesShort = onCommoditiesShort(),
                notesLong = onNotesLong(),
                notesShort = onNotesShort(),
                fundsLong = onFundsLong(),
                fundsShort = onFundsShort(),
                dividendAccrualsLong = onDividendAccrualsLong(),
                dividendAccrualsShort = onDividendAccrualsShort(),
                interestAccrualsLong = onInterestAccrualsLong(),
                interestAccrualsShort = onInterestAccrualsShort(),
                incentiveCouponAccrualsLong = onIncentiveCouponAccrualsLong(),
                incentiveCouponAccrualsShort = onIncentiveCouponAccrualsShort(),
                brokerInterestAccrualsComponentLong = onBrokerInterestAccrualsComponentLong(),
                brokerInterestAccrualsComponentShort = onBrokerInterestAccrualsComponentShort(),
                fdicInsuredAccountInterestAccrualsComponentLong = onFdicInsuredAccountInterestAccrualsComponentLong(),
                fdicInsuredAccountInterestAccrualsComponentShort = onFdicInsuredAccountInterestAccrualsComponentShort(),
                bondInterestAccrualsComponentLong = onBondInterestAccrualsComponentLong(),
                bondInterestAccrualsComponentShort = onBondInterestAccrualsComponentShort(),
                brokerFeesAccrualsComponentLong = onBrokerFeesAccrualsComponentLong(),
                brokerFeesAccrualsComponentShort = onBrokerFeesAccrualsComponentShort(),
                eventContractInterestAccrualsLong = onEventContractInterestAccrualsLong(),
                eventContractInterestAccrualsShort = onEventContractInterestAccrualsShort(),
                marginFinancingChargeAccrualsLong = onMarginFinancingChargeAccrualsLong(),
                marginFinancingChargeAccrualsShort = onMarginFinancingChargeAccrualsShort(),
                softDollarsLong = onSoftDollarsLong(),
                softDollarsShort = onSoftDollarsShort(),
                forexCfdUnrealizedPlLong = onForexCfdUnrealizedPlLong(),
                forexCfdUnrealizedPlShort = onForexCfdUnrealizedPlShort(),
                cfdUnrealizedPlLong = onCfdUnrealizedPlLong(),
                cfdUnrealizedPlShort = onCfdUnrealizedPlShort(),
                physDelLong = onPhysDelLong(),
                physDelShort = onPhysDelShort(),
                cryptoLong = onCryptoLong(),
                cryptoShort = onCryptoShort(),
                totalShort = onTotalShort(),
                totalLong = onTotalLong(),
            )
        }
    }
}
