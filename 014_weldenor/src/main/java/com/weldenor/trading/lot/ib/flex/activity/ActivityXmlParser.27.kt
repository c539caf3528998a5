/*
 * Builds readers for several sections of an activity statement, each defined in two stages over a
 * CompoundHandler. A def function runs first and sets up one accessor per XML attribute or child
 * list on the compound it is given, keeping those accessors as local closures. It returns a
 * factory lambda that, when called, invokes every accessor and assembles the model object from
 * what they yield at that moment. So all accessors exist before the factory is first called. Child
 * lists recurse: SecuritiesInfo and ConversionRates build their items by calling defSecurityInfo
 * and defConversionRate on the child compound.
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
import com.weldenor.trading.lot.ib.flex.activity.xml.ConversionRate
import com.weldenor.trading.lot.ib.flex.activity.xml.ConversionRates
import com.weldenor.trading.lot.ib.flex.activity.xml.DepositsOnHold
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenDividendAccrual
import com.weldenor.trading.lot.ib.flex.activity.xml.SecuritiesInfo
import com.weldenor.trading.lot.ib.flex.activity.xml.SecurityInfo
import kotlinx.datetime.LocalDate

/**
 * The object declares no properties. Every def function receives its compound as a parameter, so
 * each compound gets its own set of closures and nothing is shared between calls.
 */
object ActivityXmlParser {

  /**
   * Every open-accrual attribute is read as an optional raw String with no conversion. Numbers
   * such as quantity or netAmount and dates such as exDate therefore reach OpenDividendAccrual as
   * text, not as XBigNum or LocalDate.
   */
  private fun defOpenDividendAccrual(compound: CompoundHandler<*>): () -> OpenDividendAccrual {
    // Each accessor is created once here, outside the returned lambda. Creating it inside the
    // lambda would call compound.attribute again for every record instead of once per definition.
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
    // The lambda captures all the accessors and calls each one when it is invoked. Every call
    // therefore builds a new OpenDividendAccrual from the values the accessors yield at that time.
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

  /**
   * Wraps the repeated SecurityInfo children of the section in a single container object.
   */
  private fun defSecuritiesInfo(compound: CompoundHandler<*>): () -> SecuritiesInfo {
    // The list builder's receiver is the child compound, and defSecurityInfo uses it to set up the
    // per-entry accessors. The optional wrapper allows the list accessor to yield null.
    val securityInfo: () -> List<SecurityInfo>? = compound.optional(compound.list("SecurityInfo") { defSecurityInfo(this) })
    // When the list accessor yields null, SecuritiesInfo is given emptyList() instead. Consumers
    // therefore never receive a null list from this factory.
    return {
      SecuritiesInfo(
        securityInfo() ?: emptyList()
      )
    }
  }

  /**
   * Unlike the accrual record, security entries convert many attributes to typed values: conid to
   * Int, multiplier and strike to XBigNum, expiry to LocalDate and putCall to Right. Fields kept
   * as text, such as maturity and issueDate, still use plain optional wrappers.
   */
  private fun defSecurityInfo(compound: CompoundHandler<*>): () -> SecurityInfo {
    val currency: () -> String? = compound.optional(compound.attribute("currency"))
    // assetCategory is taken with no optional or emptyAsNull wrapper. Its accessor is therefore
    // typed String rather than String?.
    val assetCategory: CurrentAttrHandler<String> = compound.attribute("assetCategory")
    val subCategory: EmptyAsNullHandler = compound.emptyAsNull(compound.attribute("subCategory"))
    val symbol: () -> String? = compound.optional(compound.attribute("symbol"))
    val description: () -> String? = compound.optional(compound.attribute("description"))
    // conid goes through toInt without an optional wrapper, while underlyingConid uses
    // toIntOrNull. The two contract ids are read through different handler types, so their
    // nullability in SecurityInfo differs.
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
    // multiplier is converted with toXBigNum and then wrapped in optional, whereas strike uses
    // toXBigNumOrNull directly. The two numeric fields reach the constructor through different
    // handler chains, so a change to one chain does not affect the other.
    val multiplier: () -> XBigNum? = compound.optional(compound.toXBigNum(compound.attribute("multiplier")))
    val strike: XBigNumOrNullHandler = compound.toXBigNumOrNull(compound.attribute("strike"))
    val expiry: LocalDateOrNullHandler =
      compound.toLocalDateOrNull(compound.attribute("expiry"))
    // Only the exact codes match. "P" finds Right.PUT and "C" finds Right.CALL; any other text,
    // such as lowercase "p", satisfies no entry, so find returns null. Each code can match at most
    // one entry, so the scan order of Right.entries does not change the result.
    val putCall: CustomTypeHandler<Right?> = compound.custom(compound.attribute("putCall")) { it: String -> Right.entries.find { e -> it == "P" && e == Right.PUT || it == "C" && e == Right.CALL } }
    val principalAdjustFactor: () -> String? =
      compound.optional(compound.attribute("principalAdjustFactor"))
    val maturity: () -> String? = compound.optional(compound.attribute("maturity"))
    val issueDate: () -> String? = compound.optional(compound.attribute("issueDate"))
    val underlyingCategory: () -> String? =
      compound.optional(compound.attribute("underlyingCategory"))
    val settlementPolicyMethod: EmptyAsNullHandler =
      compound.emptyAsNull(compound.attribute("settlementPolicyMethod"))
    val code: () -> String? = compound.optional(compound.attribute("code"))
    val serialNumber: () -> String? = compound.optional(compound.attribute("serialNumber"))
    val deliveryType: () -> String? = compound.optional(compound.attribute("deliveryType"))
    val commodityType: () -> String? = compound.optional(compound.attribute("commodityType"))
    val fineness: () -> String? = compound.optional(compound.attribute("fineness"))
    val weight: () -> String? = compound.optional(compound.attribute("weight"))
    // Arguments are positional, and many neighbouring fields share the type String?. Swapping two
    // of them here would still compile but would silently shift values into the wrong SecurityInfo
    // fields.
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

  /**
   * Works like defSecuritiesInfo: it holds the repeated ConversionRate children, and a null list
   * accessor becomes an empty list.
   */
  private fun defConversionRates(compound: CompoundHandler<*>): () -> ConversionRates {
    // Each ConversionRate child is defined by calling defConversionRate on the child compound,
    // which is the builder's receiver.
    val conversionRate: () -> List<ConversionRate>? = compound.optional(compound.list("ConversionRate") { defConversionRate(this) })
    return {
      ConversionRates(
        conversionRate() ?: emptyList()
      )
    }
  }

  /**
   * None of the four rate accessors is wrapped in optional or an OrNull converter. The day, both
   * currency codes and the rate all come from non-optional handlers.
   */
  private fun defConversionRate(compound: CompoundHandler<*>): () -> ConversionRate {
    // reportDate is parsed with toLocalDate. The expiry of a security entry uses toLocalDateOrNull
    // instead.
    val reportDate: LocalDateHandler = compound.toLocalDate(compound.attribute("reportDate"))
    val fromCurrency: CurrentAttrHandler<String> = compound.attribute("fromCurrency")
    val toCurrency: CurrentAttrHandler<String> = compound.attribute("toCurrency")
    val rate: XBigNumHandler = compound.toXBigNum(compound.attribute("rate"))
    // Builds a fresh ConversionRate on each call from the current reportDate, fromCurrency,
    // toCurrency and rate accessors, passed in that order.
    return {
      ConversionRate(
        reportDate(),
        fromCurrency(),
        toCurrency(),
        rate()
      )
    }
  }

  /**
   * Sets up no accessors on the compound, so no attributes or children of this element are read
   * here. The factory returns the DepositsOnHold value itself on every call.
   */
  private fun defDepositsOnHold(compound: CompoundHandler<*>): () -> DepositsOnHold {
    return { DepositsOnHold }
  }

}
