/*
 * Builds parsers for sections of an activity XML document on top of a CompoundHandler. Each def
 * method takes a handler and registers attribute readers or a child-list reader on it. It then
 * returns a zero-argument factory that, when invoked, calls those readers and assembles a model
 * object. Registration happens once, when the def method runs, but reading happens on every
 * factory call, so the values used are whatever the readers hold at that moment. Corporate actions
 * need a non-null value for every attribute, cash transactions accept null for any of theirs, list
 * sections fall back to an empty list, and several sections map to a fixed object with nothing
 * read.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.CashTransaction
import com.weldenor.trading.lot.ib.flex.activity.xml.CashTransactions
import com.weldenor.trading.lot.ib.flex.activity.xml.CorporateAction
import com.weldenor.trading.lot.ib.flex.activity.xml.DebitCardActivities
import com.weldenor.trading.lot.ib.flex.activity.xml.HKIPOSubscriptionActivity
import com.weldenor.trading.lot.ib.flex.activity.xml.SalesTax
import com.weldenor.trading.lot.ib.flex.activity.xml.SalesTaxes
import com.weldenor.trading.lot.ib.flex.activity.xml.SoftDollars
import com.weldenor.trading.lot.ib.flex.activity.xml.StockGrantActivities

/**
 * Has no fields, so the def methods share no state. Everything a parser needs lives in the handler
 * passed in and in the closures that are returned.
 */
class ActivityXmlParser {

    /**
     * Registers 47 attribute readers and returns a factory that builds a CorporateAction from
     * them. No reader is wrapped in handler.optional, and each result is cast with a non-null `as
     * String`. So if any reader yields null when the factory runs, the cast throws and no
     * CorporateAction is produced.
     */
    private fun defCorporateAction(handler: CompoundHandler<*>): () -> CorporateAction {
            // Each string is the attribute name the reader binds to. Renaming the local val
            // changes nothing, but changing the string changes which attribute is read.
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
            // costBasis is the last reader registered. A new attribute needs both a reader here
            // and a matching named argument in create0, or the new reader is never called by this
            // factory.
            val costBasis           = attribute(handler, "costBasis")

            // The closure captures all 47 readers and calls each one only when it is invoked. A
            // value that is not a String also makes its cast throw, so one bad attribute stops the
            // whole object from being built.
            val create0 : () -> CorporateAction = {
                CorporateAction(
                    accountId             = accountId() as String,
                    acctAlias         = acctAlias() as String,
                    model            = model() as String,
                    currency             = currency() as String,
                    fxRateToBase       = fxRateToBase() as String,
                    assetCategory         = assetCategory() as String,
                    subCategory              = subCategory() as String,
                    symbol       = symbol() as String,
                    description     = description() as String,
                    conid = conid() as String,
                    securityID            = securityID() as String,
                    securityIDType  = securityIDType() as String,
                    cusip          = cusip() as String,
                    isin        = isin() as String,
                    figi         = figi() as String,
                    listingExchange       = listingExchange() as String,
                    underlyingConid   = underlyingConid() as String,
                    underlyingSymbol  = underlyingSymbol() as String,
                    underlyingSecurityID   = underlyingSecurityID() as String,
                    underlyingListingExchange   = underlyingListingExchange() as String,
                    issuer              = issuer() as String,
                    issuerCountryCode   = issuerCountryCode() as String,
                    multiplier               = multiplier() as String,
                    strike              = strike() as String,
                    expiry     = expiry() as String,
                    putCall         = putCall() as String,
                    principalAdjustFactor             = principalAdjustFactor() as String,
                    reportDate              = reportDate() as String,
                    dateTime        = dateTime() as String,
                    actionDescription         = actionDescription() as String,
                    amount               = amount() as String,
                    proceeds               = proceeds() as String,
                    value               = value() as String,
                    quantity              = quantity() as String,
                    fifoPnlRealized    = fifoPnlRealized() as String,
                    mtmPnl                   = mtmPnl() as String,
                    code                 = code() as String,
                    type               = type() as String,
                    transactionID         = transactionID() as String,
                    actionID              = actionID() as String,
                    levelOfDetail              = levelOfDetail() as String,
                    serialNumber              = serialNumber() as String,
                    deliveryType         = deliveryType() as String,
                    commodityType  = commodityType() as String,
                    fineness   = fineness() as String,
                    weight     = weight() as String,
                    costBasis           = costBasis() as String
                )
            }
            // Returning the closure rather than a CorporateAction leaves construction to the
            // caller. Each call creates a new CorporateAction from the readers' current values.
            return create0
    }

    /**
     * Registers nothing on the handler and returns a factory that yields the
     * HKIPOSubscriptionActivity object itself. Every call gives the same instance, and no
     * attribute of the element reaches it.
     */
    private fun defHKIPOSubscriptionActivity(handler: CompoundHandler<*>): () -> HKIPOSubscriptionActivity {

        return {HKIPOSubscriptionActivity}
    }

    /**
     * Same shape as defHKIPOSubscriptionActivity: the factory always yields the
     * StockGrantActivities object, whatever the element holds.
     */
    private fun defStockGrantActivities(handler: CompoundHandler<*>): () -> StockGrantActivities {

        return { StockGrantActivities }
    }

    /**
     * The factory always yields the DebitCardActivities object, and nothing is registered on the
     * handler.
     */
    private fun defDebitCardActivities(handler: CompoundHandler<*>): () -> DebitCardActivities {

        return  { DebitCardActivities }
    }

    /**
     * The factory always yields the SoftDollars object, and nothing is registered on the handler.
     */
    private fun defSoftDollars(handler: CompoundHandler<*>): () -> SoftDollars {

        return { SoftDollars }
    }

    /**
     * Registers one optional list reader for CashTransaction children and returns a factory that
     * wraps its result in CashTransactions.
     */
    private fun defCashTransactions(handler: CompoundHandler<*>): () -> CashTransactions {
        // The list lambda runs with a CompoundHandler as its receiver, and defCashTransaction is
        // given that receiver rather than handler, so each child's readers are registered on the
        // handler that list supplies. Wrapping the list reader in handler.optional lets it yield
        // null instead of a list.
        val cashTransaction = handler.optional(
            list(handler, "CashTransaction") { defCashTransaction(this) }
        )

        // A missing list of transactions yields an empty list
        val create0 : () -> CashTransactions = {
            CashTransactions(
                cash_transaction = cashTransaction() as List<CashTransaction>?
                    ?: listOf(),
            )
        }
        // Worked case: if the wrapped reader yields null, `null as List<CashTransaction>?` is null
        // and the elvis substitutes listOf(), so cash_transaction has size 0. A list of three
        // entries passes through unchanged with size 3.
        return create0
    }

    /**
     * Follows the pattern of defCorporateAction, but all 45 readers are wrapped in
     * handler.optional and cast to String?, so a reader that yields null leaves that field null
     * instead of failing. Compared with CorporateAction, it adds settleDate, tradeID,
     * clientReference, availableForTradingDate and exDate, and drops actionDescription, proceeds,
     * value, quantity, fifoPnlRealized, mtmPnl and costBasis.
     */
    private fun defCashTransaction(handler: CompoundHandler<*>): () -> CashTransaction {
        // The factory calls the wrapped reader returned by handler.optional, never the raw
        // attribute reader, and that is what allows a null result here.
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
        val availableForTradingDate = handler.optional(attribute(handler, "availableForTradingDate"))
        // As in defCorporateAction, a new attribute needs a reader here and a named argument in
        // create0 before its value reaches CashTransaction.
        val exDate                = handler.optional(attribute(handler, "exDate"))


        // Named arguments make this list independent of the constructor's parameter order. For
        // example, reportDate comes after transactionID here but directly after
        // principalAdjustFactor in defCorporateAction. A value that is non-null but not a String
        // still makes its `as String?` cast throw.
        val create0 : () -> CashTransaction = {
            CashTransaction(
                accountId             = accountId() as String?,
                acctAlias         = acctAlias() as String?,
                model            = model() as String?,
                currency             = currency() as String?,
                fxRateToBase       = fxRateToBase() as String?,
                assetCategory         = assetCategory() as String?,
                subCategory              = subCategory() as String?,
                symbol       = symbol() as String?,
                description     = description() as String?,
                conid = conid() as String?,
                securityID            = securityID() as String?,
                securityIDType  = securityIDType() as String?,
                cusip          = cusip() as String?,
                isin        = isin() as String?,
                figi         = figi() as String?,
                listingExchange       = listingExchange() as String?,
                underlyingConid   = underlyingConid() as String?,
                underlyingSymbol  = underlyingSymbol() as String?,
                underlyingSecurityID   = underlyingSecurityID() as String?,
                underlyingListingExchange   = underlyingListingExchange() as String?,
                issuer              = issuer() as String?,
                issuerCountryCode   = issuerCountryCode() as String?,
                multiplier               = multiplier() as String?,
                strike              = strike() as String?,
                expiry     = expiry() as String?,
                putCall         = putCall() as String?,
                principalAdjustFactor             = principalAdjustFactor() as String?,
                dateTime        = dateTime() as String?,
                settleDate         = settleDate() as String?,
                amount             = amount() as String?,
                type                  = type() as String?,
                tradeID               = tradeID() as String?,
                code                 = code() as String?,
                transactionID       = transactionID() as String?,
                reportDate           = reportDate() as String?,
                clientReference = clientReference() as String?,
                actionID              = actionID() as String?,
                levelOfDetail              = levelOfDetail() as String?,
                serialNumber              = serialNumber() as String?,
                deliveryType         = deliveryType() as String?,
                commodityType  = commodityType() as String?,
                fineness   = fineness() as String?,
                weight     = weight() as String?,
                availableForTradingDate     = availableForTradingDate() as String?,
                exDate      = exDate() as String?
            )
        }
        // As with the other sections, no CashTransaction exists until the caller invokes this
        // factory, and each call builds a fresh one.
        return create0
    }

    /**
     * Mirrors defCashTransactions for SalesTax children, whose readers come from defSalesTax, and
     * returns a factory that yields SalesTaxes.
     */
    private fun defSalesTaxes(handler: CompoundHandler<*>): () -> SalesTaxes {
        // The list reader is wrapped in handler.optional on the outer handler, while defSalesTax
        // is handed the lambda's receiver. This matches how the CashTransaction list is wired.
        val salesTax = handler.optional(list(handler, "SalesTax") { defSalesTax(this) })

        // A missing list of sales taxes yields an empty list
        val create0: () -> SalesTaxes = {
            SalesTaxes(
               sales_tax = salesTax() as List<SalesTax>? ?: listOf()
            )
        }
        // Each call of the returned factory builds a new SalesTaxes from the list reader's current
        // result. A null result becomes an empty sales_tax, and a list of two entries keeps size
        // 2.
        return create0
    }
}
