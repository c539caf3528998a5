/*
 * Maps elements of an activity statement XML onto typed data objects by defining, for each
 * element, how a CompoundHandler reads it. Each private def function runs against a handler and
 * declares the attributes and child lists it needs, wrapping each in a converter such as optional
 * or toInt. It then returns a builder lambda that calls those getters and constructs the object.
 * Declaring must come before the builder is invoked. Container elements compose child definitions
 * through list(name) { def…() }, so ComplexPositions builds its entries with defComplexPosition's
 * builder.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.ComplexPosition
import com.weldenor.trading.lot.ib.flex.activity.xml.ComplexPositions
import com.weldenor.trading.lot.ib.flex.activity.xml.HKIPOOpenSubscriptions
import com.weldenor.trading.lot.ib.flex.activity.xml.NetStockPositionSummary
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenPosition

/**
 * Holds no state of its own; every definition is a private extension on CompoundHandler, so the
 * handler it runs against carries whatever was read.
 */
object ActivityXmlParser {
  // region <OpenPosition>
  private fun CompoundHandler<*>.defOpenPosition(): () -> OpenPosition {
    // Attributes wrapped in optional give getters whose result can be null; the string is the
    // exact, case-sensitive XML attribute name, so "securityID" and "securityIDType" must match
    // the document's spelling.
    val accountId = optional(attribute("accountId"))
    val acctAlias = optional(attribute("acctAlias"))
    val model = optional(attribute("model"))
    val currency = optional(attribute("currency"))
    val fxRateToBase = optional(attribute("fxRateToBase"))
    val assetCategory = optional(attribute("assetCategory"))
    val subCategory = optional(attribute("subCategory"))
    val symbol = optional(attribute("symbol"))
    val description = optional(attribute("description"))
    // Unlike its neighbours, conid is converted to Int through toInt and not wrapped in optional;
    // ComplexPosition keeps its conid as an optional raw value instead.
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
    // reportDate is parsed with toLocalDate, while openDateTime, holdingPeriodDateTime,
    // vestingDate and expiry further down stay optional raw values.
    val reportDate = toLocalDate(attribute("reportDate"))
    // The XML attribute is "position" but the value is named quantity; ComplexPosition reads an
    // attribute literally named "quantity".
    val quantity = optional(attribute("position"))
    // markPrice goes through toXBigNum without optional, whereas positionValue, openPrice and the
    // cost basis fields below remain optional raw values.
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

    // The builder only invokes the getters declared above and passes their results positionally,
    // so argument order must follow OpenPosition's parameter order; adding an attribute means
    // adding a getter and inserting its call at the matching position.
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
    // Each ComplexPosition child element is built by defComplexPosition's builder and collected by
    // list; optional makes the whole collection nullable when no such children were read.
    val complexPositions = optional(list("ComplexPosition") { defComplexPosition() })

    return {
      // A null collection is replaced with emptyList(), so ComplexPositions always receives a
      // non-null list, possibly with zero entries.
      ComplexPositions(
          complexPositions() ?: emptyList()
      )
    }
  }
  // endregion

  // region <ComplexPosition>
  private fun CompoundHandler<*>.defComplexPosition(): () -> ComplexPosition {
    // Every attribute of ComplexPosition is declared through optional, conid included, so none
    // goes through a typed converter here.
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
    val quantity = optional(attribute("quantity"))
    // closePrice, value and mtmPnl take the place of OpenPosition's markPrice, positionValue and
    // cost basis fields.
    val closePrice = optional(attribute("closePrice"))
    val value = optional(attribute("value"))
    val mtmPnl = optional(attribute("mtmPnl"))
    val levelOfDetail = optional(attribute("levelOfDetail"))
    val serialNumber = optional(attribute("serialNumber"))
    val deliveryType = optional(attribute("deliveryType"))
    val commodityType = optional(attribute("commodityType"))
    val fineness = optional(attribute("fineness"))
    val weight = optional(attribute("weight"))
    // figi and issuerCountryCode are declared last and passed last, matching their place in the
    // ComplexPosition constructor rather than their place in OpenPosition.
    val figi = optional(attribute("figi"))
    val issuerCountryCode = optional(attribute("issuerCountryCode"))

    return {
      // Arguments are positional, so this list must stay in step with ComplexPosition's parameter
      // order; two adjacent getters of the same type swapped here would still compile but fill the
      // wrong fields.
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
    // Follows the same pattern as ComplexPositions: each NetStockPosition child is built through
    // defNetStockPosition and the resulting list is nullable.
    val netStockPositions = optional(list("NetStockPosition") { defNetStockPosition() })

    return {
      // With no NetStockPosition children the null list falls back to emptyList(), so
      // NetStockPositionSummary is never built with null.
      NetStockPositionSummary(
          netStockPositions() ?: emptyList()
      )
    }
  }
  // endregion

}
