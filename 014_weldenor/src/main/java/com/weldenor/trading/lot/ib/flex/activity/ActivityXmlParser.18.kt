/*
 * Maps activity-statement XML elements into typed records using handler-registration helpers from
 * the common stax package. Each def function runs on a CompoundHandler receiver, first registers
 * one getter per attribute or child list, and then returns a lambda that builds the record by
 * calling every getter. The two tax builders read the same 44 attributes in the same order and
 * differ only in the record type they build. The option builder wraps a list of OptionEAE children
 * and turns a missing list into an empty one.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.OptionEAEs
import com.weldenor.trading.lot.ib.flex.activity.xml.TransactionTax
import com.weldenor.trading.lot.ib.flex.activity.xml.TransactionTaxDetail

/**
 * Holds only private builder definitions and no mutable state, so the returned lambdas share
 * nothing except the handler each one was defined on.
 */
object ActivityXmlParser {

    /**
     * Two phases: every optional(attribute(...)) call below runs once, when this function runs,
     * and the returned lambda only calls the getters. Registration must therefore happen on the
     * handler that will see the element, before the lambda is used.
     */
    private fun CompoundHandler<*>.defTransactionTax(): () -> TransactionTax {
        // Every value is kept as raw String? text. No number or date conversion happens here, so
        // quantity, taxAmount, strike and the date fields reach the record exactly as written in
        // the XML.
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

        // Names such as principalAdjustFactor and the underlying* fields are passed through by the
        // exact attribute spelling, which must match the XML name character for character.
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

        // The last four attributes follow the same pattern. Adding an attribute needs a getter
        // here and an argument in the matching position in the constructor call.
        val deliveryType: () -> String? = optional(attribute("deliveryType"))

        val commodityType: () -> String? = optional(attribute("commodityType"))

        val fineness: () -> String? = optional(attribute("fineness"))

        val weight: () -> String? = optional(attribute("weight"))

        // The closure captures all 44 getters. Each call builds a new TransactionTax from whatever
        // the getters return at that moment, so calling it before the element's attributes are
        // available gives a record built from those earlier values.
        return {
            // Arguments are positional and all have type String?, so the order must match the
            // TransactionTax constructor's parameter order. For example, swapping quantity() and
            // taxAmount() would still compile but would store the tax amount as the quantity.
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

    /**
     * Same two-phase pattern as defTransactionTax, with an identical list of attributes. A change
     * to one of the two definitions has to be copied to the other by hand if both records are to
     * stay aligned.
     */
    private fun CompoundHandler<*>.defTransactionTaxDetail(): () -> TransactionTaxDetail {
        // As above, each getter is registered on this receiver once, and every value stays an
        // uninterpreted nullable string.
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

        // Each call builds a new TransactionTaxDetail from the getters' current values. The
        // captured getters are reused on every call and are not registered again.
        return {
            // Positional String? arguments again: their order must follow the TransactionTaxDetail
            // constructor, and a swap is not caught at compile time.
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

    /**
     * Builds an OptionEAEs wrapper around the repeated OptionEAE child elements, using
     * defOptionEAE to define how each child is read.
     */
    private fun CompoundHandler<*>.defOptionEAEs(): () -> OptionEAEs {
        // The list handler is registered once here. Its result is read through the getter returned
        // by optional, and that getter's type allows null.
        val optionEAEs = optional(list("OptionEAE") { defOptionEAE() })
        return {
            // A null list result becomes emptyList(), so OptionEAEs always receives a non-null
            // list. An element with no OptionEAE children gives an OptionEAEs holding zero items,
            // not a null.
            val list = optionEAEs() ?: emptyList()
            // A new wrapper is created on each call to the lambda, holding the list value returned
            // by that call.
            OptionEAEs(list)
        }
    }
}
