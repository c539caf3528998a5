/*
 * Turns an activity statement XML stream into a FlexQueryResponse object tree by declaring,
 * element by element, which attributes and child elements to collect. Each def function receives a
 * CompoundHandler, registers attribute, list or single handlers on it, and returns a zero-argument
 * builder. The builder holds only getters and calls them when it runs, so every value is read at
 * build time rather than at definition time. Definitions nest like the XML: parse, defDocument,
 * defFlexQueryResponse, defFlexStatements, defFlexStatement, then one def per statement section
 * and one per row. Most attributes pass through optional unchanged; Trade, OptionEAE,
 * OpenPosition, SecurityInfo and ConversionRate convert some fields to numbers, dates or Right.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.CurrentAttrHandler
import com.weldenor.trading.lot.common.stax.CustomTypeHandler
import com.weldenor.trading.lot.common.stax.EmptyAsNullHandler
import com.weldenor.trading.lot.common.stax.IntHandler
import com.weldenor.trading.lot.common.stax.IntOrNullHandler
import com.weldenor.trading.lot.common.stax.LocalDateHandler
import com.weldenor.trading.lot.common.stax.LocalDateOrNullHandler
import com.weldenor.trading.lot.common.stax.XBigNumHandler
import com.weldenor.trading.lot.common.stax.XBigNumOrNullHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.common.stax.single
import com.weldenor.trading.lot.common.stax.staks
import com.weldenor.trading.lot.common.stax.startDocument
import com.weldenor.trading.lot.common.stax.tagText
import com.weldenor.trading.lot.ib.flex.activity.xml.AccountInformation
import com.weldenor.trading.lot.ib.flex.activity.xml.AssetSummary
import com.weldenor.trading.lot.ib.flex.activity.xml.CFDCharges
import com.weldenor.trading.lot.ib.flex.activity.xml.CashReport
import com.weldenor.trading.lot.ib.flex.activity.xml.CashReportCurrency
import com.weldenor.trading.lot.ib.flex.activity.xml.CashTransaction
import com.weldenor.trading.lot.ib.flex.activity.xml.CashTransactions
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInDividendAccrual
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInDividendAccruals
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInNAV
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInPositionValue
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInPositionValues
import com.weldenor.trading.lot.ib.flex.activity.xml.CommissionCredits
import com.weldenor.trading.lot.ib.flex.activity.xml.ComplexPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.ComplexPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.ConversionRate
import com.weldenor.trading.lot.ib.flex.activity.xml.ConversionRates
import com.weldenor.trading.lot.ib.flex.activity.xml.CorporateAction
import com.weldenor.trading.lot.ib.flex.activity.xml.CorporateActions
import com.weldenor.trading.lot.ib.flex.activity.xml.DebitCardActivities
import com.weldenor.trading.lot.ib.flex.activity.xml.DepositsOnHold
import com.weldenor.trading.lot.ib.flex.activity.xml.EquitySummaryByReportDateInBase
import com.weldenor.trading.lot.ib.flex.activity.xml.EquitySummaryInBase
import com.weldenor.trading.lot.ib.flex.activity.xml.FIFOPerformanceSummaryInBase
import com.weldenor.trading.lot.ib.flex.activity.xml.FIFOPerformanceSummaryUnderlying
import com.weldenor.trading.lot.ib.flex.activity.xml.FdicInsuredDepositsByBank
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexQueryResponse
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexStatement
import com.weldenor.trading.lot.ib.flex.activity.xml.FlexStatements
import com.weldenor.trading.lot.ib.flex.activity.xml.FxClosedLot
import com.weldenor.trading.lot.ib.flex.activity.xml.FxClosedLots
import com.weldenor.trading.lot.ib.flex.activity.xml.FxLot
import com.weldenor.trading.lot.ib.flex.activity.xml.FxLots
import com.weldenor.trading.lot.ib.flex.activity.xml.FxPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.FxPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.FxTransaction
import com.weldenor.trading.lot.ib.flex.activity.xml.FxTransactions
import com.weldenor.trading.lot.ib.flex.activity.xml.HKIPOOpenSubscriptions
import com.weldenor.trading.lot.ib.flex.activity.xml.HKIPOSubscriptionActivity
import com.weldenor.trading.lot.ib.flex.activity.xml.HardToBorrowDetail
import com.weldenor.trading.lot.ib.flex.activity.xml.HardToBorrowDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.IBGNoteTransactions
import com.weldenor.trading.lot.ib.flex.activity.xml.IncentiveCouponAccrualDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.InterestAccruals
import com.weldenor.trading.lot.ib.flex.activity.xml.InterestAccrualsCurrency
import com.weldenor.trading.lot.ib.flex.activity.xml.Lot
import com.weldenor.trading.lot.ib.flex.activity.xml.MTDYTDPerformanceSummary
import com.weldenor.trading.lot.ib.flex.activity.xml.MTDYTDPerformanceSummaryUnderlying
import com.weldenor.trading.lot.ib.flex.activity.xml.MTMPerformanceSummaryInBase
import com.weldenor.trading.lot.ib.flex.activity.xml.MTMPerformanceSummaryUnderlying
import com.weldenor.trading.lot.ib.flex.activity.xml.NetStockPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.NetStockPositionSummary
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenDividendAccrual
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenDividendAccruals
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.OptionEAE
import com.weldenor.trading.lot.ib.flex.activity.xml.OptionEAEs
import com.weldenor.trading.lot.ib.flex.activity.xml.Order
import com.weldenor.trading.lot.ib.flex.activity.xml.PendingExcercises
import com.weldenor.trading.lot.ib.flex.activity.xml.PriorPeriodPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.PriorPeriodPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.RoutingCommissions
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBActivities
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBActivity
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBCollaterals
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBFee
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBFees
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBOpenContract
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBOpenContracts
import com.weldenor.trading.lot.ib.flex.activity.xml.SalesTax
import com.weldenor.trading.lot.ib.flex.activity.xml.SalesTaxes
import com.weldenor.trading.lot.ib.flex.activity.xml.SecuritiesInfo
import com.weldenor.trading.lot.ib.flex.activity.xml.SecurityInfo
import com.weldenor.trading.lot.ib.flex.activity.xml.SoftDollars
import com.weldenor.trading.lot.ib.flex.activity.xml.StatementOfFundsLine
import com.weldenor.trading.lot.ib.flex.activity.xml.StmtFunds
import com.weldenor.trading.lot.ib.flex.activity.xml.StockGrantActivities
import com.weldenor.trading.lot.ib.flex.activity.xml.SymbolSummary
import com.weldenor.trading.lot.ib.flex.activity.xml.TierInterestDetail
import com.weldenor.trading.lot.ib.flex.activity.xml.TierInterestDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.Trade
import com.weldenor.trading.lot.ib.flex.activity.xml.TradeTransfers
import com.weldenor.trading.lot.ib.flex.activity.xml.Trades
import com.weldenor.trading.lot.ib.flex.activity.xml.TransactionTax
import com.weldenor.trading.lot.ib.flex.activity.xml.TransactionTaxDetail
import com.weldenor.trading.lot.ib.flex.activity.xml.TransactionTaxes
import com.weldenor.trading.lot.ib.flex.activity.xml.Transfer
import com.weldenor.trading.lot.ib.flex.activity.xml.TransferLot
import com.weldenor.trading.lot.ib.flex.activity.xml.Transfers
import com.weldenor.trading.lot.ib.flex.activity.xml.UnbookedTrades
import com.weldenor.trading.lot.ib.flex.activity.xml.UnbundledCommissionDetail
import com.weldenor.trading.lot.ib.flex.activity.xml.UnbundledCommissionDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.UnsettledTransfers
import java.io.InputStream
import kotlinx.datetime.LocalDate

/**
 * Both suppressions apply to the whole object. UNUSED_VARIABLE silences the compiler warning for
 * locals that are never read. RedundantExplicitType silences the IDE inspection that fires on
 * declarations spelling out types the compiler could infer. Examples are the () -> String? getters
 * in defTransactionTax and the handler types written out in defSecurityInfo.
 */
@Suppress("UNUSED_VARIABLE", "RedundantExplicitType")
object ActivityXmlParser {
    /**
     * Parses an activity XML stream into a [FlexQueryResponse].
     */
    fun parse(inputStream: InputStream, strict: Boolean): FlexQueryResponse =
        staks(inputStream, strict) {
            // The block's receiver is the root CompoundHandler, and defDocument gets it as this.
            // The block's value is the builder that defDocument returns. parse returns whatever
            // staks yields from it, typed as FlexQueryResponse, so parse itself registers no
            // element handlers.
            defDocument(this)
        }

    /**
     * Registers the document root through startDocument and wraps the getter that startDocument
     * returns in a new lambda. The caller therefore always receives a plain () ->
     * FlexQueryResponse, whatever the getter's declared type is.
     */
    private fun defDocument(compound: CompoundHandler<*>): () -> FlexQueryResponse {
        // Inside startDocument the nested block runs with its own handler as this, and
        // defFlexQueryResponse registers the top element's attributes and children on it. The
        // value kept in flexQueryResponse is a getter and is not called here.
        val flexQueryResponse = compound.startDocument {
            defFlexQueryResponse(this)
        }
        // Calling flexQueryResponse() inside the returned lambda postpones the read until the
        // builder runs. defDocument therefore only wires definitions together and reads no value
        // itself.
        return { flexQueryResponse() }
    }

    /**
     * Defines the response element with two attributes, a Message text child and a FlexStatements
     * child. Only FlexStatements is registered without optional, so it is the one part of the
     * response whose getter is not made nullable here.
     */
    private fun defFlexQueryResponse(compound: CompoundHandler<*>): () -> FlexQueryResponse {
        // queryName and type are attributes of the response element itself, not of a child. Each
        // attribute handler is wrapped by optional into a nullable getter, and the builder passes
        // that getter's result through unchanged, null included.
        val queryName = compound.optional(compound.attribute("queryName"))
        val type = compound.optional(compound.attribute("type"))

        // tagText registers a handler for the text content of a child element named Message, not
        // for an attribute. It is also wrapped in optional, so the builder receives either that
        // text or null.
        val message = compound.optional(compound.tagText("Message"))

        // single registers exactly one FlexStatements child. Its contents are defined by
        // defFlexStatements on the child's handler, which the block receives as this. Unlike the
        // three values above, this getter has no optional around it.
        val flexStatements = compound.single("FlexStatements") {
            defFlexStatements(this)
        }

        // The four getters run only when this builder is invoked. Named arguments tie each value
        // to its FlexQueryResponse parameter by name, so reordering the registrations above does
        // not change the result.
        return {
            FlexQueryResponse(
                queryName = queryName(),
                type = type(),
                message = message(),
                flexStatements = flexStatements()
            )
        }
    }

    /**
     * Defines the FlexStatements wrapper: one count attribute and a list of FlexStatement
     * children. Each child's fields are defined by the extension defFlexStatement on the handler
     * that the list block receives.
     */
    private fun defFlexStatements(compound: CompoundHandler<*>): () -> FlexStatements {
        // count is taken as the raw attribute value, with no numeric conversion. Nothing compares
        // it with the number of FlexStatement children collected, so a count of 2 with a single
        // child still builds a one-element list next to the count as read.
        val count = compound.optional(
            compound.attribute(
                "count"
            )
        )

        // list registers a repeating child named FlexStatement. The block's receiver is the
        // handler for those children, which is why defFlexStatement is called without an argument.
        // optional makes the resulting list getter nullable.
        val flexStatement =
            compound.optional(
                compound.list("FlexStatement") {
                    defFlexStatement()
                }
            )

        // A missing statement list is treated as empty
        return {
            FlexStatements(
                count = count(),
                flexStatements = flexStatement() ?: emptyList()
            )
        }
    }


    // --- joined from ActivityXmlParser.2.kt ---

    private fun CompoundHandler<*>.defFlexStatement(): () -> FlexStatement {
        // The five statement attributes stay as text, with no date conversion, even though
        // fromDate, toDate and whenGenerated hold dates. Every section after them is a single
        // child wrapped in optional, except the one registered further down without optional.
        val accountId = optional(attribute("accountId"))
        val fromDate = optional(attribute("fromDate"))
        val toDate = optional(attribute("toDate"))
        val period = optional(attribute("period"))
        val whenGenerated = optional(attribute("whenGenerated"))
        // Sections whose def is a plain function receive the single block's receiver as this.
        // Sections whose def is an extension, such as defCashReport, are called with no argument
        // on that same receiver. Both forms register on the child handler of the named section.
        val accountInformation = optional(single("AccountInformation") { defAccountInformation(this) })
        val equitySummaryInBase = optional(single("EquitySummaryInBase") { defEquitySummaryInBase(this) })
        val changeInNAV = optional(single("ChangeInNAV") { defChangeInNAV(this) })
        val fIFOPerformanceSummaryInBase =
                optional(single("FIFOPerformanceSummaryInBase") { defFIFOPerformanceSummaryInBase(this) })
        val mTMPerformanceSummaryInBase =
                optional(single("MTMPerformanceSummaryInBase") { defMTMPerformanceSummaryInBase(this) })
        val mTDYTDPerformanceSummary =
                optional(single("MTDYTDPerformanceSummary") { defMTDYTDPerformanceSummary(this) })
        val cashReport =
                optional(single("CashReport") { defCashReport() })
        // defFdicInsuredDepositsByBank registers nothing on its handler, and its builder returns a
        // fixed object. This section therefore carries no field values, only whether the optional
        // getter produces that object or null.
        val fdicInsuredDepositsByBank =
                optional(single("FdicInsuredDepositsByBank") { defFdicInsuredDepositsByBank() })
        val stmtFunds =
                optional(single("StmtFunds") { defStmtFunds() })
        // Like the FDIC section, CommissionCredits is defined without any handlers. Its builder
        // yields a single object, so nothing inside the element is turned into data.
        val commissionCredits =
                optional(single("CommissionCredits") { defCommissionCredits() })
        val changeInPositionValues =
                optional(single("ChangeInPositionValues") { defChangeInPositionValues() })
        // OpenPositions is one of the sections whose rows carry typed fields. Its rows convert
        // conid, reportDate and markPrice at registration, so a change there affects the types the
        // OpenPositions builder receives.
        val openPositions =
                optional(single("OpenPositions") { defOpenPositions() })
        // HKIPOOpenSubscriptions is another handler-free section. The def returns a constant
        // builder, and the optional wrapper decides only whether that constant or null ends up in
        // the statement.
        val hKIPOOpenSubscriptions =
                optional(single("HKIPOOpenSubscriptions") { defHKIPOOpenSubscriptions() })
        val complexPositions =
                optional(single("ComplexPositions") { defComplexPositions() })
        val netStockPositionSummary =
                optional(single("NetStockPositionSummary") { defNetStockPositionSummary() })
        // FxPositions and Trades are defined by plain functions, so the receiver is passed
        // explicitly as this. Inside them the row definitions switch to extension calls or plain
        // calls depending on how each row def is declared.
        val fxPositions =
                optional(single("FxPositions") { defFxPositions(this) })
        // Trades registers five child lists, and its Trade rows are the most heavily typed rows in
        // this parser. A Trade row whose text cannot be converted therefore affects this section's
        // getter.
        val trades =
                optional(single("Trades") { defTrades(this) })
        val transactionTaxes =
                optional(single("TransactionTaxes") { defTransactionTaxes() })
        // The section element is matched by the name OptionEAE, the same name that defOptionEAEs
        // then uses for its list of rows inside that section.
        val optionEAEs =
                optional(single("OptionEAE") { defOptionEAEs() })
        // PendingExcercises and TradeTransfers are constant-object sections. The element name is
        // matched exactly as written here, because XML element names are case-sensitive.
        val pendingExcercises =
                optional(single("PendingExcercises") { defPendingExcercises() })
        val tradeTransfers =
                optional(single("TradeTransfers") { defTradeTransfers() })
        val fxTransactions =
                optional(single("FxTransactions") { defFxTransactions() })
        // UnsettledTransfers, UnbookedTrades and RoutingCommissions each map to a fixed object.
        // Their defs ignore the receiver, so no attribute or child inside these elements becomes
        // part of the result.
        val unsettledTransfers =
                optional(single("UnsettledTransfers") { defUnsettledTransfers() })
        val unbookedTrades =
                optional(single("UnbookedTrades") { defUnbookedTrades() })
        val routingCommissions =
                optional(single("RoutingCommissions") { defRoutingCommissions() })
        // UnbundledCommissionDetails is a list section. Its rows use destructured attribute
        // handlers with no optional, unlike most sections in this statement.
        val unbundledCommissionDetails =
                optional(single("UnbundledCommissionDetails") { defUnbundledCommissionDetails() })
        // PriorPeriodPositions and CorporateActions both build their list getters through
        // destructuring inside run. Their defs are expression bodies whose last expression is the
        // builder lambda.
        val priorPeriodPositions =
                optional(single("PriorPeriodPositions") { defPriorPeriodPositions() })
        val iBGNoteTransactions =
                optional(single("IBGNoteTransactions") { defIBGNoteTransactions() })
        val corporateActions =
                optional(single("CorporateActions") { defCorporateActions() })
        // The next four sections, HKIPOSubscriptionActivity, StockGrantActivities,
        // DebitCardActivities and SoftDollars, are plain functions that take a handler and never
        // use it. Each returns a builder that yields a constant object.
        val hKIPOSubscriptionActivity =
                optional(single("HKIPOSubscriptionActivity") { defHKIPOSubscriptionActivity(this) })
        val stockGrantActivities =
                optional(single("StockGrantActivities") { defStockGrantActivities(this) })
        val debitCardActivities =
                optional(single("DebitCardActivities") { defDebitCardActivities(this) })
        val softDollars =
                optional(single("SoftDollars") { defSoftDollars(this) })
        // CashTransactions rows are the counterpart of CorporateAction rows. Every attribute goes
        // through handler.optional there, which gives nullable getters throughout.
        val cashTransactions =
                optional(single("CashTransactions") { defCashTransactions(this) })
        val salesTaxes =
                optional(single("SalesTaxes") { defSalesTaxes(this) })
        // CFDCharges, like SLBCollaterals and DepositsOnHold further down, is defined by a plain
        // function whose handler parameter is unused. It contributes only a constant.
        val cFDCharges =
                optional(single("CFDCharges") { defCFDCharges(this) })
        val interestAccruals =
                optional(single("InterestAccruals") { defInterestAccruals(this) })
        val tierInterestDetails =
                optional(single("TierInterestDetails") { defTierInterestDetails(this) })
        val hardToBorrowDetails =
                optional(single("HardToBorrowDetails") { defHardToBorrowDetails(this) })
        // The three SLB list sections are written with the block inside the parentheses of list,
        // not as a trailing lambda. That is only syntax; the handler receives the same block
        // either way.
        val sLBOpenContracts =
                optional(single("SLBOpenContracts") { defSLBOpenContracts(this) })
        val sLBCollaterals =
                optional(single("SLBCollaterals") { defSLBCollaterals(this) })
        val sLBActivities =
                optional(single("SLBActivities") { defSLBActivities(this) })
        val sLBFees =
                optional(single("SLBFees") { defSLBFees() })
        // IncentiveCouponAccrualDetails registers nothing. Its builder returns a fixed object
        // whatever the element contains.
        val incentiveCouponAccrualDetails =
                optional(single("IncentiveCouponAccrualDetails") { defIncentiveCouponAccrualDetails() })
        val transfers =
                optional(single("Transfers") { defTransfers() })
        val changeInDividendAccruals =
                optional(single("ChangeInDividendAccruals") { defChangeInDividendAccruals() })
        val openDividendAccruals =
                optional(single("OpenDividendAccruals") { defOpenDividendAccruals() })
        // SecuritiesInfo rows convert several attributes, such as conid to Int and strike to
        // XBigNum or null. Their put/call mapping returns null for unknown text instead of
        // throwing as Trade does.
        val securitiesInfo =
                optional(single("SecuritiesInfo") { defSecuritiesInfo(this) })
        // ConversionRates is the only section that must be present
        val conversionRates =
                single("ConversionRates") { defConversionRates(this) }
        // DepositsOnHold is registered after ConversionRates and is optional again. It closes the
        // list of sections that the positional FlexStatement call below consumes.
        val depositsOnHold =
                optional(single("DepositsOnHold") { defDepositsOnHold(this) })

        // The arguments are positional, so their order must follow the FlexStatement constructor
        // exactly. A new section needs its getter registered above and its argument inserted at
        // the matching position; a mismatch between two optional sections of different types fails
        // at compile time.
        return {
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


    // --- joined from ActivityXmlParser.3.kt ---

    // Registers the attribute handlers and returns a builder that reads the collected values.
    private fun defAccountInformation(h: CompoundHandler<*>) : () -> AccountInformation {
        // accountId and currency are the only two attributes here taken straight from attribute
        // without optional. AccountInformation gets the bare handler's value for these two and
        // nullable getters for all the rest.
        val accountId = h.attribute("accountId")
        val acctAlias = h.optional(h.attribute("acctAlias"))
        val model = h.optional(h.attribute("model"))
        val currency = h.attribute("currency")
        val name = h.optional(h.attribute("name"))
        val accountType = h.optional(h.attribute("accountType"))
        val customerType = h.optional(h.attribute("customerType"))
        val accountCapabilities = h.optional(h.attribute("accountCapabilities"))
        val tradingPermissions = h.optional(h.attribute("tradingPermissions"))
        val accountRepName = h.optional(h.attribute("accountRepName"))
        val accountRepPhone = h.optional(h.attribute("accountRepPhone"))
        // dateOpened, dateFunded and dateClosed go through optional with no date conversion.
        // Unlike the reportDate of OpenPosition, which goes through toLocalDate, they reach
        // AccountInformation as the text read.
        val dateOpened = h.optional(h.attribute("dateOpened"))
        val dateFunded = h.optional(h.attribute("dateFunded"))
        val dateClosed = h.optional(h.attribute("dateClosed"))
        // The mailing address and the residential address come from separately named attributes,
        // the latter ending in ResidentialAddress. They fill separate constructor parameters, so
        // neither address falls back to the other.
        val street = h.optional(h.attribute("street"))
        val street2 = h.optional(h.attribute("street2"))
        val city = h.optional(h.attribute("city"))
        val state = h.optional(h.attribute("state"))
        val country = h.optional(h.attribute("country"))
        val postalCode = h.optional(h.attribute("postalCode"))
        val streetResidentialAddress = h.optional(h.attribute("streetResidentialAddress"))
        val street2ResidentialAddress = h.optional(h.attribute("street2ResidentialAddress"))
        val cityResidentialAddress = h.optional(h.attribute("cityResidentialAddress"))
        val stateResidentialAddress = h.optional(h.attribute("stateResidentialAddress"))
        val countryResidentialAddress = h.optional(h.attribute("countryResidentialAddress"))
        val postalCodeResidentialAddress = h.optional(h.attribute("postalCodeResidentialAddress"))
        val masterName = h.optional(h.attribute("masterName"))
        val ibEntity = h.optional(h.attribute("ibEntity"))
        val primaryEmail = h.optional(h.attribute("primaryEmail"))
        val lastTradedDate = h.optional(h.attribute("lastTradedDate"))
        // Positional call: each getter fills the constructor parameter at the same index. Every
        // getter here except accountId and currency has the same optional type, so swapping two of
        // them compiles but puts, for example, the city into the state field.
        return { AccountInformation(
            accountId(),
            acctAlias(),
            model(),
            currency(),
            name(),
            accountType(),
            customerType(),
            accountCapabilities(),
            tradingPermissions(),
            accountRepName(),
            accountRepPhone(),
            dateOpened(),
            dateFunded(),
            dateClosed(),
            street(),
            street2(),
            city(),
            state(),
            country(),
            postalCode(),
            streetResidentialAddress(),
            street2ResidentialAddress(),
            cityResidentialAddress(),
            stateResidentialAddress(),
            countryResidentialAddress(),
            postalCodeResidentialAddress(),
            masterName(),
            ibEntity(),
            primaryEmail(),
            lastTradedDate()
        )}
    }

    // A missing list element yields an empty list.
    private fun defEquitySummaryInBase(h: CompoundHandler<*>) : () -> EquitySummaryInBase {
        // defEquitySummaryByReportDateInBase is an extension, so the list block calls it on its
        // own receiver with no argument. optional turns the list getter nullable, and the builder
        // below treats that as an empty list.
        val equitySummaryByReportDateInBase = h.optional(h.list("EquitySummaryByReportDateInBase") { defEquitySummaryByReportDateInBase() })
        return { EquitySummaryInBase(equitySummaryByReportDateInBase() ?: emptyList()) }
    }

    // --- joined from ActivityXmlParser.4.kt ---
/**
 * Builds parse definitions for the activity XML; each element's attributes are registered on a
 * CompoundHandler up front and read back later through factories.
 */
    // Registers the optional attributes of an equity summary element and returns
    // a deferred factory that builds EquitySummaryByReportDateInBase from them.
    private fun CompoundHandler<*>.defEquitySummaryByReportDateInBase(): () -> EquitySummaryByReportDateInBase {
        // Every attribute of this element, accountId and reportDate included, goes through
        // optional, so this definition requires none of them. The on prefix only marks these
        // locals as getters to be called by the builder.
        val onAccountId = optional(attribute("accountId"))
        val onAcctAlias = optional(attribute("acctAlias"))
        val onModel = optional(attribute("model"))
        val onCurrency = optional(attribute("currency"))
        val onReportDate = optional(attribute("reportDate"))
        // The plain totals, cash through incentiveCouponAccruals, are read as independent texts.
        // total is taken as the element states it and is not recomputed from cash, stock, options
        // and the other components.
        val onCash = optional(attribute("cash"))
        val onBrokerCashComponent = optional(attribute("brokerCashComponent"))
        val onFdicInsuredBankSweepAccountCashComponent = optional(attribute("fdicInsuredBankSweepAccountCashComponent"))
        val onInsuredBankDepositRedemptionCashComponent = optional(attribute("insuredBankDepositRedemptionCashComponent"))
        val onSlbCashCollateral = optional(attribute("slbCashCollateral"))
        val onStock = optional(attribute("stock"))
        val onIpoSubscription = optional(attribute("ipoSubscription"))
        // ipoSubscriptionLong and ipoSubscriptionShort are registered here, directly after
        // ipoSubscription. They are not in the Long/Short block that starts at cashLong, although
        // the builder handles both the same way.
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
        // From cashLong onward each component has a Long and a Short attribute registered as a
        // pair. The pairs are not checked against the plain totals, so cashLong 120 and cashShort
        // -20 do not have to add up to cash.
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
        val onTotalLong = optional(attribute("totalLong"))
        val onTotalShort = optional(attribute("totalShort"))

        // Named arguments decouple this call from registration order. That is why totalShort can
        // be passed before totalLong without harm, and the trailing comma after the last argument
        // is allowed syntax.
        return {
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

    // --- joined from ActivityXmlParser.5.kt ---

    private fun defChangeInNAV(handler: CompoundHandler<*>): () -> ChangeInNAV {
        // The explicit String type argument on each optional call pins the getter's value type.
        // Every ChangeInNAV field, startingValue, endingValue and twr included, is therefore
        // handed over as text rather than as a number.
        val accountId = handler.optional<String>(handler.attribute("accountId"))
        val acctAlias = handler.optional<String>(handler.attribute("acctAlias"))
        val model = handler.optional<String>(handler.attribute("model"))
        val currency = handler.optional<String>(handler.attribute("currency"))
        val fromDate = handler.optional<String>(handler.attribute("fromDate"))
        val toDate = handler.optional<String>(handler.attribute("toDate"))
        // startingValue, the change attributes and endingValue are registered independently. The
        // reconciliation of starting value plus changes against ending value is not done here.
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
        // withholding871m keeps the digits in its attribute name exactly, because the lookup uses
        // this literal string.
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
        // endingValue is read as stated, not computed. A statement with startingValue 1000 and mtm
        // 50 but endingValue 1060 still builds with 1060, and the 10 gap is left in the data as it
        // was received.
        val endingValue = handler.optional<String>(handler.attribute("endingValue"))
        val twr = handler.optional<String>(handler.attribute("twr"))
        val corporateActionProceeds = handler.optional<String>(handler.attribute("corporateActionProceeds"))
        val changeInIncentiveCouponAccruals = handler.optional<String>(handler.attribute("changeInIncentiveCouponAccruals"))
        val otherIncome = handler.optional<String>(handler.attribute("otherIncome"))

        // invoke() is the same call as writing accountId(). The builder reads every getter once
        // per invocation and passes the results by name, so the order of the named arguments is
        // free.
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
     * The list rows are named FIFOPerformanceSummaryUnderlying, and each row is defined by
     * defFIFOPerformanceSummariesUnderlying on the row handler. The explicit List type argument on
     * optional fixes the getter's element type.
     */
    private fun defFIFOPerformanceSummaryInBase(handler: CompoundHandler<*>): () -> FIFOPerformanceSummaryInBase {
        val fIFOPerformanceSummariesUnderlying = handler.optional<List<FIFOPerformanceSummaryUnderlying>>(
            handler.list("FIFOPerformanceSummaryUnderlying") { defFIFOPerformanceSummariesUnderlying(this) }
        )

        // A null list getter becomes an empty list here, so a FIFO summary without rows builds
        // with an empty list instead of a null one.
        return {FIFOPerformanceSummaryInBase(
            fIFOPerformanceSummariesUnderlying = fIFOPerformanceSummariesUnderlying.invoke() ?: listOf(),
        )}
    }


    // --- joined from ActivityXmlParser.6.kt ---

    private fun defFIFOPerformanceSummariesUnderlying(handler: CompoundHandler<*>): () -> FIFOPerformanceSummaryUnderlying {
        // h is only an alias of handler. Attributes are looked up through the imported top-level
        // attribute(handler, name) form, and each result is wrapped by h.optional, so the two
        // spellings meet in this one function.
        val h = handler

        val accountId = h.optional(attribute(handler, "accountId"))
        val acctAlias = h.optional(attribute(handler, "acctAlias"))
        val model = h.optional(attribute(handler, "model"))
        val assetCategory = h.optional(attribute(handler, "assetCategory"))
        val subCategory = h.optional(attribute(handler, "subCategory"))
        val symbol = h.optional(attribute(handler, "symbol"))
        val description = h.optional(attribute(handler, "description"))
        val conid = h.optional(attribute(handler, "conid"))
        val securityID = h.optional(attribute(handler, "securityID"))
        val securityIDType = h.optional(attribute(handler, "securityIDType"))
        val cusip = h.optional(attribute(handler, "cusip"))
        val isin = h.optional(attribute(handler, "isin"))
        val figi = h.optional(attribute(handler, "figi"))
        val listingExchange = h.optional(attribute(handler, "listingExchange"))
        val underlyingConid = h.optional(attribute(handler, "underlyingConid"))
        val underlyingSymbol = h.optional(attribute(handler, "underlyingSymbol"))
        val underlyingSecurityID = h.optional(attribute(handler, "underlyingSecurityID"))
        val underlyingListingExchange = h.optional(attribute(handler, "underlyingListingExchange"))
        val issuer = h.optional(attribute(handler, "issuer"))
        val issuerCountryCode = h.optional(attribute(handler, "issuerCountryCode"))
        val multiplier = h.optional(attribute(handler, "multiplier"))
        val strike = h.optional(attribute(handler, "strike"))
        val expiry = h.optional(attribute(handler, "expiry"))
        val putCall = h.optional(attribute(handler, "putCall"))
        val principalAdjustFactor = h.optional(attribute(handler, "principalAdjustFactor"))
        val reportDate = h.optional(attribute(handler, "reportDate"))
        // costAdj and the realized and unrealized short-term and long-term figures are read one
        // attribute each. totalRealizedPnl, totalUnrealizedPnl and totalFifoPnl are taken as
        // given, so realizedSTProfit 30 and realizedSTLoss -10 do not produce a computed 20
        // anywhere.
        val costAdj = h.optional(attribute(handler, "costAdj"))
        val realizedSTProfit = h.optional(attribute(handler, "realizedSTProfit"))
        val realizedSTLoss = h.optional(attribute(handler, "realizedSTLoss"))
        val realizedLTProfit = h.optional(attribute(handler, "realizedLTProfit"))
        val realizedLTLoss = h.optional(attribute(handler, "realizedLTLoss"))
        val totalRealizedPnl = h.optional(attribute(handler, "totalRealizedPnl"))
        val unrealizedProfit = h.optional(attribute(handler, "unrealizedProfit"))
        val unrealizedLoss = h.optional(attribute(handler, "unrealizedLoss"))
        val unrealizedSTProfit = h.optional(attribute(handler, "unrealizedSTProfit"))
        val unrealizedSTLoss = h.optional(attribute(handler, "unrealizedSTLoss"))
        val unrealizedLTProfit = h.optional(attribute(handler, "unrealizedLTProfit"))
        val unrealizedLTLoss = h.optional(attribute(handler, "unrealizedLTLoss"))
        val totalUnrealizedPnl = h.optional(attribute(handler, "totalUnrealizedPnl"))
        val totalFifoPnl = h.optional(attribute(handler, "totalFifoPnl"))
        val transferredPnl = h.optional(attribute(handler, "transferredPnl"))
        val code = h.optional(attribute(handler, "code"))
        val serialNumber = h.optional(attribute(handler, "serialNumber"))
        val deliveryType = h.optional(attribute(handler, "deliveryType"))
        val commodityType = h.optional(attribute(handler, "commodityType"))
        val fineness = h.optional(attribute(handler, "fineness"))
        val weight = h.optional(attribute(handler, "weight"))

        // The builder fills FIFOPerformanceSummaryUnderlying by name, several arguments per line.
        // The grouping is layout only and does not bind any argument to a position.
        return {
            FIFOPerformanceSummaryUnderlying(
                accountId = accountId(), acctAlias = acctAlias(), model = model(),
                assetCategory = assetCategory(), subCategory = subCategory(), symbol = symbol(),
                description = description(), conid = conid(), securityID = securityID(),
                securityIDType = securityIDType(), cusip = cusip(), isin = isin(), figi = figi(),
                listingExchange = listingExchange(), underlyingConid = underlyingConid(),
                underlyingSymbol = underlyingSymbol(), underlyingSecurityID = underlyingSecurityID(),
                underlyingListingExchange = underlyingListingExchange(), issuer = issuer(),
                issuerCountryCode = issuerCountryCode(), multiplier = multiplier(), strike = strike(),
                expiry = expiry(), putCall = putCall(), principalAdjustFactor = principalAdjustFactor(),
                reportDate = reportDate(), costAdj = costAdj(), realizedSTProfit = realizedSTProfit(),
                realizedSTLoss = realizedSTLoss(), realizedLTProfit = realizedLTProfit(),
                realizedLTLoss = realizedLTLoss(), totalRealizedPnl = totalRealizedPnl(),
                unrealizedProfit = unrealizedProfit(), unrealizedLoss = unrealizedLoss(),
                unrealizedSTProfit = unrealizedSTProfit(), unrealizedSTLoss = unrealizedSTLoss(),
                unrealizedLTProfit = unrealizedLTProfit(), unrealizedLTLoss = unrealizedLTLoss(),
                totalUnrealizedPnl = totalUnrealizedPnl(), totalFifoPnl = totalFifoPnl(),
                transferredPnl = transferredPnl(), code = code(), serialNumber = serialNumber(),
                deliveryType = deliveryType(), commodityType = commodityType(),
                fineness = fineness(), weight = weight(),
            )
        }
    }

    /**
     * The list block is given as a function reference. A function of type (CompoundHandler<*>) ->
     * MTMPerformanceSummaryUnderlying builder is accepted where list expects a block with
     * CompoundHandler<*> as receiver, because Kotlin treats a receiver and a first parameter of
     * the same type as interchangeable in function types.
     */
    private fun defMTMPerformanceSummaryInBase(handler: CompoundHandler<*>): () -> MTMPerformanceSummaryInBase {
        val h = handler

        // Items are read from child elements named "MTMPerformanceSummaryUnderlying" through
        // defMTMPerformanceSummaryUnderlying. Wrapping the list in optional means a statement without
        // any such children does not fail the parse.
        val mTMPerformanceSummariesUnderlying = h.optional(
            handler.list("MTMPerformanceSummaryUnderlying", ::defMTMPerformanceSummaryUnderlying),
        )

        return {
            // A missing list element yields an empty list.
            MTMPerformanceSummaryInBase(
                mTMPerformanceSummariesUnderlying = mTMPerformanceSummariesUnderlying() ?: emptyList(),
            )
        }
    }


    // --- joined from ActivityXmlParser.7.kt ---
    private fun defMTMPerformanceSummaryUnderlying(map: CompoundHandler<*>): () -> MTMPerformanceSummaryUnderlying {
        // The parameter is named map but it is the row's CompoundHandler. Every attribute here
        // goes through map.optional, and the builder below passes the results positionally, with a
        // trailing comma after weight.
        val accountId = map.optional(map.attribute("accountId"))
        val acctAlias = map.optional(map.attribute("acctAlias"))
        val model = map.optional(map.attribute("model"))
        val assetCategory = map.optional(map.attribute("assetCategory"))
        val subCategory = map.optional(map.attribute("subCategory"))
        val symbol = map.optional(map.attribute("symbol"))
        val description = map.optional(map.attribute("description"))
        val conid = map.optional(map.attribute("conid"))
        val securityID = map.optional(map.attribute("securityID"))
        val securityIDType = map.optional(map.attribute("securityIDType"))
        val cusip = map.optional(map.attribute("cusip"))
        val isin = map.optional(map.attribute("isin"))
        val figi = map.optional(map.attribute("figi"))
        val listingExchange = map.optional(map.attribute("listingExchange"))
        val underlyingConid = map.optional(map.attribute("underlyingConid"))
        val underlyingSymbol = map.optional(map.attribute("underlyingSymbol"))
        val underlyingSecurityID = map.optional(map.attribute("underlyingSecurityID"))
        val underlyingListingExchange = map.optional(map.attribute("underlyingListingExchange"))
        val issuer = map.optional(map.attribute("issuer"))
        val issuerCountryCode = map.optional(map.attribute("issuerCountryCode"))
        val multiplier = map.optional(map.attribute("multiplier"))
        val strike = map.optional(map.attribute("strike"))
        val expiry = map.optional(map.attribute("expiry"))
        val putCall = map.optional(map.attribute("putCall"))
        val principalAdjustFactor = map.optional(map.attribute("principalAdjustFactor"))
        val reportDate = map.optional(map.attribute("reportDate"))
        // prevCloseQuantity, prevClosePrice, closeQuantity and closePrice are separate texts.
        // transactionMtm, priorOpenMtm, total and totalWithAccruals are not recomputed from them,
        // so each row carries the figures exactly as the element states them.
        val prevCloseQuantity = map.optional(map.attribute("prevCloseQuantity"))
        val prevClosePrice = map.optional(map.attribute("prevClosePrice"))
        val closeQuantity = map.optional(map.attribute("closeQuantity"))
        val closePrice = map.optional(map.attribute("closePrice"))
        val transactionMtm = map.optional(map.attribute("transactionMtm"))
        val priorOpenMtm = map.optional(map.attribute("priorOpenMtm"))
        val commissions = map.optional(map.attribute("commissions"))
        val other = map.optional(map.attribute("other"))
        val otherWithAccruals = map.optional(map.attribute("otherWithAccruals"))
        val total = map.optional(map.attribute("total"))
        val totalWithAccruals = map.optional(map.attribute("totalWithAccruals"))
        val code = map.optional(map.attribute("code"))
        val serialNumber = map.optional(map.attribute("serialNumber"))
        val deliveryType = map.optional(map.attribute("deliveryType"))
        val commodityType = map.optional(map.attribute("commodityType"))
        val fineness = map.optional(map.attribute("fineness"))
        val weight = map.optional(map.attribute("weight"))
        // Positional construction: MTMPerformanceSummaryUnderlying's parameters must appear in
        // this order. All getters share one type, so a swapped pair would compile and silently
        // exchange two fields.
        return {
            MTMPerformanceSummaryUnderlying(
                accountId(),
                acctAlias(),
                model(),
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
                prevCloseQuantity(),
                prevClosePrice(),
                closeQuantity(),
                closePrice(),
                transactionMtm(),
                priorOpenMtm(),
                commissions(),
                other(),
                otherWithAccruals(),
                total(),
                totalWithAccruals(),
                code(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
            )
        }
    }

    private fun defMTDYTDPerformanceSummary(map: CompoundHandler<*>): () -> MTDYTDPerformanceSummary {
        // Same shape as the other summary sections: one optional list of underlying rows, each
        // defined by an extension call on the row handler. A null list is replaced in the builder
        // below.
        val mTDYTDPerformanceSummariesUnderlying =
            map.optional(map.list("MTDYTDPerformanceSummaryUnderlying") { defMTDYTDPerformanceSummaryUnderlying() }
            )
        // listOf() and emptyList() both give an empty read-only list. The sections use them
        // interchangeably, and this builder's null fallback means the same as the ?: emptyList()
        // used elsewhere.
        return {
            MTDYTDPerformanceSummary(
                mTDYTDPerformanceSummariesUnderlying()
                    ?: listOf()
            )
        }
    }


    // --- joined from ActivityXmlParser.8.kt ---

    private fun CompoundHandler<*>.defMTDYTDPerformanceSummaryUnderlying(): () -> MTDYTDPerformanceSummaryUnderlying {
        // attribute(...).optional() is the receiver-call spelling. Here it does the job that
        // optional(attribute(...)) does in the other definitions: wrapping the attribute handler
        // into a nullable getter.
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val assetCategory = attribute("assetCategory").optional()
        val subCategory = attribute("subCategory").optional()
        val symbol = attribute("symbol").optional()
        val description = attribute("description").optional()
        val conid = attribute("conid").optional()
        val securityID = attribute("securityID").optional()
        val securityIDType = attribute("securityIDType").optional()
        val cusip = attribute("cusip").optional()
        val isin = attribute("isin").optional()
        val listingExchange = attribute("listingExchange").optional()
        val underlyingConid = attribute("underlyingConid").optional()
        val underlyingSymbol = attribute("underlyingSymbol").optional()
        val underlyingSecurityID = attribute("underlyingSecurityID").optional()
        val underlyingListingExchange = attribute("underlyingListingExchange").optional()
        val issuer = attribute("issuer").optional()
        val issuerCountryCode = attribute("issuerCountryCode").optional()
        // figi is registered after issuerCountryCode here, later than in the sibling definitions.
        // The builder uses named arguments, so this order does not change which field receives the
        // figi value.
        val figi = attribute("figi").optional()
        val multiplier = attribute("multiplier").optional()
        val strike = attribute("strike").optional()
        val expiry = attribute("expiry").optional()
        val putCall = attribute("putCall").optional()
        val principalAdjustFactor = attribute("principalAdjustFactor").optional()
        // MTD and YTD figures are separate attributes. realizedPnlMTD is taken as given rather
        // than summed from realSTMTD and realLTMTD, so realSTMTD 5 and realLTMTD 7 do not force
        // realizedPnlMTD to be 12.
        val mtmMTD = attribute("mtmMTD").optional()
        val mtmYTD = attribute("mtmYTD").optional()
        val realSTMTD = attribute("realSTMTD").optional()
        val realLTMTD = attribute("realLTMTD").optional()
        val realizedPnlMTD = attribute("realizedPnlMTD").optional()
        val realSTYTD = attribute("realSTYTD").optional()
        val realLTYTD = attribute("realLTYTD").optional()
        val realizedPnlYTD = attribute("realizedPnlYTD").optional()
        val serialNumber = attribute("serialNumber").optional()
        val deliveryType = attribute("deliveryType").optional()
        val commodityType = attribute("commodityType").optional()
        val fineness = attribute("fineness").optional()
        val weight = attribute("weight").optional()
        // Named arguments map each getter to its field. Unlike most positional builders in this
        // parser, a future reordering of the MTDYTDPerformanceSummaryUnderlying constructor would
        // not break this call.
        return {
            MTDYTDPerformanceSummaryUnderlying(
                accountId = accountId(),
                acctAlias = acctAlias(),
                model = model(),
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
                mtmMTD = mtmMTD(),
                mtmYTD = mtmYTD(),
                realSTMTD = realSTMTD(),
                realLTMTD = realLTMTD(),
                realizedPnlMTD = realizedPnlMTD(),
                realSTYTD = realSTYTD(),
                realLTYTD = realLTYTD(),
                realizedPnlYTD = realizedPnlYTD(),
                serialNumber = serialNumber(),
                deliveryType = deliveryType(),
                commodityType = commodityType(),
                fineness = fineness(),
                weight = weight()
            )
        }
    }

    private fun CompoundHandler<*>.defCashReport(): () -> CashReport {
        // The extension spellings list(...).optional() and defCashReportCurrency() on the block's
        // receiver mean each CashReportCurrency row registers its attributes on the handler that
        // list hands to the block.
        val cashReportsCurrency = list("CashReportCurrency") { defCashReportCurrency() }.optional()
        return {
            // a report without currency entries gets an empty list
            CashReport(cashReportsCurrency() ?: emptyList())
        }
    }

    // --- joined from ActivityXmlParser.9.kt ---

    // Reads every attribute of the CashReportCurrency element as an optional value
    // and returns a factory that builds a CashReportCurrency from them.
    private fun CompoundHandler<*>.defCashReportCurrency(): () -> CashReportCurrency {
        // Most amounts follow a five-attribute pattern: the plain total, then the Sec and Com
        // suffixes, then MTD and YTD. startingCash, linkingAdjustments, fxTranslationGainLoss,
        // other, endingCash, endingSettledCash and every slb group have only the plain, Sec and
        // Com forms.
        val accountId = optional(attribute("accountId"))
        val acctAlias = optional(attribute("acctAlias"))
        val model = optional(attribute("model"))
        val currency = optional(attribute("currency"))
        val levelOfDetail = optional(attribute("levelOfDetail"))
        val fromDate = optional(attribute("fromDate"))
        val toDate = optional(attribute("toDate"))
        // startingCash has no MTD or YTD variants, so its group is three attributes. The builder's
        // first money line passes exactly these three after toDate.
        val startingCash = optional(attribute("startingCash"))
        val startingCashSec = optional(attribute("startingCashSec"))
        val startingCashCom = optional(attribute("startingCashCom"))
        val clientFees = optional(attribute("clientFees"))
        val clientFeesSec = optional(attribute("clientFeesSec"))
        val clientFeesCom = optional(attribute("clientFeesCom"))
        val clientFeesMTD = optional(attribute("clientFeesMTD"))
        val clientFeesYTD = optional(attribute("clientFeesYTD"))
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
        // depositWithdrawals is a combined figure, and deposits and withdrawals are registered as
        // separate groups as well. The combined value is read as stated, not summed here, so
        // deposits 100 and withdrawals -40 do not overwrite a depositWithdrawals of 60 or any
        // other value.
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
        // linkingAdjustments stops at the Com suffix; registering MTD or YTD for it would also
        // need a new constructor parameter at the matching position below.
        val linkingAdjustments = optional(attribute("linkingAdjustments"))
        val linkingAdjustmentsSec = optional(attribute("linkingAdjustmentsSec"))
        val linkingAdjustmentsCom = optional(attribute("linkingAdjustmentsCom"))
        val internalTransfers = optional(attribute("internalTransfers"))
        val internalTransfersSec = optional(attribute("internalTransfersSec"))
        val internalTransfersCom = optional(attribute("internalTransfersCom"))
        val internalTransfersMTD = optional(attribute("internalTransfersMTD"))
        val internalTransfersYTD = optional(attribute("internalTransfersYTD"))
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
        val billableSalesTax = optional(attribute("billableSalesTax"))
        val billableSalesTaxSec = optional(attribute("billableSalesTaxSec"))
        val billableSalesTaxCom = optional(attribute("billableSalesTaxCom"))
        val billableSalesTaxMTD = optional(attribute("billableSalesTaxMTD"))
        val billableSalesTaxYTD = optional(attribute("billableSalesTaxYTD"))
        // billableSalesTaxIBUKL and billableSalesTaxPaxos are single attributes with no Sec, Com,
        // MTD or YTD variants. The builder passes them between the billableSalesTax group and the
        // ipoSubscription group.
        val billableSalesTaxIBUKL = optional(attribute("billableSalesTaxIBUKL"))
        val billableSalesTaxPaxos = optional(attribute("billableSalesTaxPaxos"))
        val ipoSubscription = optional(attribute("ipoSubscription"))
        val ipoSubscriptionSec = optional(attribute("ipoSubscriptionSec"))
        val ipoSubscriptionCom = optional(attribute("ipoSubscriptionCom"))
        val ipoSubscriptionMTD = optional(attribute("ipoSubscriptionMTD"))
        val ipoSubscriptionYTD = optional(attribute("ipoSubscriptionYTD"))
        // fxTranslationGainLoss, like other, endingCash and endingSettledCash, has just three
        // attributes, so its builder line is shorter than its neighbours.
        val fxTranslationGainLoss = optional(attribute("fxTranslationGainLoss"))
        val fxTranslationGainLossSec = optional(attribute("fxTranslationGainLossSec"))
        val fxTranslationGainLossCom = optional(attribute("fxTranslationGainLossCom"))
        val otherIncome = optional(attribute("otherIncome"))
        val otherIncomeSec = optional(attribute("otherIncomeSec"))
        val otherIncomeCom = optional(attribute("otherIncomeCom"))
        val otherIncomeMTD = optional(attribute("otherIncomeMTD"))
        val otherIncomeYTD = optional(attribute("otherIncomeYTD"))
        val other = optional(attribute("other"))
        val otherSec = optional(attribute("otherSec"))
        val otherCom = optional(attribute("otherCom"))
        // endingCash is read as stated. Nothing here checks that startingCash plus the movement
        // groups equals it, so startingCash 100, deposits 50 and endingCash 160 build as three
        // unrelated values.
        val endingCash = optional(attribute("endingCash"))
        val endingCashSec = optional(attribute("endingCashSec"))
        val endingCashCom = optional(attribute("endingCashCom"))
        val endingSettledCash = optional(attribute("endingSettledCash"))
        val endingSettledCashSec = optional(attribute("endingSettledCashSec"))
        val endingSettledCashCom = optional(attribute("endingSettledCashCom"))
        // The slb groups each register plain, Sec and Com attributes and are passed in the same
        // order on the last lines of the builder call.
        val slbStartingCashCollateral = optional(attribute("slbStartingCashCollateral"))
        val slbStartingCashCollateralSec = optional(attribute("slbStartingCashCollateralSec"))
        val slbStartingCashCollateralCom = optional(attribute("slbStartingCashCollateralCom"))
        val slbNetSecuritiesLentActivity = optional(attribute("slbNetSecuritiesLentActivity"))
        val slbNetSecuritiesLentActivitySec = optional(attribute("slbNetSecuritiesLentActivitySec"))
        val slbNetSecuritiesLentActivityCom = optional(attribute("slbNetSecuritiesLentActivityCom"))
        val slbEndingCashCollateral = optional(attribute("slbEndingCashCollateral"))
        val slbEndingCashCollateralSec = optional(attribute("slbEndingCashCollateralSec"))
        val slbEndingCashCollateralCom = optional(attribute("slbEndingCashCollateralCom"))
        val slbNetCash = optional(attribute("slbNetCash"))
        val slbNetCashSec = optional(attribute("slbNetCashSec"))
        val slbNetCashCom = optional(attribute("slbNetCashCom"))
        val slbNetSettledCash = optional(attribute("slbNetSettledCash"))
        val slbNetSettledCashSec = optional(attribute("slbNetSettledCashSec"))
        val slbNetSettledCashCom = optional(attribute("slbNetSettledCashCom"))

        // Each source line holds one attribute group. A group added above must be added as a whole
        // line at the position the CashReportCurrency constructor expects. Every getter here has
        // the same optional type, so a misplaced group shifts later arguments into the wrong
        // fields without a compile error.
        return {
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


    // --- joined from ActivityXmlParser.10.kt ---
    /**
     * Creates definitions for parsing [FdicInsuredDepositsByBank]
     */
    private fun CompoundHandler<*>.defFdicInsuredDepositsByBank(): () -> FdicInsuredDepositsByBank = {
        FdicInsuredDepositsByBank
    }

    /**
     * Creates definitions for parsing [StmtFunds]
     */
    private fun CompoundHandler<*>.defStmtFunds(): () -> StmtFunds {
        // The block runs on the row handler as receiver, so defStatementOfFundsLine registers its
        // attributes there. The getter returns the collected rows or null, and the builder below
        // replaces null with an empty list.
        val statementsOfFundsLine = optional(list("StatementOfFundsLine") {
            defStatementOfFundsLine()
        })
        return {
            StmtFunds(
                statementsOfFundsLine() ?: listOf()
            )
        }
    }

    /**
     * Creates definitions for parsing [StatementOfFundsLine]
     */
    private fun CompoundHandler<*>.defStatementOfFundsLine(): () -> StatementOfFundsLine {
        // fxRateToBase, the trade figures and the money columns all stay unconverted text. balance
        // is read per row as stated, not accumulated from debit and credit while parsing.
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
        // The backticks only quote the identifier; date is not a reserved word. The getter behaves
        // like the others and is called as `date`() in the builder.
        val `date` = optional(attribute("date"))
        val settleDate = optional(attribute("settleDate"))
        val activityCode = optional(attribute("activityCode"))
        val activityDescription = optional(attribute("activityDescription"))
        val tradeID = optional(attribute("tradeID"))
        // relatedTradeID is the one attribute of this row taken through emptyAsNull instead of
        // optional. Its getter has the EmptyAsNullHandler type seen in defSecurityInfo rather than
        // the plain optional getter.
        val relatedTradeID = emptyAsNull(attribute("relatedTradeID"))
        val orderID = optional(attribute("orderID"))
        val buySell = optional(attribute("buySell"))
        val tradeQuantity = optional(attribute("tradeQuantity"))
        val tradePrice = optional(attribute("tradePrice"))
        val tradeGross = optional(attribute("tradeGross"))
        val tradeCommission = optional(attribute("tradeCommission"))
        val tradeTax = optional(attribute("tradeTax"))
        // debit, credit and amount are registered as three independent values. The row keeps
        // whichever the element supplies, with no rule that amount equal credit plus debit.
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
        // Positional construction of StatementOfFundsLine. relatedTradeID's handler type differs
        // from its neighbours, so moving it may fail to compile, while swapping two optional
        // string getters would not.
        return {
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
    private fun CompoundHandler<*>.defCommissionCredits(): () -> CommissionCredits = {
        CommissionCredits
    }

    /**
     * Creates definitions for parsing [ChangeInPositionValues]
     */
    private fun CompoundHandler<*>.defChangeInPositionValues(): () -> ChangeInPositionValues {
        // Change-in-position-value rows come from a list of ChangeInPositionValue elements,
        // registered on this section's handler. A null list becomes empty in the builder.
        val changeInPositionValues = optional(list("ChangeInPositionValue") {
            defChangeInPositionValue()
        })
        return {
            ChangeInPositionValues(
                changeInPositionValues() ?: listOf()
            )
        }
    }

    /**
     * Creates definitions for parsing [ChangeInPositionValue]
     */
    private fun CompoundHandler<*>.defChangeInPositionValue(): () -> ChangeInPositionValue {
        // priorPeriodValue plus transactions, the MTM columns, corporateActions, other and the
        // adjustments is not checked against endOfPeriodValue. Every figure is passed on as read.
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
        // Positional builder; all getters have the same optional type, so the constructor's
        // parameter order is the only thing tying each getter to its field.
        return {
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
    private fun CompoundHandler<*>.defOpenPositions(): () -> OpenPositions {
        // OpenPosition rows are the first rows in this section list to convert any attribute while
        // registering, so a conversion failure in one of them surfaces through this list's getter.
        val openPositions = optional(list("OpenPosition") {
            defOpenPosition()
        })
        return {
            OpenPositions(
                openPositions() ?: listOf()
            )
        }
    }

    // --- joined from ActivityXmlParser.11.kt ---
/**
 * Each def function registers its attribute and child handlers on the receiver CompoundHandler
 * when called. It returns a builder lambda that assembles the parsed object afterwards.
 */
  // region <OpenPosition>
  private fun CompoundHandler<*>.defOpenPosition(): () -> OpenPosition {
    // Three fields are converted while registering: conid through toInt, reportDate through
    // toLocalDate and markPrice through toXBigNum. These three are not wrapped in optional; every
    // other attribute of the row is.
    val accountId = optional(attribute("accountId"))
    val acctAlias = optional(attribute("acctAlias"))
    val model = optional(attribute("model"))
    val currency = optional(attribute("currency"))
    val fxRateToBase = optional(attribute("fxRateToBase"))
    val assetCategory = optional(attribute("assetCategory"))
    val subCategory = optional(attribute("subCategory"))
    val symbol = optional(attribute("symbol"))
    val description = optional(attribute("description"))
    // toInt is the receiver's conversion of the conid text into an Int handler. A conid written as
    // 12345 reaches OpenPosition as the Int 12345, not as text, while underlyingConid on the same
    // row stays text.
    val conid = toInt(attribute("conid"))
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
    // reportDate is converted to a LocalDate without optional, unlike the optional text dates such
    // as openDateTime and vestingDate on the same row.
    val reportDate = toLocalDate(attribute("reportDate"))
    // The quantity getter reads the attribute named position, not quantity. Renaming either the
    // local or the attribute string must keep this pairing, or OpenPosition's quantity would be
    // filled from a different attribute.
    val quantity = optional(attribute("position"))
    // markPrice is converted to XBigNum, but positionValue, openPrice and costBasisPrice stay
    // text. A markPrice of 12.5 with position 4 is not turned into a positionValue of 50 here.
    val markPrice = toXBigNum(attribute("markPrice"))
    val positionValue = optional(attribute("positionValue"))
    val openPrice = optional(attribute("openPrice"))
    val costBasisPrice = optional(attribute("costBasisPrice"))
    val costBasisMoney = optional(attribute("costBasisMoney"))
    val percentOfNAV = optional(attribute("percentOfNAV"))
    val fifoPnlUnrealized = optional(attribute("fifoPnlUnrealized"))
    val side = optional(attribute("side"))
    val levelOfDetail = optional(attribute("levelOfDetail"))
    val openDateTime = optional(attribute("openDateTime"))
    val holdingPeriodDateTime = optional(attribute("holdingPeriodDateTime"))
    val vestingDate = optional(attribute("vestingDate"))
    val code = optional(attribute("code"))
    val originatingOrderID = optional(attribute("originatingOrderID"))
    val originatingTransactionID = optional(attribute("originatingTransactionID"))
    val accruedInt = optional(attribute("accruedInt"))
    val serialNumber = optional(attribute("serialNumber"))
    val deliveryType = optional(attribute("deliveryType"))
    val commodityType = optional(attribute("commodityType"))
    val fineness = optional(attribute("fineness"))
    val weight = optional(attribute("weight"))

    // Positional call with a trailing comma. conid, reportDate and markPrice have types that
    // differ from the text getters, so misplacing them fails to compile; the remaining getters can
    // be swapped without an error.
    return {
      OpenPosition(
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
          quantity(),
          markPrice(),
          positionValue(),
          openPrice(),
          costBasisPrice(),
          costBasisMoney(),
          percentOfNAV(),
          fifoPnlUnrealized(),
          side(),
          levelOfDetail(),
          openDateTime(),
          holdingPeriodDateTime(),
          vestingDate(),
          code(),
          originatingOrderID(),
          originatingTransactionID(),
          accruedInt(),
          serialNumber(),
          deliveryType(),
          commodityType(),
          fineness(),
          weight(),
      )
    }
  }
  // endregion

  // region <HKIPOOpenSubscriptions />
  private fun CompoundHandler<*>.defHKIPOOpenSubscriptions(): () -> HKIPOOpenSubscriptions = { HKIPOOpenSubscriptions }
  // endregion

  // region <ComplexPositions>
  private fun CompoundHandler<*>.defComplexPositions(): () -> ComplexPositions {
    // Complex position rows are collected from ComplexPosition children, and a null list becomes
    // an empty list in the builder.
    val complexPositions = optional(list("ComplexPosition") { defComplexPosition() })

    return {
      ComplexPositions(
          complexPositions() ?: emptyList()
      )
    }
  }
  // endregion

  // region <ComplexPosition>
  private fun CompoundHandler<*>.defComplexPosition(): () -> ComplexPosition {
    // This row registers no model, currency or fxRateToBase attributes. figi and issuerCountryCode
    // come last, after weight, which matches their place at the end of the positional call below.
    val accountId = optional(attribute("accountId"))
    val acctAlias = optional(attribute("acctAlias"))
    val assetCategory = optional(attribute("assetCategory"))
    val subCategory = optional(attribute("subCategory"))
    val symbol = optional(attribute("symbol"))
    val description = optional(attribute("description"))
    val conid = optional(attribute("conid"))
    val securityID = optional(attribute("securityID"))
    val securityIDType = optional(attribute("securityIDType"))
    val cusip = optional(attribute("cusip"))
    val isin = optional(attribute("isin"))
    val listingExchange = optional(attribute("listingExchange"))
    val underlyingConid = optional(attribute("underlyingConid"))
    val underlyingSymbol = optional(attribute("underlyingSymbol"))
    val underlyingSecurityID = optional(attribute("underlyingSecurityID"))
    val underlyingListingExchange = optional(attribute("underlyingListingExchange"))
    val issuer = optional(attribute("issuer"))
    val multiplier = optional(attribute("multiplier"))
    val strike = optional(attribute("strike"))
    val expiry = optional(attribute("expiry"))
    val putCall = optional(attribute("putCall"))
    val principalAdjustFactor = optional(attribute("principalAdjustFactor"))
    // quantity, closePrice, value and mtmPnl are all kept as text. value is not computed as
    // quantity times closePrice, so quantity 2 at closePrice 3 keeps the element's own value even
    // if it is not 6.
    val quantity = optional(attribute("quantity"))
    val closePrice = optional(attribute("closePrice"))
    val value = optional(attribute("value"))
    val mtmPnl = optional(attribute("mtmPnl"))
    val levelOfDetail = optional(attribute("levelOfDetail"))
    val serialNumber = optional(attribute("serialNumber"))
    val deliveryType = optional(attribute("deliveryType"))
    val commodityType = optional(attribute("commodityType"))
    val fineness = optional(attribute("fineness"))
    val weight = optional(attribute("weight"))
    val figi = optional(attribute("figi"))
    val issuerCountryCode = optional(attribute("issuerCountryCode"))

    // The positional order here must match ComplexPosition's constructor, including figi and
    // issuerCountryCode as the last two arguments.
    return {
      ComplexPosition(
          accountId(),
          acctAlias(),
          assetCategory(),
          subCategory(),
          symbol(),
          description(),
          conid(),
          securityID(),
          securityIDType(),
          cusip(),
          isin(),
          listingExchange(),
          underlyingConid(),
          underlyingSymbol(),
          underlyingSecurityID(),
          underlyingListingExchange(),
          issuer(),
          multiplier(),
          strike(),
          expiry(),
          putCall(),
          principalAdjustFactor(),
          quantity(),
          closePrice(),
          value(),
          mtmPnl(),
          levelOfDetail(),
          serialNumber(),
          deliveryType(),
          commodityType(),
          fineness(),
          weight(),
          figi(),
          issuerCountryCode(),
      )
    }
  }
  // endregion

  // region <NetStockPositionSummary>
  private fun CompoundHandler<*>.defNetStockPositionSummary(): () -> NetStockPositionSummary {
    // defNetStockPosition is a plain function, so the list block passes its receiver explicitly as
    // this instead of calling an extension.
    val netStockPositions = optional(list("NetStockPosition") { defNetStockPosition(this) })

    return {
      NetStockPositionSummary(
          netStockPositions() ?: emptyList()
      )
    }
  }
  // endregion


    // --- joined from ActivityXmlParser.12.kt ---

    private fun defNetStockPosition(handler: CompoundHandler<*>): () -> NetStockPosition {
        // sharesAtIb, sharesBorrowed, sharesLent and netShares are separate texts. netShares is
        // not derived here, so 100 at IB, 20 borrowed and 30 lent keep whatever netShares the
        // element states.
        val accountId = handler.optional(handler.attribute("accountId"))
        val acctAlias = handler.optional(handler.attribute("acctAlias"))
        val model = handler.optional(handler.attribute("model"))
        val currency = handler.optional(handler.attribute("currency"))
        val assetCategory = handler.optional(handler.attribute("assetCategory"))
        val subCategory = handler.optional(handler.attribute("subCategory"))
        val symbol = handler.optional(handler.attribute("symbol"))
        val description = handler.optional(handler.attribute("description"))
        val conid = handler.optional(handler.attribute("conid"))
        val securityID = handler.optional(handler.attribute("securityID"))
        val securityIDType = handler.optional(handler.attribute("securityIDType"))
        val cusip = handler.optional(handler.attribute("cusip"))
        val isin = handler.optional(handler.attribute("isin"))
        val figi = handler.optional(handler.attribute("figi"))
        val listingExchange = handler.optional(handler.attribute("listingExchange"))
        val underlyingConid = handler.optional(handler.attribute("underlyingConid"))
        val underlyingSymbol = handler.optional(handler.attribute("underlyingSymbol"))
        val underlyingSecurityID = handler.optional(handler.attribute("underlyingSecurityID"))
        val underlyingListingExchange = handler.optional(handler.attribute("underlyingListingExchange"))
        val issuer = handler.optional(handler.attribute("issuer"))
        val issuerCountryCode = handler.optional(handler.attribute("issuerCountryCode"))
        val multiplier = handler.optional(handler.attribute("multiplier"))
        val strike = handler.optional(handler.attribute("strike"))
        val expiry = handler.optional(handler.attribute("expiry"))
        val putCall = handler.optional(handler.attribute("putCall"))
        val principalAdjustFactor = handler.optional(handler.attribute("principalAdjustFactor"))
        val reportDate = handler.optional(handler.attribute("reportDate"))
        val sharesAtIb = handler.optional(handler.attribute("sharesAtIb"))
        val sharesBorrowed = handler.optional(handler.attribute("sharesBorrowed"))
        val sharesLent = handler.optional(handler.attribute("sharesLent"))
        val netShares = handler.optional(handler.attribute("netShares"))
        val serialNumber = handler.optional(handler.attribute("serialNumber"))
        val deliveryType = handler.optional(handler.attribute("deliveryType"))
        val commodityType = handler.optional(handler.attribute("commodityType"))
        val fineness = handler.optional(handler.attribute("fineness"))
        val weight = handler.optional(handler.attribute("weight"))
        // Positional call ending with a trailing comma. All getters come from handler.optional
        // with the same type, so the call's order alone decides the field mapping.
        return {
            NetStockPosition(
                accountId(),
                acctAlias(),
                model(),
                currency(),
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
                sharesAtIb(),
                sharesBorrowed(),
                sharesLent(),
                netShares(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
            )
        }
    }

    /**
     * Two sibling lists are registered on the same handler: FxPosition rows and FxLots groups.
     * Each getter is defaulted separately, so a section with positions but no lots builds with an
     * empty lot list.
     */
    private fun defFxPositions(handler: CompoundHandler<*>): () -> FxPositions {
        val fxPositions = handler.optional(handler.list("FxPosition") { defFxPosition(this) })
        val fxLots = handler.optional(handler.list("FxLots") { defFxLots(this) })
        return {
            FxPositions(fxPositions() ?: emptyList(), fxLots() ?: emptyList())
        }
    }

    /**
     * Registers the same attribute names as defFxLot, in the same order, but builds FxPosition. An
     * attribute change for one element type has to be made in the matching function on its own.
     */
    private fun defFxPosition(handler: CompoundHandler<*>): () -> FxPosition {
        val accountId = handler.optional(handler.attribute("accountId"))
        val acctAlias = handler.optional(handler.attribute("acctAlias"))
        val model = handler.optional(handler.attribute("model"))
        val assetCategory = handler.optional(handler.attribute("assetCategory"))
        val reportDate = handler.optional(handler.attribute("reportDate"))
        val functionalCurrency = handler.optional(handler.attribute("functionalCurrency"))
        val fxCurrency = handler.optional(handler.attribute("fxCurrency"))
        val quantity = handler.optional(handler.attribute("quantity"))
        val costPrice = handler.optional(handler.attribute("costPrice"))
        val costBasis = handler.optional(handler.attribute("costBasis"))
        val closePrice = handler.optional(handler.attribute("closePrice"))
        val value = handler.optional(handler.attribute("value"))
        // unrealizedPL is read as given. It is not computed from value and costBasis, so value 110
        // with costBasis 100 keeps whatever unrealizedPL the element states.
        val unrealizedPL = handler.optional(handler.attribute("unrealizedPL"))
        val code = handler.optional(handler.attribute("code"))
        val lotDescription = handler.optional(handler.attribute("lotDescription"))
        val lotOpenDateTime = handler.optional(handler.attribute("lotOpenDateTime"))
        val levelOfDetail = handler.optional(handler.attribute("levelOfDetail"))
        // Positional construction of FxPosition with a trailing comma; the field order must follow
        // the constructor.
        return {
            FxPosition(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                quantity(),
                costPrice(),
                costBasis(),
                closePrice(),
                value(),
                unrealizedPL(),
                code(),
                lotDescription(),
                lotOpenDateTime(),
                levelOfDetail(),
            )
        }
    }

    /**
     * Each FxLots element holds its own list of FxLot rows. FxPositions therefore ends up with a
     * list of groups, each carrying a list of lots, and an empty group builds with an empty list.
     */
    private fun defFxLots(handler: CompoundHandler<*>): () -> FxLots {
        val fxLots = handler.optional(handler.list("FxLot") { defFxLot(this) })
        return {
            FxLots(fxLots() ?: emptyList())
        }
    }

    /**
     * FxLot rows keep every attribute as optional text, including quantity, costPrice and
     * lotOpenDateTime, so no numeric or date conversion can fail here.
     */
    private fun defFxLot(handler: CompoundHandler<*>): () -> FxLot {
        val accountId = handler.optional(handler.attribute("accountId"))
        val acctAlias = handler.optional(handler.attribute("acctAlias"))
        val model = handler.optional(handler.attribute("model"))
        val assetCategory = handler.optional(handler.attribute("assetCategory"))
        val reportDate = handler.optional(handler.attribute("reportDate"))
        val functionalCurrency = handler.optional(handler.attribute("functionalCurrency"))
        val fxCurrency = handler.optional(handler.attribute("fxCurrency"))
        val quantity = handler.optional(handler.attribute("quantity"))
        val costPrice = handler.optional(handler.attribute("costPrice"))
        val costBasis = handler.optional(handler.attribute("costBasis"))
        val closePrice = handler.optional(handler.attribute("closePrice"))
        val value = handler.optional(handler.attribute("value"))
        val unrealizedPL = handler.optional(handler.attribute("unrealizedPL"))
        val code = handler.optional(handler.attribute("code"))
        val lotDescription = handler.optional(handler.attribute("lotDescription"))
        val lotOpenDateTime = handler.optional(handler.attribute("lotOpenDateTime"))
        val levelOfDetail = handler.optional(handler.attribute("levelOfDetail"))
        // Positional construction of FxLot; since the attribute set equals FxPosition's, the two
        // builder calls have the same shape.
        return {
            FxLot(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                quantity(),
                costPrice(),
                costBasis(),
                closePrice(),
                value(),
                unrealizedPL(),
                code(),
                lotDescription(),
                lotOpenDateTime(),
                levelOfDetail(),
            )
        }
    }

    /**
     * Five child lists are registered on one handler. The extension definitions are called in the
     * blocks without this because each block's receiver is the child handler, and only the Trade
     * rows convert attributes to typed values.
     */
    private fun defTrades(handler: CompoundHandler<*>): () -> Trades {
        val assetSummaries = handler.optional(handler.list("AssetSummary") { defAssetSummary() })
        val orders = handler.optional(handler.list("Order") { defOrder() })
        val symbolSummaries = handler.optional(handler.list("SymbolSummary") { defSymbolSummary() })
        val trades = handler.optional(handler.list("Trade") { defTrade() })
        val lots = handler.optional(handler.list("Lot") { defLot() })
        return {
            // Each getter is defaulted separately. The positional order AssetSummary, Order,
            // SymbolSummary, Trade, Lot must match the Trades constructor; these five lists have
            // different element types, so a swap fails to compile.
            Trades(assetSummaries() ?: emptyList(), orders() ?: emptyList(), symbolSummaries() ?: emptyList(), trades() ?: emptyList(), lots() ?: emptyList())
        }
    }

    // --- joined from ActivityXmlParser.13.kt ---

    // Registers the attribute handlers of an asset summary element and returns a factory
    // that creates an AssetSummary from the values they have read.
    private fun CompoundHandler<*>.defAssetSummary(): () -> AssetSummary {
        // Every attribute goes through optional except relatedTradeID. defOrder, defSymbolSummary
        // and defLot register the same attribute names, while defTrade adds positionActionID and
        // converts several fields.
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
        // This row uses the extension spelling of emptyAsNull. It wraps the same relatedTradeID
        // handler that defOrder and defSymbolSummary wrap with the function spelling.
        val relatedTradeID = attribute("relatedTradeID").emptyAsNull()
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
        // rtn and initialInvestment are the last two attributes in each of the five trade-like
        // rows. They are passed last in every builder that consumes them.
        val rtn = optional(attribute("rtn"))
        val initialInvestment = optional(attribute("initialInvestment"))
        // Named arguments make this builder independent of AssetSummary's parameter order. This
        // differs from the positional Order, SymbolSummary and Lot builders, which share the same
        // attribute set.
        return {
            AssetSummary(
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
                tradeID = tradeID(),
                expiry = expiry(),
                relatedTradeID = relatedTradeID(),
                putCall = putCall(),
                reportDate = reportDate(),
                principalAdjustFactor = principalAdjustFactor(),
                dateTime = dateTime(),
                tradeDate = tradeDate(),
                settleDateTarget = settleDateTarget(),
                transactionType = transactionType(),
                exchange = exchange(),
                quantity = quantity(),
                tradePrice = tradePrice(),
                tradeMoney = tradeMoney(),
                proceeds = proceeds(),
                taxes = taxes(),
                ibCommission = ibCommission(),
                ibCommissionCurrency = ibCommissionCurrency(),
                netCash = netCash(),
                closePrice = closePrice(),
                openCloseIndicator = openCloseIndicator(),
                notes = notes(),
                cost = cost(),
                fifoPnlRealized = fifoPnlRealized(),
                mtmPnl = mtmPnl(),
                origTradePrice = origTradePrice(),
                origTradeDate = origTradeDate(),
                origTradeID = origTradeID(),
                origOrderID = origOrderID(),
                origTransactionID = origTransactionID(),
                buySell = buySell(),
                clearingFirmID = clearingFirmID(),
                ibOrderID = ibOrderID(),
                transactionID = transactionID(),
                ibExecID = ibExecID(),
                relatedTransactionID = relatedTransactionID(),
                brokerageOrderID = brokerageOrderID(),
                orderReference = orderReference(),
                volatilityOrderLink = volatilityOrderLink(),
                exchOrderId = exchOrderId(),
                extExecID = extExecID(),
                orderTime = orderTime(),
                openDateTime = openDateTime(),
                holdingPeriodDateTime = holdingPeriodDateTime(),
                whenRealized = whenRealized(),
                whenReopened = whenReopened(),
                levelOfDetail = levelOfDetail(),
                changeInPrice = changeInPrice(),
                changeInQuantity = changeInQuantity(),
                orderType = orderType(),
                traderID = traderID(),
                isAPIOrder = isAPIOrder(),
                accruedInt = accruedInt(),
                serialNumber = serialNumber(),
                deliveryType = deliveryType(),
                commodityType = commodityType(),
                fineness = fineness(),
                weight = weight(),
                rtn = rtn(),
                initialInvestment = initialInvestment()
            )
        }
    }

    // --- joined from ActivityXmlParser.14.kt ---
    // Builds an Order reader from the attributes of an order element.
    private fun CompoundHandler<*>.defOrder(): () -> Order {
        // Order registers the same attribute names as AssetSummary, but its builder is positional.
        // The order of getters in the call, not their names, decides which Order field each one
        // fills.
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
        // relatedTradeID goes through emptyAsNull here and through optional in none of the
        // trade-like rows; the other attributes of this row all use optional.
        val relatedTradeID = emptyAsNull(attribute("relatedTradeID"))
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

        // Each line of this positional call continues the constructor order. relatedTradeID has a
        // different handler type from its neighbours, while the remaining getters share one type
        // and would compile in any order.
        return {
            Order(
                accountId(), acctAlias(), model(), currency(), fxRateToBase(), assetCategory(), subCategory(), symbol(), description(), conid(), securityID(), securityIDType(), cusip(), isin(), figi(), listingExchange(),
                underlyingConid(), underlyingSymbol(), underlyingSecurityID(), underlyingListingExchange(), issuer(), issuerCountryCode(), multiplier(), strike(), tradeID(), expiry(), relatedTradeID(), putCall(), reportDate(),
                principalAdjustFactor(), dateTime(), tradeDate(), settleDateTarget(), transactionType(), exchange(), quantity(), tradePrice(), tradeMoney(), proceeds(), taxes(), ibCommission(), ibCommissionCurrency(), netCash(), closePrice(),
                openCloseIndicator(), notes(), cost(), fifoPnlRealized(), mtmPnl(), origTradePrice(), origTradeDate(), origTradeID(), origOrderID(), origTransactionID(), buySell(), clearingFirmID(), ibOrderID(), transactionID(), ibExecID(),
                relatedTransactionID(), brokerageOrderID(), orderReference(), volatilityOrderLink(), exchOrderId(), extExecID(), orderTime(), openDateTime(), holdingPeriodDateTime(), whenRealized(),
                whenReopened(), levelOfDetail(), changeInPrice(), changeInQuantity(), orderType(), traderID(), isAPIOrder(), accruedInt(), serialNumber(), deliveryType(), commodityType(), fineness(), weight(), rtn(), initialInvestment()
            )
        }
    }


    // --- joined from ActivityXmlParser.15.kt ---
// Builds the parser for a symbol summary element: it registers a handler for each attribute
// and returns a function that assembles the SymbolSummary from the values read.
@Suppress("DuplicatedCode")

    private fun CompoundHandler<*>.defSymbolSummary(): () -> SymbolSummary {
        // Handlers are registered up front; the returned function only reads their values.
        val accountId = optional(attribute("accountId"))
        // Apart from relatedTradeID, every attribute of this row goes through optional. The only
        // registration that is not plain optional text is the emptyAsNull one further down.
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
        // relatedTradeID is the field whose getter type differs in this row, which also marks its
        // position in the positional SymbolSummary call.
        val relatedTradeID = emptyAsNull(attribute("relatedTradeID"))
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
        // Positional construction of SymbolSummary; the argument list mirrors the registration
        // order above line for line.
        return {
            SymbolSummary(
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
                tradeID(),
                expiry(),
                relatedTradeID(),
                putCall(),
                reportDate(),
                principalAdjustFactor(),
                dateTime(),
                tradeDate(),
                settleDateTarget(),
                transactionType(),
                exchange(),
                quantity(),
                tradePrice(),
                tradeMoney(),
                proceeds(),
                taxes(),
                ibCommission(),
                ibCommissionCurrency(),
                netCash(),
                closePrice(),
                openCloseIndicator(),
                notes(),
                cost(),
                fifoPnlRealized(),
                mtmPnl(),
                origTradePrice(),
                origTradeDate(),
                origTradeID(),
                origOrderID(),
                origTransactionID(),
                buySell(),
                clearingFirmID(),
                ibOrderID(),
                transactionID(),
                ibExecID(),
                relatedTransactionID(),
                brokerageOrderID(),
                orderReference(),
                volatilityOrderLink(),
                exchOrderId(),
                extExecID(),
                orderTime(),
                openDateTime(),
                holdingPeriodDateTime(),
                whenRealized(),
                whenReopened(),
                levelOfDetail(),
                changeInPrice(),
                changeInQuantity(),
                orderType(),
                traderID(),
                isAPIOrder(),
                accruedInt(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
                rtn(),
                initialInvestment()
            )
        }
    }


    // --- joined from ActivityXmlParser.16.kt ---
    // Registers the handlers for the attributes of one trade element and
    // returns a supplier that builds the Trade from the values read.
    private fun CompoundHandler<*>.defTrade(): () -> Trade {
        // accountId is taken bare, with no optional and no conversion. The bare attributes of this
        // row are accountId, currency, ibCommissionCurrency and ibExecID; the numeric, date and
        // put/call fields are converted at registration, so the Trade builder receives typed
        // values.
        val accountId = attribute("accountId")
        val acctAlias = optional(attribute("acctAlias"))
        val model = optional(attribute("model"))
        val currency = attribute("currency")
        // fxRateToBase is converted to XBigNum without optional. Every Trade gets a numeric rate,
        // while the same attribute stays text in AssetSummary, Order, SymbolSummary and Lot.
        val fxRateToBase = attribute("fxRateToBase").toXBigNum()
        val assetCategory = optional(attribute("assetCategory"))
        val subCategory = optional(attribute("subCategory"))
        val symbol = optional(attribute("symbol"))
        val description = optional(attribute("description"))
        // conid becomes an Int handler. underlyingConid, two lines down, uses toIntOrNull instead,
        // so only the underlying id may be null after conversion.
        val conid = attribute("conid").toInt()
        val securityID = optional(attribute("securityID"))
        val securityIDType = optional(attribute("securityIDType"))
        val cusip = optional(attribute("cusip"))
        val isin = optional(attribute("isin"))
        val figi = optional(attribute("figi"))
        val listingExchange = optional(attribute("listingExchange"))
        // The local is spelled underlyingConId, while the attribute string is underlyingConid.
        // Only the quoted name is matched against the XML, so the local's spelling does not matter
        // for parsing.
        val underlyingConId = attribute("underlyingConid").toIntOrNull()
        val underlyingSymbol = optional(attribute("underlyingSymbol"))
        val underlyingSecurityID = optional(attribute("underlyingSecurityID"))
        val underlyingListingExchange = optional(attribute("underlyingListingExchange"))
        val issuer = optional(attribute("issuer"))
        val issuerCountryCode = optional(attribute("issuerCountryCode"))
        // multiplier uses toXBigNum and strike uses toXBigNumOrNull. A stock trade without a
        // strike can build with a null strike, while multiplier is always converted.
        val multiplier = attribute("multiplier").toXBigNum()
        val strike = attribute("strike").toXBigNumOrNull()
        val tradeID = optional(attribute("tradeID"))
        // The date conversion runs first and optional wraps the converted handler. The expiry
        // getter therefore yields a LocalDate or null, the same composition as for reportDate and
        // ibCommission below.
        val expiry = optional(attribute("expiry").toLocalDate())
        val relatedTradeID = attribute("relatedTradeID").emptyAsNull()
        // Only the exact texts "P" and "C" are accepted, and an empty text (a trade without right,
        // such as a stock) is null. Any other value, including lowercase letters, makes the
        // conversion throw IllegalArgumentException naming the text, so building the trade fails.
        val putCall = attribute("putCall").custom { text ->
            when (text) {
                "P" -> Right.PUT
                "C" -> Right.CALL
                "" -> null
                else -> throw IllegalArgumentException("Unknown put/call: $text")
            }
        }
        val reportDate = optional(attribute("reportDate").toLocalDate())
        val principalAdjustFactor = optional(attribute("principalAdjustFactor"))
        // dateTime takes two steps. toLocalDateTime reads the text as a date-time without a zone,
        // and toInstantWithFlexDefaultTimeZone turns that into an instant; the zone comes from
        // that helper, since nothing in the element names one.
        val dateTime = attribute("dateTime").toLocalDateTime().toInstantWithFlexDefaultTimeZone()
        // tradeDate is converted to LocalDate without optional, while settleDateTarget,
        // origTradeDate and orderTime on the same row stay text.
        val tradeDate = attribute("tradeDate").toLocalDate()
        val settleDateTarget = optional(attribute("settleDateTarget"))
        val transactionType = optional(attribute("transactionType"))
        val exchange = optional(attribute("exchange"))
        // quantity and tradePrice are converted to XBigNum. tradeMoney, proceeds and netCash stay
        // text, so quantity 10 at tradePrice 2.5 is not multiplied into a tradeMoney of 25 here.
        val quantity = attribute("quantity").toXBigNum()
        val tradePrice = attribute("tradePrice").toXBigNum()
        val tradeMoney = optional(attribute("tradeMoney"))
        val proceeds = optional(attribute("proceeds"))
        val taxes = optional(attribute("taxes"))
        // ibCommission is converted and then made optional, so the getter yields an XBigNum or
        // null. ibCommissionCurrency is kept bare as text.
        val ibCommission = optional(attribute("ibCommission").toXBigNum())
        val ibCommissionCurrency = attribute("ibCommissionCurrency")
        val netCash = optional(attribute("netCash"))
        val closePrice = optional(attribute("closePrice"))
        val openCloseIndicator = optional(attribute("openCloseIndicator"))
        val notes = optional(attribute("notes"))
        val cost = optional(attribute("cost"))
        val fifoPnlRealized = optional(attribute("fifoPnlRealized"))
        val mtmPnl = optional(attribute("mtmPnl"))
        val origTradePrice = optional(attribute("origTradePrice"))
        val origTradeDate = optional(attribute("origTradeDate"))
        val origTradeID = optional(attribute("origTradeID"))
        val origOrderID = optional(attribute("origOrderID"))
        val origTransactionID = optional(attribute("origTransactionID"))
        val buySell = optional(attribute("buySell"))
        val clearingFirmID = optional(attribute("clearingFirmID"))
        val ibOrderID = optional(attribute("ibOrderID"))
        val transactionID = optional(attribute("transactionID"))
        val ibExecID = attribute("ibExecID")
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
        // positionActionID is registered only in Trade among the five trade-like rows. The Trade
        // builder passes it between accruedInt and serialNumber.
        val positionActionID = optional(attribute("positionActionID"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        val rtn = optional(attribute("rtn"))
        val initialInvestment = optional(attribute("initialInvestment"))
        // In this positional call, underlyingConId() fills the slot that belongs to
        // underlyingConid. Typed getters sit among text getters, so misplacing a typed value fails
        // to compile, while swapping two optional text getters does not.
        return {
            Trade(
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
                underlyingConId(),
                underlyingSymbol(),
                underlyingSecurityID(),
                underlyingListingExchange(),
                issuer(),
                issuerCountryCode(),
                multiplier(),
                strike(),
                tradeID(),
                expiry(),
                relatedTradeID(),
                putCall(),
                reportDate(),
                principalAdjustFactor(),
                dateTime(),
                tradeDate(),
                settleDateTarget(),
                transactionType(),
                exchange(),
                quantity(),
                tradePrice(),
                tradeMoney(),
                proceeds(),
                taxes(),
                ibCommission(),
                ibCommissionCurrency(),
                netCash(),
                closePrice(),
                openCloseIndicator(),
                notes(),
                cost(),
                fifoPnlRealized(),
                mtmPnl(),
                origTradePrice(),
                origTradeDate(),
                origTradeID(),
                origOrderID(),
                origTransactionID(),
                buySell(),
                clearingFirmID(),
                ibOrderID(),
                transactionID(),
                ibExecID(),
                relatedTransactionID(),
                brokerageOrderID(),
                orderReference(),
                volatilityOrderLink(),
                exchOrderId(),
                extExecID(),
                orderTime(),
                openDateTime(),
                holdingPeriodDateTime(),
                whenRealized(),
                whenReopened(),
                levelOfDetail(),
                changeInPrice(),
                changeInQuantity(),
                orderType(),
                traderID(),
                isAPIOrder(),
                accruedInt(),
                positionActionID(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight(),
                rtn(),
                initialInvestment()
            )
        }
    }

    // --- joined from ActivityXmlParser.17.kt ---
// Builds the lot and transaction-tax readers from XML attributes and child lists.

    private fun CompoundHandler<*>.defLot(): () -> Lot {
        // Lot repeats AssetSummary's attribute set without typed conversions. conid, quantity and
        // the dates stay as optional text here, unlike the same attributes in defTrade.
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
        // Positional construction of Lot, spread over several long lines; the order follows the
        // Lot constructor, not the order of the named AssetSummary builder.
        return {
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
     * TransactionTax and TransactionTaxDetail rows are sibling lists under one section. Both are
     * registered on the section handler, and each is defined by an extension on its row handler.
     */
    private fun CompoundHandler<*>.defTransactionTaxes(): () -> TransactionTaxes {
        val transactionTax = optional(list("TransactionTax") { defTransactionTax() })
        val taxDetails = optional(list("TransactionTaxDetail") { defTransactionTaxDetail() })
        // missing child lists are read as empty lists
        return { TransactionTaxes(transactionTax() ?: listOf(), taxDetails() ?: listOf()) }
    }

    // --- joined from ActivityXmlParser.18.kt ---

    private fun CompoundHandler<*>.defTransactionTax(): () -> TransactionTax {
        // The explicit () -> String? annotations show the type that optional returns for a text
        // attribute. They have no runtime effect and are covered by the RedundantExplicitType
        // suppression on the object.
        val accountId: () -> String? = optional(attribute("accountId"))

        val acctAlias: () -> String? = optional(attribute("acctAlias"))

        val model: () -> String? = optional(attribute("model"))

        val currency: () -> String? = optional(attribute("currency"))

        val fxRateToBase: () -> String? = optional(attribute("fxRateToBase"))

        val assetCategory: () -> String? = optional(attribute("assetCategory"))

        val subCategory: () -> String? = optional(attribute("subCategory"))

        val symbol: () -> String? = optional(attribute("symbol"))

        val description: () -> String? = optional(attribute("description"))

        val conid: () -> String? = optional(attribute("conid"))

        val securityID: () -> String? = optional(attribute("securityID"))

        val securityIDType: () -> String? = optional(attribute("securityIDType"))

        val cusip: () -> String? = optional(attribute("cusip"))

        val isin: () -> String? = optional(attribute("isin"))

        val figi: () -> String? = optional(attribute("figi"))

        val listingExchange: () -> String? = optional(attribute("listingExchange"))

        val underlyingConid: () -> String? = optional(attribute("underlyingConid"))

        val underlyingSymbol: () -> String? = optional(attribute("underlyingSymbol"))

        val underlyingSecurityID: () -> String? = optional(attribute("underlyingSecurityID"))

        val underlyingListingExchange: () -> String? = optional(attribute("underlyingListingExchange"))

        val issuer: () -> String? = optional(attribute("issuer"))

        val issuerCountryCode: () -> String? = optional(attribute("issuerCountryCode"))

        val multiplier: () -> String? = optional(attribute("multiplier"))

        val strike: () -> String? = optional(attribute("strike"))

        val expiry: () -> String? = optional(attribute("expiry"))

        val putCall: () -> String? = optional(attribute("putCall"))

        val principalAdjustFactor: () -> String? = optional(attribute("principalAdjustFactor"))

        // date, reportDate and settleDate are three separate texts, none of them converted, so a
        // tax row can carry dates in any format the element uses.
        val date: () -> String? = optional(attribute("date"))

        val reportDate: () -> String? = optional(attribute("reportDate"))

        val settleDate: () -> String? = optional(attribute("settleDate"))

        val taxDescription: () -> String? = optional(attribute("taxDescription"))

        val quantity: () -> String? = optional(attribute("quantity"))

        val taxAmount: () -> String? = optional(attribute("taxAmount"))

        // XML attribute names are case-sensitive. The spellings orderId and tradeId used here are
        // matched as written and are distinct from the orderID and tradeID used by other row
        // definitions.
        val orderId: () -> String? = optional(attribute("orderId"))

        val tradeId: () -> String? = optional(attribute("tradeId"))

        val tradePrice: () -> String? = optional(attribute("tradePrice"))

        val source: () -> String? = optional(attribute("source"))

        val code: () -> String? = optional(attribute("code"))

        val levelOfDetail: () -> String? = optional(attribute("levelOfDetail"))

        val serialNumber: () -> String? = optional(attribute("serialNumber"))

        val deliveryType: () -> String? = optional(attribute("deliveryType"))

        val commodityType: () -> String? = optional(attribute("commodityType"))

        val fineness: () -> String? = optional(attribute("fineness"))

        val weight: () -> String? = optional(attribute("weight"))

        // Positional call to TransactionTax. Every getter is () -> String?, so the order of the
        // arguments alone maps them to fields.
        return {
            TransactionTax(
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
                date(),
                reportDate(),
                settleDate(),
                taxDescription(),
                quantity(),
                taxAmount(),
                orderId(),
                tradeId(),
                tradePrice(),
                source(),
                code(),
                levelOfDetail(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight()
            )
        }
    }

    private fun CompoundHandler<*>.defTransactionTaxDetail(): () -> TransactionTaxDetail {
        // TransactionTaxDetail registers exactly the attribute names of TransactionTax, in the
        // same order, but builds a different type. Each of the two definitions needs its own edit
        // when an attribute is added.
        val accountId: () -> String? = optional(attribute("accountId"))

        val acctAlias: () -> String? = optional(attribute("acctAlias"))

        val model: () -> String? = optional(attribute("model"))

        val currency: () -> String? = optional(attribute("currency"))

        val fxRateToBase: () -> String? = optional(attribute("fxRateToBase"))

        val assetCategory: () -> String? = optional(attribute("assetCategory"))

        val subCategory: () -> String? = optional(attribute("subCategory"))

        val symbol: () -> String? = optional(attribute("symbol"))

        val description: () -> String? = optional(attribute("description"))

        val conid: () -> String? = optional(attribute("conid"))

        val securityID: () -> String? = optional(attribute("securityID"))

        val securityIDType: () -> String? = optional(attribute("securityIDType"))

        val cusip: () -> String? = optional(attribute("cusip"))

        val isin: () -> String? = optional(attribute("isin"))

        val figi: () -> String? = optional(attribute("figi"))

        val listingExchange: () -> String? = optional(attribute("listingExchange"))

        val underlyingConid: () -> String? = optional(attribute("underlyingConid"))

        val underlyingSymbol: () -> String? = optional(attribute("underlyingSymbol"))

        val underlyingSecurityID: () -> String? = optional(attribute("underlyingSecurityID"))

        val underlyingListingExchange: () -> String? = optional(attribute("underlyingListingExchange"))

        val issuer: () -> String? = optional(attribute("issuer"))

        val issuerCountryCode: () -> String? = optional(attribute("issuerCountryCode"))

        val multiplier: () -> String? = optional(attribute("multiplier"))

        val strike: () -> String? = optional(attribute("strike"))

        val expiry: () -> String? = optional(attribute("expiry"))

        val putCall: () -> String? = optional(attribute("putCall"))

        val principalAdjustFactor: () -> String? = optional(attribute("principalAdjustFactor"))

        val date: () -> String? = optional(attribute("date"))

        val reportDate: () -> String? = optional(attribute("reportDate"))

        val settleDate: () -> String? = optional(attribute("settleDate"))

        val taxDescription: () -> String? = optional(attribute("taxDescription"))

        val quantity: () -> String? = optional(attribute("quantity"))

        val taxAmount: () -> String? = optional(attribute("taxAmount"))

        val orderId: () -> String? = optional(attribute("orderId"))

        val tradeId: () -> String? = optional(attribute("tradeId"))

        val tradePrice: () -> String? = optional(attribute("tradePrice"))

        val source: () -> String? = optional(attribute("source"))

        val code: () -> String? = optional(attribute("code"))

        val levelOfDetail: () -> String? = optional(attribute("levelOfDetail"))

        val serialNumber: () -> String? = optional(attribute("serialNumber"))

        val deliveryType: () -> String? = optional(attribute("deliveryType"))

        val commodityType: () -> String? = optional(attribute("commodityType"))

        val fineness: () -> String? = optional(attribute("fineness"))

        val weight: () -> String? = optional(attribute("weight"))

        // Positional construction of TransactionTaxDetail, identical in shape to the
        // TransactionTax builder above.
        return {
            TransactionTaxDetail(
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
                date(),
                reportDate(),
                settleDate(),
                taxDescription(),
                quantity(),
                taxAmount(),
                orderId(),
                tradeId(),
                tradePrice(),
                source(),
                code(),
                levelOfDetail(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight()
            )
        }
    }

    private fun CompoundHandler<*>.defOptionEAEs(): () -> OptionEAEs {
        // The section's rows are OptionEAE children, read on the handler of the OptionEAE section
        // and defined by the extension defOptionEAE.
        val optionEAEs = optional(list("OptionEAE") { defOptionEAE() })
        return {
            // The null fallback is computed into a local before construction; the effect is the
            // same as the inline ?: emptyList() used by the other sections.
            val list = optionEAEs() ?: emptyList()
            OptionEAEs(list)
        }
    }

    // --- joined from ActivityXmlParser.19.kt ---
    private fun CompoundHandler<*>.defOptionEAE(): () -> OptionEAE {
        // Conversions mix with optional in the extension spelling: .toXBigNum().optional()
        // converts first and then makes the converted getter nullable. conid, date, proceeds and
        // mtmPnl are converted without optional.
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val currency = attribute("currency").optional()
        val fxRateToBase = attribute("fxRateToBase").optional()
        val assetCategory = attribute("assetCategory").optional()
        val subCategory = attribute("subCategory").optional()
        val symbol = attribute("symbol").optional()
        val description = attribute("description").optional()
        // conid is a bare toInt conversion, so every OptionEAE row builds with an Int conid. Other
        // attributes of this row may be null through optional.
        val conid = attribute("conid").toInt()
        val securityID = attribute("securityID").optional()
        val securityIDType = attribute("securityIDType").optional()
        val cusip = attribute("cusip").optional()
        val isin = attribute("isin").optional()
        val figi = attribute("figi").optional()
        val listingExchange = attribute("listingExchange").optional()
        // underlyingConid is converted with toInt and then wrapped in optional, so the getter
        // yields an Int or null. In defTrade the same attribute uses toIntOrNull instead.
        val underlyingConid = attribute("underlyingConid").toInt().optional()
        val underlyingSymbol = attribute("underlyingSymbol").optional()
        val underlyingSecurityID = attribute("underlyingSecurityID").optional()
        val underlyingListingExchange = attribute("underlyingListingExchange").optional()
        val issuer = attribute("issuer").optional()
        val issuerCountryCode = attribute("issuerCountryCode").optional()
        // multiplier and strike are converted and made optional, so each yields an XBigNum or
        // null. expiry and putCall stay plain text on this row, unlike in defTrade.
        val multiplier = attribute("multiplier").toXBigNum().optional()
        val strike = attribute("strike").toXBigNum().optional()
        val expiry = attribute("expiry").optional()
        val putCall = attribute("putCall").optional()
        val principalAdjustFactor = attribute("principalAdjustFactor").optional()
        // date is converted to LocalDate without optional, making it the only date of this row
        // that is typed.
        val date = attribute("date").toLocalDate()
        val transactionType = attribute("transactionType").optional()
        val quantity = attribute("quantity").toXBigNum().optional()
        val tradePrice = attribute("tradePrice").toXBigNum().optional()
        val markPrice = attribute("markPrice").toXBigNum().optional()
        // proceeds is converted without optional, while tradePrice, quantity and costBasis around
        // it are optional conversions.
        val proceeds = attribute("proceeds").toXBigNum()
        // commisionsAndTax is registered under exactly this spelling and kept as text, while the
        // row's other money fields are converted to XBigNum.
        val commisionsAndTax = attribute("commisionsAndTax").optional()
        val costBasis = attribute("costBasis").toXBigNum().optional()
        val realizedPnl = attribute("realizedPnl").toXBigNum().optional()
        val fxPnl = attribute("fxPnl").toXBigNum().optional()
        // mtmPnl, like proceeds, is a bare XBigNum conversion. realizedPnl and fxPnl before it are
        // optional conversions.
        val mtmPnl = attribute("mtmPnl").toXBigNum()
        val tradeID = attribute("tradeID").optional()
        val serialNumber = attribute("serialNumber").optional()
        val deliveryType = attribute("deliveryType").optional()
        val commodityType = attribute("commodityType").optional()
        // fineness and weight are converted to XBigNum here, while every other row in this parser
        // keeps them as text.
        val fineness = attribute("fineness").toXBigNum().optional()
        val weight = attribute("weight").toXBigNum().optional()

        // Positional construction of OptionEAE. Its typed arguments (Int, LocalDate, XBigNum) are
        // interleaved with text ones, so some swaps fail to compile and others do not.
        return {
            OptionEAE(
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
                date(),
                transactionType(),
                quantity(),
                tradePrice(),
                markPrice(),
                proceeds(),
                commisionsAndTax(),
                costBasis(),
                realizedPnl(),
                fxPnl(),
                mtmPnl(),
                tradeID(),
                serialNumber(),
                deliveryType(),
                commodityType(),
                fineness(),
                weight()
            )
        }
    }


    private fun CompoundHandler<*>.defPendingExcercises(): () -> PendingExcercises {
        // PendingExcercises is used as a value, so it is an object. The def registers nothing and
        // its builder always yields that same object.
        return { PendingExcercises }
    }


    private fun CompoundHandler<*>.defTradeTransfers(): () -> TradeTransfers {
        // TradeTransfers follows the same constant pattern: no handlers are registered on the
        // receiver, and the builder returns the TradeTransfers object.
        return { TradeTransfers }
    }

    /**
     * FxTransaction rows and FxClosedLots groups are sibling lists. orEmpty() from the standard
     * library turns a null list into an empty one, the same result as ?: emptyList().
     */
    private fun CompoundHandler<*>.defFxTransactions(): () -> FxTransactions {
        val items = list("FxTransaction") {
            defFxTransaction()
        }.optional()
        val lots = list("FxClosedLots") {
            defFxClosedLots()
        }.optional()
        return {
            FxTransactions(
                items().orEmpty(), lots().orEmpty()
            )
        }
    }


    /**
     * Every attribute of an FX transaction goes through the extension spelling of optional.
     * quantity, proceeds, cost and realizedPL stay text with no conversion.
     */
    private fun CompoundHandler<*>.defFxTransaction(): () -> FxTransaction {
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val assetCategory = attribute("assetCategory").optional()
        val reportDate = attribute("reportDate").optional()
        val functionalCurrency = attribute("functionalCurrency").optional()
        val fxCurrency = attribute("fxCurrency").optional()
        val activityDescription = attribute("activityDescription").optional()
        val dateTime = attribute("dateTime").optional()
        val quantity = attribute("quantity").optional()
        val proceeds = attribute("proceeds").optional()
        // realizedPL is read as given. It is not computed as proceeds plus cost, so proceeds 100
        // and cost -90 do not force realizedPL to 10.
        val cost = attribute("cost").optional()
        val realizedPL = attribute("realizedPL").optional()
        val code = attribute("code").optional()
        val levelOfDetail = attribute("levelOfDetail").optional()

        // Positional construction of FxTransaction; all getters share one type, so the
        // constructor's parameter order alone binds them.
        return {
            FxTransaction(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                activityDescription(),
                dateTime(),
                quantity(),
                proceeds(),
                cost(),
                realizedPL(),
                code(),
                levelOfDetail()
            )
        }
    }


    /**
     * Each FxClosedLots element holds FxClosedLot rows, so FxTransactions carries a list of
     * groups, each with its own possibly empty list.
     */
    private fun CompoundHandler<*>.defFxClosedLots(): () -> FxClosedLots {
        val items = list("FxClosedLot") {
            defFxClosedLot()
        }.optional()
        return { FxClosedLots(items().orEmpty()) }
    }


    /**
     * FxClosedLot registers the same attribute names as FxTransaction, in the same order, and
     * builds its own type through an identical positional call.
     */
    private fun CompoundHandler<*>.defFxClosedLot(): () -> FxClosedLot {
        val accountId = attribute("accountId").optional()
        val acctAlias = attribute("acctAlias").optional()
        val model = attribute("model").optional()
        val assetCategory = attribute("assetCategory").optional()
        val reportDate = attribute("reportDate").optional()
        val functionalCurrency = attribute("functionalCurrency").optional()
        val fxCurrency = attribute("fxCurrency").optional()
        val activityDescription = attribute("activityDescription").optional()
        val dateTime = attribute("dateTime").optional()
        val quantity = attribute("quantity").optional()
        val proceeds = attribute("proceeds").optional()
        val cost = attribute("cost").optional()
        val realizedPL = attribute("realizedPL").optional()
        val code = attribute("code").optional()
        val levelOfDetail = attribute("levelOfDetail").optional()

        return {
            FxClosedLot(
                accountId(),
                acctAlias(),
                model(),
                assetCategory(),
                reportDate(),
                functionalCurrency(),
                fxCurrency(),
                activityDescription(),
                dateTime(),
                quantity(),
                proceeds(),
                cost(),
                realizedPL(),
                code(),
                levelOfDetail()
            )
        }
    }

    private fun CompoundHandler<*>.defUnsettledTransfers(): () -> UnsettledTransfers {
        // UnsettledTransfers is a constant section: the receiver is not touched and the builder
        // returns the object.
        return { UnsettledTransfers }
    }

    private fun CompoundHandler<*>.defUnbookedTrades(): () -> UnbookedTrades {
        // UnbookedTrades likewise registers nothing; whatever the element contains, the builder
        // returns the same object.
        return { UnbookedTrades }
    }

    private fun CompoundHandler<*>.defRoutingCommissions(): () -> RoutingCommissions {
        // RoutingCommissions is the third constant in a row; its def only supplies a builder
        // returning the object.
        return { RoutingCommissions }
    }

    /**
     * Unbundled commission rows are collected with the extension spelling list(...).optional(),
     * and orEmpty() in the builder gives an empty list when the getter returns null.
     */
    private fun CompoundHandler<*>.defUnbundledCommissionDetails(): () -> UnbundledCommissionDetails {
        val items = list("UnbundledCommissionDetail") {
            defUnbundledCommissionDetail()
        }.optional()
        return {
            UnbundledCommissionDetails(
                items().orEmpty()
            )
        }
    }


    // --- joined from ActivityXmlParser.20.kt ---
// Each builder reads its attributes or child list from a compound handler and returns a factory for the value.

    private fun CompoundHandler<*>.defUnbundledCommissionDetail(): () -> UnbundledCommissionDetail =
        run {
            // val (accountId) = attribute(...) is destructuring, which calls component1() on the
            // handler that attribute returns. The resulting getter is what the builder invokes,
            // and no attribute of this row is wrapped in optional.
            val (accountId) = attribute("accountId")
            val (acctAlias) = attribute("acctAlias")
            val (model) = attribute("model")
            val (currency) = attribute("currency")
            val (fxRateToBase) = attribute("fxRateToBase")
            val (assetCategory) = attribute("assetCategory")
            val (subCategory) = attribute("subCategory")
            val (symbol) = attribute("symbol")
            val (description) = attribute("description")
            val (conid) = attribute("conid")
            val (securityID) = attribute("securityID")
            val (securityIDType) = attribute("securityIDType")
            val (cusip) = attribute("cusip")
            val (isin) = attribute("isin")
            val (figi) = attribute("figi")
            val (listingExchange) = attribute("listingExchange")
            val (underlyingConid) = attribute("underlyingConid")
            val (underlyingSymbol) = attribute("underlyingSymbol")
            val (underlyingSecurityID) = attribute("underlyingSecurityID")
            val (underlyingListingExchange) = attribute("underlyingListingExchange")
            val (issuer) = attribute("issuer")
            val (issuerCountryCode) = attribute("issuerCountryCode")
            val (multiplier) = attribute("multiplier")
            val (strike) = attribute("strike")
            val (expiry) = attribute("expiry")
            val (putCall) = attribute("putCall")
            val (principalAdjustFactor) = attribute("principalAdjustFactor")
            val (dateTime) = attribute("dateTime")
            val (exchange) = attribute("exchange")
            val (buySell) = attribute("buySell")
            val (quantity) = attribute("quantity")
            val (price) = attribute("price")
            val (tradeID) = attribute("tradeID")
            val (orderReference) = attribute("orderReference")
            // totalCommission is read as given. It is not summed from the broker, third-party and
            // regulatory charges registered after it, so those parts and the total are stored
            // independently.
            val (totalCommission) = attribute("totalCommission")
            val (brokerExecutionCharge) = attribute("brokerExecutionCharge")
            val (brokerClearingCharge) = attribute("brokerClearingCharge")
            val (thirdPartyExecutionCharge) = attribute("thirdPartyExecutionCharge")
            val (thirdPartyClearingCharge) = attribute("thirdPartyClearingCharge")
            val (thirdPartyRegulatoryCharge) = attribute("thirdPartyRegulatoryCharge")
            val (regFINRATradingActivityFee) = attribute("regFINRATradingActivityFee")
            val (regSection31TransactionFee) = attribute("regSection31TransactionFee")
            val (regOther) = attribute("regOther")
            val (other) = attribute("other")
            val (serialNumber) = attribute("serialNumber")
            val (deliveryType) = attribute("deliveryType")
            val (commodityType) = attribute("commodityType")
            val (fineness) = attribute("fineness")
            // The semicolon ends the weight declaration, so the brace block that follows stands
            // alone as the last expression of run. run returns it, and that block becomes the
            // function's builder.
            val (weight) = attribute("weight");
            {
                // Positional construction of UnbundledCommissionDetail with a trailing comma; the
                // argument order must follow the constructor.
                UnbundledCommissionDetail(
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
                    dateTime(),
                    exchange(),
                    buySell(),
                    quantity(),
                    price(),
                    tradeID(),
                    orderReference(),
                    totalCommission(),
                    brokerExecutionCharge(),
                    brokerClearingCharge(),
                    thirdPartyExecutionCharge(),
                    thirdPartyClearingCharge(),
                    thirdPartyRegulatoryCharge(),
                    regFINRATradingActivityFee(),
                    regSection31TransactionFee(),
                    regOther(),
                    other(),
                    serialNumber(),
                    deliveryType(),
                    commodityType(),
                    fineness(),
                    weight(),
                )
            }
        }

    /**
     * run groups the list registration and the builder into one expression body. The builder is
     * the last expression, so it is what defPriorPeriodPositions returns.
     */
    private fun CompoundHandler<*>.defPriorPeriodPositions(): () -> PriorPeriodPositions =
        run {
            // Here the list is destructured instead of wrapped in optional, yet the builder still
            // falls back to an empty list when the getter yields null. The semicolon keeps the
            // following block separate from the list call, so it stands as run's result.
            val (priorPeriodPosition) = list("PriorPeriodPosition") { defPriorPeriodPosition() };
            { PriorPeriodPositions(priorPeriodPosition() ?: listOf()) }
        }

    private fun CompoundHandler<*>.defPriorPeriodPosition(): () -> PriorPeriodPosition =
        run {
            // Same destructured pattern as defUnbundledCommissionDetail: each component1() getter
            // is called by the builder, and no attribute here goes through optional.
            val (accountId) = attribute("accountId")
            val (acctAlias) = attribute("acctAlias")
            val (model) = attribute("model")
            val (currency) = attribute("currency")
            val (fxRateToBase) = attribute("fxRateToBase")
            val (assetCategory) = attribute("assetCategory")
            val (subCategory) = attribute("subCategory")
            val (symbol) = attribute("symbol")
            val (description) = attribute("description")
            val (conid) = attribute("conid")
            val (securityID) = attribute("securityID")
            val (securityIDType) = attribute("securityIDType")
            val (cusip) = attribute("cusip")
            val (isin) = attribute("isin")
            val (figi) = attribute("figi")
            val (listingExchange) = attribute("listingExchange")
            val (underlyingConid) = attribute("underlyingConid")
            val (underlyingSymbol) = attribute("underlyingSymbol")
            val (underlyingSecurityID) = attribute("underlyingSecurityID")
            val (underlyingListingExchange) = attribute("underlyingListingExchange")
            val (issuer) = attribute("issuer")
            val (issuerCountryCode) = attribute("issuerCountryCode")
            val (multiplier) = attribute("multiplier")
            val (strike) = attribute("strike")
            val (expiry) = attribute("expiry")
            val (putCall) = attribute("putCall")
            val (principalAdjustFactor) = attribute("principalAdjustFactor")
            val (date) = attribute("date")
            val (price) = attribute("price")
            val (priorMtmPnl) = attribute("priorMtmPnl")
            val (serialNumber) = attribute("serialNumber")
            val (deliveryType) = attribute("deliveryType")
            val (commodityType) = attribute("commodityType")
            val (fineness) = attribute("fineness")
            // The trailing semicolon again separates the last declaration from the builder block.
            // Without a clear statement boundary the block would sit directly after a call
            // expression.
            val (weight) = attribute("weight");
            {
                // Positional construction of PriorPeriodPosition. price and priorMtmPnl are passed
                // as read and not recomputed.
                PriorPeriodPosition(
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
                    date(),
                    price(),
                    priorMtmPnl(),
                    serialNumber(),
                    deliveryType(),
                    commodityType(),
                    fineness(),
                    weight(),
                )
            }
        }

    /**
     * IBGNoteTransactions is an expression-body def returning a constant builder; no handlers are
     * registered.
     */
    private fun CompoundHandler<*>.defIBGNoteTransactions(): () -> IBGNoteTransactions =
        { IBGNoteTransactions }

    private fun CompoundHandler<*>.defCorporateActions(): () -> CorporateActions =
        run {
            // Corporate actions use the destructured list form inside run, like
            // PriorPeriodPositions. defCorporateAction is a plain function, so the block passes
            // its receiver as this.
            val (corporateAction) = list("CorporateAction") { defCorporateAction(this) };
            { CorporateActions(corporateAction() ?: listOf()) }
        }

    // --- joined from ActivityXmlParser.21.kt ---

    /**
     * Every attribute here is registered without handler.optional, and the attribute reader itself
     * throws when its attribute is missing, so a CorporateAction element that lacks any one of these
     * attributes makes the factory throw.
     */
    private fun defCorporateAction(handler: CompoundHandler<*>): () -> CorporateAction {
            // The getters come from the top-level attribute(handler, name) form. The wide spacing
            // is layout only: the builder matches each getter to its field by name, so the
            // alignment can change freely.
            val accountId             = attribute(handler, "accountId")
            val acctAlias         = attribute(handler, "acctAlias")
            val model            = attribute(handler, "model")
            val currency             = attribute(handler, "currency")
            val fxRateToBase       = attribute(handler, "fxRateToBase")
            val assetCategory         = attribute(handler, "assetCategory")
            val subCategory              = attribute(handler, "subCategory")
            val symbol       = attribute(handler, "symbol")
            val description     = attribute(handler, "description")
            val conid = attribute(handler, "conid")
            val securityID            = attribute(handler, "securityID")
            val securityIDType  = attribute(handler, "securityIDType")
            val cusip          = attribute(handler, "cusip")
            val isin        = attribute(handler, "isin")
            val figi         = attribute(handler, "figi")
            val listingExchange       = attribute(handler, "listingExchange")
            val underlyingConid   = attribute(handler, "underlyingConid")
            val underlyingSymbol  = attribute(handler, "underlyingSymbol")
            val underlyingSecurityID   = attribute(handler, "underlyingSecurityID")
            val underlyingListingExchange   = attribute(handler, "underlyingListingExchange")
            val issuer              = attribute(handler, "issuer")
            val issuerCountryCode   = attribute(handler, "issuerCountryCode")
            val multiplier               = attribute(handler, "multiplier")
            val strike              = attribute(handler, "strike")
            val expiry     = attribute(handler, "expiry")
            val putCall         = attribute(handler, "putCall")
            val principalAdjustFactor             = attribute(handler, "principalAdjustFactor")
            val reportDate              = attribute(handler, "reportDate")
            val dateTime        = attribute(handler, "dateTime")
            val actionDescription         = attribute(handler, "actionDescription")
            val amount               = attribute(handler, "amount")
            val proceeds               = attribute(handler, "proceeds")
            val value               = attribute(handler, "value")
            val quantity              = attribute(handler, "quantity")
            val fifoPnlRealized    = attribute(handler, "fifoPnlRealized")
            val mtmPnl                   = attribute(handler, "mtmPnl")
            val code                 = attribute(handler, "code")
            val type               = attribute(handler, "type")
            val transactionID         = attribute(handler, "transactionID")
            val actionID              = attribute(handler, "actionID")
            val levelOfDetail              = attribute(handler, "levelOfDetail")
            val serialNumber              = attribute(handler, "serialNumber")
            val deliveryType         = attribute(handler, "deliveryType")
            val commodityType  = attribute(handler, "commodityType")
            val fineness   = attribute(handler, "fineness")
            val weight     = attribute(handler, "weight")
            // costBasis is registered last here and passed last by name; its position has no
            // effect on the mapping.
            val costBasis           = attribute(handler, "costBasis")

            // Named arguments fill CorporateAction, so the builder stays correct if the
            // constructor's parameter order changes, as long as the names match.
            return {
                CorporateAction(
                    accountId             = accountId(),
                    acctAlias         = acctAlias(),
                    model            = model(),
                    currency             = currency(),
                    fxRateToBase       = fxRateToBase(),
                    assetCategory         = assetCategory(),
                    subCategory              = subCategory(),
                    symbol       = symbol(),
                    description     = description(),
                    conid = conid(),
                    securityID            = securityID(),
                    securityIDType  = securityIDType(),
                    cusip          = cusip(),
                    isin        = isin(),
                    figi         = figi(),
                    listingExchange       = listingExchange(),
                    underlyingConid   = underlyingConid(),
                    underlyingSymbol  = underlyingSymbol(),
                    underlyingSecurityID   = underlyingSecurityID(),
                    underlyingListingExchange   = underlyingListingExchange(),
                    issuer              = issuer(),
                    issuerCountryCode   = issuerCountryCode(),
                    multiplier               = multiplier(),
                    strike              = strike(),
                    expiry     = expiry(),
                    putCall         = putCall(),
                    principalAdjustFactor             = principalAdjustFactor(),
                    reportDate              = reportDate(),
                    dateTime        = dateTime(),
                    actionDescription         = actionDescription(),
                    amount               = amount(),
                    proceeds               = proceeds(),
                    value               = value(),
                    quantity              = quantity(),
                    fifoPnlRealized    = fifoPnlRealized(),
                    mtmPnl                   = mtmPnl(),
                    code                 = code(),
                    type               = type(),
                    transactionID         = transactionID(),
                    actionID              = actionID(),
                    levelOfDetail              = levelOfDetail(),
                    serialNumber              = serialNumber(),
                    deliveryType         = deliveryType(),
                    commodityType  = commodityType(),
                    fineness   = fineness(),
                    weight     = weight(),
                    costBasis           = costBasis()
                )
            }
    }

    private fun defHKIPOSubscriptionActivity(handler: CompoundHandler<*>): () -> HKIPOSubscriptionActivity {

        // The handler parameter is never used. The builder returns the HKIPOSubscriptionActivity
        // object, whatever the element holds.
        return {HKIPOSubscriptionActivity}
    }

    private fun defStockGrantActivities(handler: CompoundHandler<*>): () -> StockGrantActivities {

        // StockGrantActivities, like the HKIPO activity above, is a constant section whose
        // definition ignores its handler.
        return { StockGrantActivities }
    }

    private fun defDebitCardActivities(handler: CompoundHandler<*>): () -> DebitCardActivities {

        // DebitCardActivities yields its object without reading any attribute or child.
        return  { DebitCardActivities }
    }

    private fun defSoftDollars(handler: CompoundHandler<*>): () -> SoftDollars {

        // SoftDollars completes this run of constant sections with an unused handler parameter.
        return { SoftDollars }
    }

    private fun defCashTransactions(handler: CompoundHandler<*>): () -> CashTransactions {
        // Cash transaction rows are read from CashTransaction children, each defined by
        // defCashTransaction on the row handler passed as this.
        val cashTransaction = handler.optional(
            handler.list("CashTransaction") { defCashTransaction(this) }
        )

        // A missing list of transactions yields an empty list
        return {
            CashTransactions(
                cashTransaction = cashTransaction()
                    ?: listOf(),
            )
        }
    }

    /**
     * Unlike defCorporateAction, every attribute is wrapped in handler.optional, which reads a
     * missing attribute as null, so a missing attribute becomes a null field and never throws.
     */
    private fun defCashTransaction(handler: CompoundHandler<*>): () -> CashTransaction {
        val accountId             = handler.optional(attribute(handler, "accountId"))
        val acctAlias             = handler.optional(attribute(handler, "acctAlias"))
        val model                 = handler.optional(attribute(handler, "model"))
        val currency              = handler.optional(attribute(handler, "currency"))
        val fxRateToBase          = handler.optional(attribute(handler, "fxRateToBase"))
        val assetCategory         = handler.optional(attribute(handler, "assetCategory"))
        val subCategory           = handler.optional(attribute(handler, "subCategory"))
        val symbol                = handler.optional(attribute(handler, "symbol"))
        val description           = handler.optional(attribute(handler, "description"))
        val conid                 = handler.optional(attribute(handler, "conid"))
        val securityID            = handler.optional(attribute(handler, "securityID"))
        val securityIDType        = handler.optional(attribute(handler, "securityIDType"))
        val cusip                 = handler.optional(attribute(handler, "cusip"))
        val isin                  = handler.optional(attribute(handler, "isin"))
        val figi                  = handler.optional(attribute(handler, "figi"))
        val listingExchange       = handler.optional(attribute(handler, "listingExchange"))
        val underlyingConid       = handler.optional(attribute(handler, "underlyingConid"))
        val underlyingSymbol      = handler.optional(attribute(handler, "underlyingSymbol"))
        val underlyingSecurityID  = handler.optional(attribute(handler, "underlyingSecurityID"))
        val underlyingListingExchange   = handler.optional(attribute(handler, "underlyingListingExchange"))
        val issuer                = handler.optional(attribute(handler, "issuer"))
        val issuerCountryCode     = handler.optional(attribute(handler, "issuerCountryCode"))
        val multiplier            = handler.optional(attribute(handler, "multiplier"))
        val strike                = handler.optional(attribute(handler, "strike"))
        val expiry                = handler.optional(attribute(handler, "expiry"))
        val putCall               = handler.optional(attribute(handler, "putCall"))
        val principalAdjustFactor = handler.optional(attribute(handler, "principalAdjustFactor"))
        val dateTime              = handler.optional(attribute(handler, "dateTime"))
        val settleDate            = handler.optional(attribute(handler, "settleDate"))
        // amount and type are independent attributes. The builder does not use type to decide
        // whether amount is a credit or a debit; both are passed on as read.
        val amount                = handler.optional(attribute(handler, "amount"))
        val type                  = handler.optional(attribute(handler, "type"))
        val tradeID               = handler.optional(attribute(handler, "tradeID"))
        val code                  = handler.optional(attribute(handler, "code"))
        val transactionID         = handler.optional(attribute(handler, "transactionID"))
        val reportDate            = handler.optional(attribute(handler, "reportDate"))
        val clientReference       = handler.optional(attribute(handler, "clientReference"))
        val actionID              = handler.optional(attribute(handler, "actionID"))
        val levelOfDetail         = handler.optional(attribute(handler, "levelOfDetail"))
        val serialNumber          = handler.optional(attribute(handler, "serialNumber"))
        val deliveryType          = handler.optional(attribute(handler, "deliveryType"))
        val commodityType         = handler.optional(attribute(handler, "commodityType"))
        val fineness              = handler.optional(attribute(handler, "fineness"))
        val weight                = handler.optional(attribute(handler, "weight"))
        // availableForTradingDate and exDate are the last two registrations and are passed last by
        // name. Both stay text with no date conversion.
        val availableForTradingDate = handler.optional(attribute(handler, "availableForTradingDate"))
        val exDate                = handler.optional(attribute(handler, "exDate"))


        // CashTransaction is filled by name, so the alignment spaces and the argument order in
        // this call do not affect the mapping.
        return {
            CashTransaction(
                accountId             = accountId(),
                acctAlias         = acctAlias(),
                model            = model(),
                currency             = currency(),
                fxRateToBase       = fxRateToBase(),
                assetCategory         = assetCategory(),
                subCategory              = subCategory(),
                symbol       = symbol(),
                description     = description(),
                conid = conid(),
                securityID            = securityID(),
                securityIDType  = securityIDType(),
                cusip          = cusip(),
                isin        = isin(),
                figi         = figi(),
                listingExchange       = listingExchange(),
                underlyingConid   = underlyingConid(),
                underlyingSymbol  = underlyingSymbol(),
                underlyingSecurityID   = underlyingSecurityID(),
                underlyingListingExchange   = underlyingListingExchange(),
                issuer              = issuer(),
                issuerCountryCode   = issuerCountryCode(),
                multiplier               = multiplier(),
                strike              = strike(),
                expiry     = expiry(),
                putCall         = putCall(),
                principalAdjustFactor             = principalAdjustFactor(),
                dateTime        = dateTime(),
                settleDate         = settleDate(),
                amount             = amount(),
                type                  = type(),
                tradeID               = tradeID(),
                code                 = code(),
                transactionID       = transactionID(),
                reportDate           = reportDate(),
                clientReference = clientReference(),
                actionID              = actionID(),
                levelOfDetail              = levelOfDetail(),
                serialNumber              = serialNumber(),
                deliveryType         = deliveryType(),
                commodityType  = commodityType(),
                fineness   = fineness(),
                weight     = weight(),
                availableForTradingDate     = availableForTradingDate(),
                exDate      = exDate()
            )
        }
    }

    private fun defSalesTaxes(handler: CompoundHandler<*>): () -> SalesTaxes {
        // SalesTax rows are collected from SalesTax children. The local named salesTax holds the
        // list getter, not a single tax value.
        val salesTax = handler.optional(handler.list("SalesTax") { defSalesTax(this) })

        // A missing list of sales taxes yields an empty list
        return {
            SalesTaxes(
               salesTaxes = salesTax() ?: listOf()
            )
        }
    }

    // --- joined from ActivityXmlParser.22.kt ---
  private fun defSalesTax(handler: CompoundHandler<*>): () -> SalesTax {
    // taxableAmount, taxRate and salesTax are read separately. Nothing here checks that salesTax
    // equals taxableAmount times taxRate, so 200 at 0.1 with a stated 25 is stored as three
    // independent texts.
    val accountId = handler.optional(
        handler.attribute("accountId")
    )
    val acctAlias = handler.optional(
        handler.attribute("acctAlias")
    )
    val model = handler.optional(
        handler.attribute("model")
    )
    val currency = handler.optional(
        handler.attribute("currency")
    )
    val fxRateToBase = handler.optional(
        handler.attribute("fxRateToBase")
    )
    val assetCategory = handler.optional(
        handler.attribute("assetCategory")
    )
    val subCategory = handler.optional(
        handler.attribute("subCategory")
    )
    val symbol = handler.optional(
        handler.attribute("symbol")
    )
    val description = handler.optional(
        handler.attribute("description")
    )
    val conid = handler.optional(
        handler.attribute("conid")
    )
    val securityID = handler.optional(
        handler.attribute("securityID")
    )
    val securityIDType = handler.optional(
        handler.attribute("securityIDType")
    )
    val cusip = handler.optional(
        handler.attribute("cusip")
    )
    val isin = handler.optional(
        handler.attribute("isin")
    )
    val figi = handler.optional(
        handler.attribute("figi")
    )
    val listingExchange = handler.optional(
        handler.attribute("listingExchange")
    )
    val underlyingConid = handler.optional(
        handler.attribute("underlyingConid")
    )
    val underlyingSymbol = handler.optional(
        handler.attribute("underlyingSymbol")
    )
    val underlyingSecurityID = handler.optional(
        handler.attribute("underlyingSecurityID")
    )
    val underlyingListingExchange = handler.optional(
        handler.attribute("underlyingListingExchange")
    )
    val issuer = handler.optional(
        handler.attribute("issuer")
    )
    val issuerCountryCode = handler.optional(
        handler.attribute("issuerCountryCode")
    )
    val multiplier = handler.optional(
        handler.attribute("multiplier")
    )
    val strike = handler.optional(
        handler.attribute("strike")
    )
    val expiry = handler.optional(
        handler.attribute("expiry")
    )
    val putCall = handler.optional(
        handler.attribute("putCall")
    )
    val principalAdjustFactor = handler.optional(
        handler.attribute("principalAdjustFactor")
    )
    val date = handler.optional(
        handler.attribute("date")
    )
    // country, taxType and payer are plain optional texts with no mapping to enums or codes, so
    // the values stay exactly as the element writes them.
    val country = handler.optional(
        handler.attribute("country")
    )
    val taxType = handler.optional(
        handler.attribute("taxType")
    )
    val payer = handler.optional(
        handler.attribute("payer")
    )
    val taxableDescription = handler.optional(
        handler.attribute("taxableDescription")
    )
    val taxableAmount = handler.optional(
        handler.attribute("taxableAmount")
    )
    val taxRate = handler.optional(
        handler.attribute("taxRate")
    )
    val salesTax = handler.optional(
        handler.attribute("salesTax")
    )
    val taxableTransactionID = handler.optional(
        handler.attribute("taxableTransactionID")
    )
    val transactionID = handler.optional(
        handler.attribute("transactionID")
    )
    val code = handler.optional(
        handler.attribute("code")
    )
    val serialNumber = handler.optional(
        handler.attribute("serialNumber")
    )
    val deliveryType = handler.optional(
        handler.attribute("deliveryType")
    )
    val commodityType = handler.optional(
        handler.attribute("commodityType")
    )
    val fineness = handler.optional(
        handler.attribute("fineness")
    )
    val weight = handler.optional(
        handler.attribute("weight")
    )

    // Positional construction of SalesTax; every getter comes from handler.optional, so only the
    // constructor order ties them to fields.
    return {
      SalesTax(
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
          date(),
          country(),
          taxType(),
          payer(),
          taxableDescription(),
          taxableAmount(),
          taxRate(),
          salesTax(),
          taxableTransactionID(),
          transactionID(),
          code(),
          serialNumber(),
          deliveryType(),
          commodityType(),
          fineness(),
          weight()
      )
    }
  }

  private fun defCFDCharges(handler: CompoundHandler<*>): () -> CFDCharges {
    // CFDCharges is a constant section; the handler parameter is unused.
    return { CFDCharges }
  }

  private fun defInterestAccruals(handler: CompoundHandler<*>): () -> InterestAccruals {
    // Interest accrual rows come from InterestAccrualsCurrency children, each defined by a plain
    // function that takes the row handler as this.
    val interestAccrualsCurrencies = handler.optional(
        handler.list("InterestAccrualsCurrency") { defInterestAccrualsCurrency(this) }
    )

    return {
      InterestAccruals(
          interestAccrualsCurrencies() ?: emptyList()
      )
    }
  }

  private fun defInterestAccrualsCurrency(handler: CompoundHandler<*>):
      () -> InterestAccrualsCurrency {
    // startingAccrualBalance, interestAccrued, accrualReversal, fxTranslation and
    // endingAccrualBalance are read as stated. Starting 10 plus accrued 2 minus a reversal of 1 is
    // not compared with the element's ending balance.
    val accountId = handler.optional(
        handler.attribute("accountId")
    )
    val acctAlias = handler.optional(
        handler.attribute("acctAlias")
    )
    val model = handler.optional(
        handler.attribute("model")
    )
    val currency = handler.optional(
        handler.attribute("currency")
    )
    val fromDate = handler.optional(
        handler.attribute("fromDate")
    )
    val toDate = handler.optional(
        handler.attribute("toDate")
    )
    val startingAccrualBalance = handler.optional(
        handler.attribute("startingAccrualBalance")
    )
    val interestAccrued = handler.optional(
        handler.attribute("interestAccrued")
    )
    val accrualReversal = handler.optional(
        handler.attribute("accrualReversal")
    )
    val fxTranslation = handler.optional(
        handler.attribute("fxTranslation")
    )
    val endingAccrualBalance = handler.optional(
        handler.attribute("endingAccrualBalance")
    )

    // Positional construction of InterestAccrualsCurrency with its eleven values in constructor
    // order.
    return {
      InterestAccrualsCurrency(
          accountId(),
          acctAlias(),
          model(),
          currency(),
          fromDate(),
          toDate(),
          startingAccrualBalance(),
          interestAccrued(),
          accrualReversal(),
          fxTranslation(),
          endingAccrualBalance()
      )
    }
  }

  private fun defTierInterestDetails(handler: CompoundHandler<*>): () -> TierInterestDetails {
    // Tier interest rows come from TierInterestDetail children, and the builder replaces a null
    // list with an empty one.
    val tierInterestDetails = handler.optional(
        handler.list("TierInterestDetail") { defTierInterestDetail(this) }
    )

    return {
      TierInterestDetails(
          tierInterestDetails() ?: emptyList()
      )
    }
  }

  private fun defTierInterestDetail(handler: CompoundHandler<*>): () -> TierInterestDetail {
    // The principal and interest columns are split into securities, commodities and ibukl parts
    // with their totals. totalPrincipal and totalInterest are read as given, not summed from the
    // parts.
    val accountId = handler.optional(
        handler.attribute("accountId")
    )
    val acctAlias = handler.optional(
        handler.attribute("acctAlias")
    )
    val model = handler.optional(
        handler.attribute("model")
    )
    val currency = handler.optional(
        handler.attribute("currency")
    )
    val fxRateToBase = handler.optional(
        handler.attribute("fxRateToBase")
    )
    val interestType = handler.optional(
        handler.attribute("interestType")
    )
    val valueDate = handler.optional(
        handler.attribute("valueDate")
    )
    val tierBreak = handler.optional(
        handler.attribute("tierBreak")
    )
    val balanceThreshold = handler.optional(
        handler.attribute("balanceThreshold")
    )
    val securitiesPrincipal = handler.optional(
        handler.attribute("securitiesPrincipal")
    )
    val commoditiesPrincipal = handler.optional(
        handler.attribute("commoditiesPrincipal")
    )
    val ibuklPrincipal = handler.optional(
        handler.attribute("ibuklPrincipal")
    )
    val totalPrincipal = handler.optional(
        handler.attribute("totalPrincipal")
    )
    // rate is kept as text. It is not applied to totalPrincipal, so totalInterest stays whatever
    // the element states.
    val rate = handler.optional(
        handler.attribute("rate")
    )
    val securitiesInterest = handler.optional(
        handler.attribute("securitiesInterest")
    )
    val commoditiesInterest = handler.optional(
        handler.attribute("commoditiesInterest")
    )
    val ibuklInterest = handler.optional(
        handler.attribute("ibuklInterest")
    )
    val totalInterest = handler.optional(
        handler.attribute("totalInterest")
    )
    val code = handler.optional(
        handler.attribute("code")
    )
    val fromAcct = handler.optional(
        handler.attribute("fromAcct")
    )
    val toAcct = handler.optional(
        handler.attribute("toAcct")
    )
    val marginBalance = handler.optional(
        handler.attribute("marginBalance")
    )
    val reportDate = handler.optional(
        handler.attribute("reportDate")
    )

    // Positional construction of TierInterestDetail; reportDate is the final argument, matching
    // its registration as the last attribute.
    return {
      TierInterestDetail(
          accountId(),
          acctAlias(),
          model(),
          currency(),
          fxRateToBase(),
          interestType(),
          valueDate(),
          tierBreak(),
          balanceThreshold(),
          securitiesPrincipal(),
          commoditiesPrincipal(),
          ibuklPrincipal(),
          totalPrincipal(),
          rate(),
          securitiesInterest(),
          commoditiesInterest(),
          ibuklInterest(),
          totalInterest(),
          code(),
          fromAcct(),
          toAcct(),
          marginBalance(),
          reportDate()
      )
    }
  }

  private fun defHardToBorrowDetails(handler: CompoundHandler<*>): () -> HardToBorrowDetails {
    // Hard-to-borrow rows come from HardToBorrowDetail children, and a null list becomes an empty
    // one in the builder.
    val hardToBorrowDetail = handler.optional(
        handler.list("HardToBorrowDetail") { defHardToBorrowDetail(this) }
    )

    return {
      HardToBorrowDetails(
          hardToBorrowDetail() ?: emptyList()
      )
    }
  }

    // --- joined from ActivityXmlParser.23.kt ---

	private fun defHardToBorrowDetail (
		compound: CompoundHandler<*>
	): () -> HardToBorrowDetail {

		// Every attribute uses compound.optional around compound.attribute. borrowFeeRate and
		// borrowFee are both kept as text, so the fee is not derived from the rate and value.
		val accountId = compound.optional(compound.attribute("accountId"))
		val acctAlias = compound.optional(compound.attribute("acctAlias"))
		val model = compound.optional(compound.attribute("model"))
		val currency = compound.optional(compound.attribute("currency"))
		val fxRateToBase = compound.optional(compound.attribute("fxRateToBase"))
		val assetCategory = compound.optional(compound.attribute("assetCategory"))
		val subCategory = compound.optional(compound.attribute("subCategory"))
		val symbol = compound.optional(compound.attribute("symbol"))
		val description = compound.optional(compound.attribute("description"))
		val conid = compound.optional(compound.attribute("conid"))
		val securityID = compound.optional(compound.attribute("securityID"))
		val securityIDType = compound.optional(compound.attribute("securityIDType"))
		val cusip = compound.optional(compound.attribute("cusip"))
		val isin = compound.optional(compound.attribute("isin"))
		val figi = compound.optional(compound.attribute("figi"))
		val listingExchange = compound.optional(compound.attribute("listingExchange"))
		val underlyingConid = compound.optional(compound.attribute("underlyingConid"))
		val underlyingSymbol = compound.optional(compound.attribute("underlyingSymbol"))
		val underlyingSecurityID = compound.optional(compound.attribute("underlyingSecurityID"))
		val underlyingListingExchange = compound.optional(compound.attribute("underlyingListingExchange"))
		val issuer = compound.optional(compound.attribute("issuer"))
		val issuerCountryCode = compound.optional(compound.attribute("issuerCountryCode"))
		val multiplier = compound.optional(compound.attribute("multiplier"))
		val strike = compound.optional(compound.attribute("strike"))
		val expiry = compound.optional(compound.attribute("expiry"))
		val putCall = compound.optional(compound.attribute("putCall"))
		val principalAdjustFactor = compound.optional(compound.attribute("principalAdjustFactor"))
		val valueDate = compound.optional(compound.attribute("valueDate"))
		val quantity = compound.optional(compound.attribute("quantity"))
		val price = compound.optional(compound.attribute("price"))
		val value = compound.optional(compound.attribute("value"))
		val borrowFeeRate = compound.optional(compound.attribute("borrowFeeRate"))
		val borrowFee = compound.optional(compound.attribute("borrowFee"))
		val code = compound.optional(compound.attribute("code"))
		val fromAcct = compound.optional(compound.attribute("fromAcct"))
		val toAcct = compound.optional(compound.attribute("toAcct"))
		val serialNumber = compound.optional(compound.attribute("serialNumber"))
		val deliveryType = compound.optional(compound.attribute("deliveryType"))
		val commodityType = compound.optional(compound.attribute("commodityType"))
		val fineness = compound.optional(compound.attribute("fineness"))
		val weight = compound.optional(compound.attribute("weight"))

		// The builder calls each getter with invoke(), which is the same as calling it directly.
		// The arguments are positional and end with a trailing comma.
		return {

			HardToBorrowDetail(
				accountId.invoke(),
				acctAlias.invoke(),
				model.invoke(),
				currency.invoke(),
				fxRateToBase.invoke(),
				assetCategory.invoke(),
				subCategory.invoke(),
				symbol.invoke(),
				description.invoke(),
				conid.invoke(),
				securityID.invoke(),
				securityIDType.invoke(),
				cusip.invoke(),
				isin.invoke(),
				figi.invoke(),
				listingExchange.invoke(),
				underlyingConid.invoke(),
				underlyingSymbol.invoke(),
				underlyingSecurityID.invoke(),
				underlyingListingExchange.invoke(),
				issuer.invoke(),
				issuerCountryCode.invoke(),
				multiplier.invoke(),
				strike.invoke(),
				expiry.invoke(),
				putCall.invoke(),
				principalAdjustFactor.invoke(),
				valueDate.invoke(),
				quantity.invoke(),
				price.invoke(),
				value.invoke(),
				borrowFeeRate.invoke(),
				borrowFee.invoke(),
				code.invoke(),
				fromAcct.invoke(),
				toAcct.invoke(),
				serialNumber.invoke(),
				deliveryType.invoke(),
				commodityType.invoke(),
				fineness.invoke(),
				weight.invoke(),
			)
		}
	}
	/**
	 * The row block is passed inside the parentheses of list instead of as a trailing lambda. The
	 * call is the same either way, and the block hands its receiver to defSLBOpenContract.
	 */
	private fun defSLBOpenContracts (
		compound: CompoundHandler<*>
	): () -> SLBOpenContracts {

		val slbOpenContract = compound.optional(compound.list("SLBOpenContract", {defSLBOpenContract(this)}))

		// a missing element list reads as empty
		return { SLBOpenContracts(
			slbOpenContract.invoke() ?: listOf()
		)}
	}

	private fun defSLBOpenContract (
		compound: CompoundHandler<*>
	): () -> SLBOpenContract {

		// quantity, excessQuantity, feeRate and collateralAmount are independent texts; none is
		// computed from another here.
		val accountId = compound.optional(compound.attribute("accountId"))
		val acctAlias = compound.optional(compound.attribute("acctAlias"))
		val model = compound.optional(compound.attribute("model"))
		val currency = compound.optional(compound.attribute("currency"))
		val fxRateToBase = compound.optional(compound.attribute("fxRateToBase"))
		val assetCategory = compound.optional(compound.attribute("assetCategory"))
		val subCategory = compound.optional(compound.attribute("subCategory"))
		val symbol = compound.optional(compound.attribute("symbol"))
		val description = compound.optional(compound.attribute("description"))
		val conid = compound.optional(compound.attribute("conid"))
		val securityID = compound.optional(compound.attribute("securityID"))
		val securityIDType = compound.optional(compound.attribute("securityIDType"))
		val cusip = compound.optional(compound.attribute("cusip"))
		val isin = compound.optional(compound.attribute("isin"))
		val figi = compound.optional(compound.attribute("figi"))
		val listingExchange = compound.optional(compound.attribute("listingExchange"))
		val underlyingConid = compound.optional(compound.attribute("underlyingConid"))
		val underlyingSymbol = compound.optional(compound.attribute("underlyingSymbol"))
		val underlyingSecurityID = compound.optional(compound.attribute("underlyingSecurityID"))
		val underlyingListingExchange = compound.optional(compound.attribute("underlyingListingExchange"))
		val issuer = compound.optional(compound.attribute("issuer"))
		val issuerCountryCode = compound.optional(compound.attribute("issuerCountryCode"))
		val multiplier = compound.optional(compound.attribute("multiplier"))
		val strike = compound.optional(compound.attribute("strike"))
		val expiry = compound.optional(compound.attribute("expiry"))
		val putCall = compound.optional(compound.attribute("putCall"))
		val principalAdjustFactor = compound.optional(compound.attribute("principalAdjustFactor"))
		val date = compound.optional(compound.attribute("date"))
		val type = compound.optional(compound.attribute("type"))
		val slbTransactionId = compound.optional(compound.attribute("slbTransactionId"))
		val exchange = compound.optional(compound.attribute("exchange"))
		val quantity = compound.optional(compound.attribute("quantity"))
		val excessQuantity = compound.optional(compound.attribute("excessQuantity"))
		val feeRate = compound.optional(compound.attribute("feeRate"))
		val collateralAmount = compound.optional(compound.attribute("collateralAmount"))
		val levelOfDetail = compound.optional(compound.attribute("levelOfDetail"))
		val serialNumber = compound.optional(compound.attribute("serialNumber"))
		val deliveryType = compound.optional(compound.attribute("deliveryType"))
		val commodityType = compound.optional(compound.attribute("commodityType"))
		val fineness = compound.optional(compound.attribute("fineness"))
		val weight = compound.optional(compound.attribute("weight"))

		// Positional construction of SLBOpenContract with invoke() calls and a trailing comma.
		return {

			SLBOpenContract(
				accountId.invoke(),
				acctAlias.invoke(),
				model.invoke(),
				currency.invoke(),
				fxRateToBase.invoke(),
				assetCategory.invoke(),
				subCategory.invoke(),
				symbol.invoke(),
				description.invoke(),
				conid.invoke(),
				securityID.invoke(),
				securityIDType.invoke(),
				cusip.invoke(),
				isin.invoke(),
				figi.invoke(),
				listingExchange.invoke(),
				underlyingConid.invoke(),
				underlyingSymbol.invoke(),
				underlyingSecurityID.invoke(),
				underlyingListingExchange.invoke(),
				issuer.invoke(),
				issuerCountryCode.invoke(),
				multiplier.invoke(),
				strike.invoke(),
				expiry.invoke(),
				putCall.invoke(),
				principalAdjustFactor.invoke(),
				date.invoke(),
				type.invoke(),
				slbTransactionId.invoke(),
				exchange.invoke(),
				quantity.invoke(),
				excessQuantity.invoke(),
				feeRate.invoke(),
				collateralAmount.invoke(),
				levelOfDetail.invoke(),
				serialNumber.invoke(),
				deliveryType.invoke(),
				commodityType.invoke(),
				fineness.invoke(),
				weight.invoke(),
			)
		}
	}

	private fun defSLBCollaterals (
		compound: CompoundHandler<*>
	): () -> SLBCollaterals {
		// SLBCollaterals is a constant section; its handler parameter is never read.
		return { SLBCollaterals }
	}

	private fun defSLBActivities (
		compound: CompoundHandler<*>
	): () -> SLBActivities {

		// Here the block inside the parentheses calls the extension defSLBActivity on its own
		// receiver, unlike the SLB open contracts above, which pass this to a plain function.
		val sLBActivities = compound.optional(compound.list("SLBActivity", {defSLBActivity()}))

		return { SLBActivities(
			sLBActivities.invoke() ?: listOf()
		)}
	}


    // --- joined from ActivityXmlParser.24.kt ---

    // Each def* builder registers the element's attribute and child handlers and returns
    // a factory that creates the parsed value from what those handlers collected.
    private fun CompoundHandler<*>.defSLBActivity(): () -> SLBActivity {
        // Every attribute of an SLB activity goes through optional. markQuantity, markPriorPrice
        // and markCurrentPrice are read separately, so no mark-to-market amount is computed from
        // them.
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
        val date = optional(attribute("date"))
        val slbTransactionId = optional(attribute("slbTransactionId"))
        val activityDescription = optional(attribute("activityDescription"))
        val type = optional(attribute("type"))
        val exchange = optional(attribute("exchange"))
        val quantity = optional(attribute("quantity"))
        val collateralAmount = optional(attribute("collateralAmount"))
        val markQuantity = optional(attribute("markQuantity"))
        val markPriorPrice = optional(attribute("markPriorPrice"))
        val markCurrentPrice = optional(attribute("markCurrentPrice"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        // SLBActivity is filled by name, so the registration order above does not constrain the
        // constructor.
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
     * SLB fee rows are collected as SLBFee children, and a null list is replaced by an empty list.
     */
    private fun CompoundHandler<*>.defSLBFees(): () -> SLBFees {
        val sLBFees = optional(list("SLBFee") { defSLBFee() })
        return {
            SLBFees(
                    sLBFees = sLBFees() ?: emptyList()
            )
        }
    }

    /**
     * fee, carryCharge and ticketCharge are read apart from totalCharges. totalCharges is not
     * summed from them, and grossLendFee and netLendFee are likewise independent of their rates.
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
        val valueDate = optional(attribute("valueDate"))
        val startDate = optional(attribute("startDate"))
        val type = optional(attribute("type"))
        val exchange = optional(attribute("exchange"))
        val quantity = optional(attribute("quantity"))
        val collateralAmount = optional(attribute("collateralAmount"))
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
        val fromAcct = optional(attribute("fromAcct"))
        val toAcct = optional(attribute("toAcct"))
        val uniqueID = optional(attribute("uniqueID"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        // Named construction of SLBFee; uniqueID and the other fields are matched by name.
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

    private fun CompoundHandler<*>.defIncentiveCouponAccrualDetails(): () -> IncentiveCouponAccrualDetails {
        // IncentiveCouponAccrualDetails is a constant section: its builder returns the object and
        // the receiver is not touched.
        return {
            IncentiveCouponAccrualDetails
        }
    }

    /**
     * Transfer and TransferLot rows are sibling lists under one Transfers element, each defaulted
     * to an empty list on its own in the builder.
     */
    private fun CompoundHandler<*>.defTransfers(): () -> Transfers {
        val transfer = optional(list("Transfer") { defTransfer() })
        val transferLot = optional(list("TransferLot") { defTransferLot() })
        return {
            Transfers(
                    transfers = transfer() ?: emptyList(),
                    transferLots = transferLot() ?: emptyList()
            )
        }
    }

    // --- joined from ActivityXmlParser.25.kt ---

    // Reads each attribute of the element as optional and returns a factory that
    // assembles the Transfer from the collected values.
    private fun CompoundHandler<*>.defTransfer(): () -> Transfer {
        // The blank lines only group related attributes. settleDate and the two
        // positionInstruction IDs are registered after weight here but elsewhere in
        // defTransferLot, and each builder follows its own function's order.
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

        val type = optional(attribute("type"))
        val direction = optional(attribute("direction"))

        // company, account, accountName and deliveringBroker describe the other side of a transfer
        // and are kept as plain optional text.
        val company = optional(attribute("company"))

        val account = optional(attribute("account"))
        val accountName = optional(attribute("accountName"))

        val deliveringBroker = optional(attribute("deliveringBroker"))

        val quantity = optional(attribute("quantity"))
        val transferPrice = optional(attribute("transferPrice"))

        // positionAmount and positionAmountInBase are read separately. The base amount is not
        // computed from positionAmount and fxRateToBase, so 100 at a rate of 1.2 keeps the
        // element's own base figure.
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

        val positionInstructionID = optional(attribute("positionInstructionID"))
        val positionInstructionSetID = optional(attribute("positionInstructionSetID"))

        // Positional construction of Transfer. The settleDate and positionInstruction arguments
        // come last here, unlike in the TransferLot call, because the two constructors order them
        // differently.
        return {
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
        // TransferLot registers the same attributes as Transfer. settleDate follows dateTime, and
        // the positionInstruction IDs precede serialNumber, matching the positional call below.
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

        val positionInstructionID = optional(attribute("positionInstructionID"))
        val positionInstructionSetID = optional(attribute("positionInstructionSetID"))

        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))

        // Positional construction of TransferLot in its own order. Copying the Transfer call here
        // would move settleDate and the two IDs to the wrong parameters without a compile error.
        return {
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


    // --- joined from ActivityXmlParser.26.kt ---

    private fun CompoundHandler<*>.defChangeInDividendAccruals(): () -> ChangeInDividendAccruals {
        // Dividend accrual changes are read from ChangeInDividendAccrual children by the extension
        // defChangeInDividendAccrual on the row handler.
        val changeInDividendAccrual = optional(list("ChangeInDividendAccrual") { defChangeInDividendAccrual() })
        return {
            ChangeInDividendAccruals(changeInDividendAccrual() ?: emptyList())
        }
    }

    private fun CompoundHandler<*>.defChangeInDividendAccrual(): () -> ChangeInDividendAccrual {
        // grossAmount, tax, fee and netAmount are read as given. With grossAmount 10, tax 1.5 and
        // fee 0, the element's own netAmount is kept even if it is not 8.5.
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
        val exDate = optional(attribute("exDate"))
        val payDate = optional(attribute("payDate"))
        val quantity = optional(attribute("quantity"))
        val tax = optional(attribute("tax"))
        val fee = optional(attribute("fee"))
        val grossRate = optional(attribute("grossRate"))
        val grossAmount = optional(attribute("grossAmount"))
        val netAmount = optional(attribute("netAmount"))
        val code = optional(attribute("code"))
        val fromAcct = optional(attribute("fromAcct"))
        val toAcct = optional(attribute("toAcct"))
        val actionID = optional(attribute("actionID"))
        val levelOfDetail = optional(attribute("levelOfDetail"))
        val serialNumber = optional(attribute("serialNumber"))
        val deliveryType = optional(attribute("deliveryType"))
        val commodityType = optional(attribute("commodityType"))
        val fineness = optional(attribute("fineness"))
        val weight = optional(attribute("weight"))
        // Named construction of ChangeInDividendAccrual, so this row's field mapping does not
        // depend on registration order.
        return {
            ChangeInDividendAccrual(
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
                reportDate = reportDate(),
                date = date(),
                exDate = exDate(),
                payDate = payDate(),
                quantity = quantity(),
                tax = tax(),
                fee = fee(),
                grossRate = grossRate(),
                grossAmount = grossAmount(),
                netAmount = netAmount(),
                code = code(),
                fromAcct = fromAcct(),
                toAcct = toAcct(),
                actionID = actionID(),
                levelOfDetail = levelOfDetail(),
                serialNumber = serialNumber(),
                deliveryType = deliveryType(),
                commodityType = commodityType(),
                fineness = fineness(),
                weight = weight()
            )
        }
    }

    private fun CompoundHandler<*>.defOpenDividendAccruals(): () -> OpenDividendAccruals {
        // OpenDividendAccrual rows are defined by a plain function, so the list block passes its
        // receiver as this.
        val openDividendAccrual = optional(list("OpenDividendAccrual") { defOpenDividendAccrual(this) })
        return {
            OpenDividendAccruals(openDividendAccrual() ?: emptyList())
        }
    }


    // --- joined from ActivityXmlParser.27.kt ---

  private fun defOpenDividendAccrual(compound: CompoundHandler<*>): () -> OpenDividendAccrual {
    // Compared with ChangeInDividendAccrual, this row registers no date and no levelOfDetail
    // attribute, and its builder is positional rather than named.
    val accountId: () -> String? = compound.optional(compound.attribute("accountId"))
    val acctAlias: () -> String? = compound.optional(compound.attribute("acctAlias"))
    val model: () -> String? = compound.optional(compound.attribute("model"))
    val currency: () -> String? = compound.optional(compound.attribute("currency"))
    val fxRateToBase: () -> String? = compound.optional(compound.attribute("fxRateToBase"))
    val assetCategory: () -> String? = compound.optional(compound.attribute("assetCategory"))
    val subCategory: () -> String? = compound.optional(compound.attribute("subCategory"))
    val symbol: () -> String? = compound.optional(compound.attribute("symbol"))
    val description: () -> String? = compound.optional(compound.attribute("description"))
    val conid: () -> String? = compound.optional(compound.attribute("conid"))
    val securityID: () -> String? = compound.optional(compound.attribute("securityID"))
    val securityIDType: () -> String? = compound.optional(compound.attribute("securityIDType"))
    val cusip: () -> String? = compound.optional(compound.attribute("cusip"))
    val isin: () -> String? = compound.optional(compound.attribute("isin"))
    val figi: () -> String? = compound.optional(compound.attribute("figi"))
    val listingExchange: () -> String? = compound.optional(compound.attribute("listingExchange"))
    val underlyingConid: () -> String? = compound.optional(compound.attribute("underlyingConid"))
    val underlyingSymbol: () -> String? = compound.optional(compound.attribute("underlyingSymbol"))
    val underlyingSecurityID: () -> String? =
      compound.optional(compound.attribute("underlyingSecurityID"))
    val underlyingListingExchange: () -> String? =
      compound.optional(compound.attribute("underlyingListingExchange"))
    val issuer: () -> String? = compound.optional(compound.attribute("issuer"))
    val issuerCountryCode: () -> String? =
      compound.optional(compound.attribute("issuerCountryCode"))
    val multiplier: () -> String? = compound.optional(compound.attribute("multiplier"))
    val strike: () -> String? = compound.optional(compound.attribute("strike"))
    val expiry: () -> String? = compound.optional(compound.attribute("expiry"))
    val putCall: () -> String? = compound.optional(compound.attribute("putCall"))
    val principalAdjustFactor: () -> String? =
      compound.optional(compound.attribute("principalAdjustFactor"))
    val reportDate: () -> String? = compound.optional(compound.attribute("reportDate"))
    val exDate: () -> String? = compound.optional(compound.attribute("exDate"))
    val payDate: () -> String? = compound.optional(compound.attribute("payDate"))
    val quantity: () -> String? = compound.optional(compound.attribute("quantity"))
    val tax: () -> String? = compound.optional(compound.attribute("tax"))
    val fee: () -> String? = compound.optional(compound.attribute("fee"))
    val grossRate: () -> String? = compound.optional(compound.attribute("grossRate"))
    val grossAmount: () -> String? = compound.optional(compound.attribute("grossAmount"))
    val netAmount: () -> String? = compound.optional(compound.attribute("netAmount"))
    val code: () -> String? = compound.optional(compound.attribute("code"))
    val fromAcct: () -> String? = compound.optional(compound.attribute("fromAcct"))
    val toAcct: () -> String? = compound.optional(compound.attribute("toAcct"))
    val actionID: () -> String? = compound.optional(compound.attribute("actionID"))
    val serialNumber: () -> String? = compound.optional(compound.attribute("serialNumber"))
    val deliveryType: () -> String? = compound.optional(compound.attribute("deliveryType"))
    val commodityType: () -> String? = compound.optional(compound.attribute("commodityType"))
    val fineness: () -> String? = compound.optional(compound.attribute("fineness"))
    val weight: () -> String? = compound.optional(compound.attribute("weight"))
    // Positional construction of OpenDividendAccrual; all getters are () -> String?, so only the
    // order binds them to fields.
    return {
      OpenDividendAccrual(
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
        exDate(),
        payDate(),
        quantity(),
        tax(),
        fee(),
        grossRate(),
        grossAmount(),
        netAmount(),
        code(),
        fromAcct(),
        toAcct(),
        actionID(),
        serialNumber(),
        deliveryType(),
        commodityType(),
        fineness(),
        weight()
      )
    }
  }

  private fun defSecuritiesInfo(compound: CompoundHandler<*>): () -> SecuritiesInfo {
    // The explicit List<SecurityInfo>? type records that the list getter may yield null, which the
    // builder replaces with an empty list.
    val securityInfo: () -> List<SecurityInfo>? = compound.optional(compound.list("SecurityInfo") { defSecurityInfo(this) })
    return {
      SecuritiesInfo(
        securityInfo() ?: emptyList()
      )
    }
  }

  /**
   * The declared handler types show which conversion each field gets: CurrentAttrHandler for a
   * bare attribute, EmptyAsNullHandler, IntHandler, IntOrNullHandler, XBigNumOrNullHandler,
   * LocalDateOrNullHandler and a custom Right? handler, next to plain optional text getters.
   */
  private fun defSecurityInfo(compound: CompoundHandler<*>): () -> SecurityInfo {
    val currency: () -> String? = compound.optional(compound.attribute("currency"))
    // assetCategory is the bare CurrentAttrHandler that compound.attribute returns. It is the only
    // attribute of this row used without optional, emptyAsNull or a conversion.
    val assetCategory: CurrentAttrHandler = compound.attribute("assetCategory")
    // emptyAsNull returns an EmptyAsNullHandler, a different handler type from optional's getter.
    // subCategory, securityID, cusip, isin, figi, listingExchange, issuer and
    // settlementPolicyMethod use it in this row.
    val subCategory: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("subCategory"))
    val symbol: () -> String? = compound.optional(compound.attribute("symbol"))
    val description: () -> String? = compound.optional(compound.attribute("description"))
    // conid is converted to Int without any null handling, while underlyingConid below uses
    // toIntOrNull and yields an IntOrNullHandler.
    val conid: IntHandler = compound.toInt(compound.attribute("conid"))
    val securityID: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("securityID"))
    val securityIDType: EmptyAsNullHandler =
      compound.emptyAsNull(compound.attribute("securityIDType"))
    val cusip: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("cusip"))
    val isin: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("isin"))
    val figi: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("figi"))
    val listingExchange: EmptyAsNullHandler =
      compound.emptyAsNull(compound.attribute("listingExchange"))
    val underlyingConid: IntOrNullHandler =
      compound.toIntOrNull(compound.attribute("underlyingConid"))
    val underlyingSymbol: () -> String? =
      compound.optional(compound.attribute("underlyingSymbol"))
    val underlyingSecurityID: () -> String? =
      compound.optional(compound.attribute("underlyingSecurityID"))
    val underlyingListingExchange: () -> String? =
      compound.optional(compound.attribute("underlyingListingExchange"))
    val issuer: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("issuer"))
    val issuerCountryCode: () -> String? =
      compound.optional(compound.attribute("issuerCountryCode"))
    // optional around toXBigNum gives () -> XBigNum?, which shows that optional keeps the
    // converted value type and only adds nullability.
    val multiplier: () -> XBigNum? = compound.optional(compound.toXBigNum(compound.attribute("multiplier")))
    // strike uses toXBigNumOrNull, a handler type of its own, instead of optional around toXBigNum
    // as multiplier does.
    val strike: XBigNumOrNullHandler = compound.toXBigNumOrNull(compound.attribute("strike"))
    // expiry is converted by toLocalDateOrNull, so the SecurityInfo builder receives a LocalDate
    // or null rather than text.
    val expiry: LocalDateOrNullHandler =
      compound.toLocalDateOrNull(compound.attribute("expiry"))
    // && binds tighter than ||, so the predicate matches PUT only for P and CALL only for C. find
    // returns null for any other text, such as "" or "p", instead of throwing as the put/call
    // conversion in defTrade does.
    val putCall: CustomTypeHandler<Right?> = compound.custom(compound.attribute("putCall")) { it: String -> Right.entries.find { e -> it == "P" && e == Right.PUT || it == "C" && e == Right.CALL } }
    val principalAdjustFactor: () -> String? =
      compound.optional(compound.attribute("principalAdjustFactor"))
    val maturity: () -> String? = compound.optional(compound.attribute("maturity"))
    val issueDate: () -> String? = compound.optional(compound.attribute("issueDate"))
    val underlyingCategory: () -> String? =
      compound.optional(compound.attribute("underlyingCategory"))
    // settlementPolicyMethod is another emptyAsNull field, registered between underlyingCategory
    // and code in the order the builder expects.
    val settlementPolicyMethod: EmptyAsNullHandler =
      compound.emptyAsNull(compound.attribute("settlementPolicyMethod"))
    val code: () -> String? = compound.optional(compound.attribute("code"))
    val serialNumber: () -> String? = compound.optional(compound.attribute("serialNumber"))
    val deliveryType: () -> String? = compound.optional(compound.attribute("deliveryType"))
    val commodityType: () -> String? = compound.optional(compound.attribute("commodityType"))
    val fineness: () -> String? = compound.optional(compound.attribute("fineness"))
    val weight: () -> String? = compound.optional(compound.attribute("weight"))
    // Positional construction of SecurityInfo. Its handler types vary, so many misplacements fail
    // to compile, though the plain optional text getters can still be swapped without an error.
    return {
      SecurityInfo(
        currency(),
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
        maturity(),
        issueDate(),
        underlyingCategory(),
        settlementPolicyMethod(),
        code(),
        serialNumber(),
        deliveryType(),
        commodityType(),
        fineness(),
        weight()
      )
    }
  }

  private fun defConversionRates(compound: CompoundHandler<*>): () -> ConversionRates {
    // The row list is optional even though the ConversionRates section itself is registered
    // without optional. A section with no rows builds with an empty list.
    val conversionRate: () -> List<ConversionRate>? = compound.optional(compound.list("ConversionRate") { defConversionRate(this) })
    return {
      ConversionRates(
        conversionRate() ?: emptyList()
      )
    }
  }

  /**
   * All four attributes are registered without optional: reportDate through toLocalDate, the two
   * currencies as bare handlers and rate through toXBigNum. Each ConversionRate therefore gets
   * typed, non-optional getters.
   */
  private fun defConversionRate(compound: CompoundHandler<*>): () -> ConversionRate {
    val reportDate: LocalDateHandler = compound.toLocalDate(compound.attribute("reportDate"))
    val fromCurrency: CurrentAttrHandler = compound.attribute("fromCurrency")
    val toCurrency: CurrentAttrHandler = compound.attribute("toCurrency")
    val rate: XBigNumHandler = compound.toXBigNum(compound.attribute("rate"))
    // A row with fromCurrency EUR, toCurrency USD and rate 1.1 builds ConversionRate(reportDate,
    // "EUR", "USD", 1.1 as XBigNum), passing the values positionally in this order.
    return {
      ConversionRate(
        reportDate(),
        fromCurrency(),
        toCurrency(),
        rate()
      )
    }
  }

  private fun defDepositsOnHold(compound: CompoundHandler<*>): () -> DepositsOnHold {
    // DepositsOnHold is the last constant section; it ignores its handler and returns the object.
    return { DepositsOnHold }
  }

}
