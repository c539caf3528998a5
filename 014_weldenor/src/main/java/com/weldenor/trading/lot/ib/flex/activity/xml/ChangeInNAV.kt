package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * One row of a Flex activity statement's change-in-NAV section, with one property per attribute.
 * The trailing comment on each property gives the attribute name followed by its label. Every
 * value is kept as the raw text, nullable and unparsed, so a missing attribute becomes null
 * instead of failing construction. Amounts, dates and the rate of return (twr) therefore carry no
 * numeric type or format check here. Callers must parse them and handle null, blank or malformed
 * text themselves. Because this is a data class, equals, hashCode and copy compare and carry all
 * the properties as text. Two rows whose amounts differ only in formatting, such as "1.0" and
 * "1.00", are therefore not equal. Constructor order matters for positional calls, so adding or
 * reordering properties can silently shift arguments; named arguments avoid this.
 */
data class ChangeInNAV(
    val accountId: String?,// 	AccountId Account
    val acctAlias: String?,// 	AcctAlias Account Alias
    val model: String?,// 	Model Model
    val currency: String?,// 	Currency Base Currency
    val fromDate: String?,// 	FromDate From Date
    val toDate: String?,// 	ToDate To Date
    val startingValue: String?,// 	StartingValue Starting Value
    val mtm: String?,// 	MTM Mark to Market
    val mtmAtPaxos: String?,// 	MTMAtPAXOS Mark to Market at Paxos
    val realized: String?,// 	Realized Realized
    val changeInUnrealized: String?,// 	ChangeInUnrealized Change In Unrealized
    val costAdjustments: String?,// 	CostAdjustments Cost Adjustments
    val transferredPnlAdjustments: String?,// 	TransferredPnlAdjustments Transferred Pnl Adjustments
    val depositsWithdrawals: String?,// 	DepositsWithdrawals Deposits Withdrawals
    val carbonCredits: String?,// 	CarbonCredits Carbon Credits
    val donations: String?,// 	Donations Donations
    val internalCashTransfers: String?,// 	InternalCashTransfers Internal Cash Transfers
    val paxosTransfers: String?,// 	PAXOSTransfers Paxos Transfers
    val excessFundSweep: String?,// 	ExcessFundSweep Excess Fund Sweep
    val assetTransfers: String?,// 	AssetTransfers Assets Transfers
    val debitCardActivity: String?,// 	DebitCardActivity Debit Card Activity
    val billPay: String?,// 	BillPay Bill Pay
    val grantActivity: String?,// 	GrantActivity Grant Activity
    val dividends: String?,// 	Dividends Dividends
    val withholdingTax: String?,// 	WithholdingTax Withholding Tax
    val withholding871m: String?,// 	Withholding871m 871(m) Withholding
    val withholdingTaxCollected: String?,// 	WithholdingTaxCollected Withholding Tax Collected
    val changeInDividendAccruals: String?,// 	ChangeInDividendAccruals Change in Dividend Accruals
    val interest: String?,// 	Interest Interest
    val changeInInterestAccruals: String?,// 	ChangeInInterestAccruals Change in Interest Accruals
    val brokerFees: String?,// 	BrokerFees Brokers' Fees
    val changeInBrokerFeeAccruals: String?,// 	ChangeInBrokerFeeAccruals Change in Brokers' Fee Accruals and Receivables
    val advisorFees: String?,// 	AdvisorFees Advisor Fees
    val clientFees: String?,// 	ClientFees Client Fees
    val otherFees: String?,// 	OtherFees Other Fees
    val feesReceivables: String?,// 	FeesReceivables Fees Receivables
    val commissions: String?,// 	Commissions Commissions
    val commissionsAtPaxos: String?,// 	CommissionsAtPAXOS Commissions at Paxos
    val referralFee: String?,// 	ReferralFee Referral Fee
    val commissionCreditsRedemption: String?,// 	CommissionCreditsRedemption Commission Credits Redemption
    val commissionReceivables: String?,// 	CommissionReceivables Commissions Receivables
    val forexCommissions: String?,// 	ForexCommissions FX Commissions
    val transactionTax: String?,// 	TransactionTax Transaction Tax
    val taxReceivables: String?,// 	TaxReceivables Tax Receivables
    val salesTax: String?,// 	SalesTax Sales Tax
    val billableSalesTax: String?,// 	BillableSalesTax Billable Sales Tax
    val softDollars: String?,// 	SoftDollars Soft Dollars
    val netFxTrading: String?,// 	NetFxTrading Net FX Trading
    val fxTranslation: String?,// 	FXTranslation FX Translation
    val linkingAdjustments: String?,// 	LinkingAdjustments Linking Adjustments
    val other: String?,// 	Other Other
    val endingValue: String?,// 	EndingValue Ending Value
    val twr: String?,// 	TWR Time Weighted Rate of Return
    val corporateActionProceeds: String?,// 	CorporateActionProceeds Corporate Action Proceeds
    val changeInIncentiveCouponAccruals: String?,// 	ChangeInIncentiveCouponAccruals Change in Incentive Coupon Accruals
    val otherIncome: String?// 	OtherIncome Other Income
)
