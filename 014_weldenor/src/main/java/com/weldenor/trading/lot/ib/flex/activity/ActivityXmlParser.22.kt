/*
 * Builds record factories for activity statement XML elements on top of a CompoundHandler. Each
 * def function first registers one reader per attribute, or one list reader per child element, on
 * the handler, and wraps each reader with optional. It then returns a lambda that calls those
 * readers and passes their results to the record's constructor. Nothing is read while the def
 * function runs, only when the returned lambda is called, so the two steps can happen at different
 * times. Child lists fall back to empty lists, so the list-holding records never get null for
 * their list.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.CFDCharges
import com.weldenor.trading.lot.ib.flex.activity.xml.HardToBorrowDetails
import com.weldenor.trading.lot.ib.flex.activity.xml.InterestAccruals
import com.weldenor.trading.lot.ib.flex.activity.xml.InterestAccrualsCurrency
import com.weldenor.trading.lot.ib.flex.activity.xml.SalesTax
import com.weldenor.trading.lot.ib.flex.activity.xml.TierInterestDetail
import com.weldenor.trading.lot.ib.flex.activity.xml.TierInterestDetails

/**
 * Holds no state of its own; every reader is tied to the handler passed into each def function, so
 * a factory only sees values from the handler it was built with.
 */
class ActivityXmlParser {
  /**
   * Registers 43 attribute readers and returns a factory that builds one SalesTax from them.
   */
  private fun defSalesTax(handler: CompoundHandler<*>): () -> SalesTax {
    // Each attribute reader is created once here and then invoked inside the lambda, so the
    // attribute name given to attribute() must match the element's XML attribute exactly; a
    // misspelled name registers a reader for an attribute that never appears.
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

    // The lambda captures the 43 reader functions rather than their values, so each call of the
    // factory reads whatever the handler holds at that moment.
    return {
      // Arguments are positional, so their order must follow the SalesTax constructor's parameter
      // order; moving a line here or in the constructor shifts every later value into the wrong
      // field.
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

  /**
   * The handler parameter is unused, so no attribute of this element is registered or read.
   */
  private fun defCFDCharges(handler: CompoundHandler<*>): () -> CFDCharges {
    // CFDCharges is used as a value, so every call of this factory returns that same single
    // instance and carries no data.
    return { CFDCharges }
  }

  /**
   * Builds the container record for the interest accrual section from its repeated child elements.
   */
  private fun defInterestAccruals(handler: CompoundHandler<*>): () -> InterestAccruals {
    // Registers a list reader for InterestAccrualsCurrency children; each child is handed to
    // defInterestAccrualsLambda0 with its own handler.
    val interestAccrualsCurrencies = handler.optional(
        handler.list("InterestAccrualsCurrency") { defInterestAccrualsLambda0(it) }
    )

    // When the optional list yields null, the elvis falls back to emptyList(), so InterestAccruals
    // always receives a non-null list; with three children it receives three items, and with null
    // it receives zero.
    return {
      InterestAccruals(
          interestAccrualsCurrencies() ?: emptyList()
      )
    }
  }

  /**
   * Registers 11 attribute readers for one currency entry of the interest accrual section and
   * returns its factory.
   */
  private fun defInterestAccrualsCurrency(handler: CompoundHandler<*>):
      () -> InterestAccrualsCurrency {
    // Same pattern as in defSalesTax: one optional reader per attribute, created now and invoked
    // only inside the returned lambda.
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

    // Argument order must match the InterestAccrualsCurrency constructor, from accountId through
    // endingAccrualBalance, since all arguments are passed by position.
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

  /**
   * Builds the container for tiered interest rows; it mirrors defInterestAccruals but reads
   * TierInterestDetail children.
   */
  private fun defTierInterestDetails(handler: CompoundHandler<*>): () -> TierInterestDetails {
    // Each TierInterestDetail child is handed to defTierInterestDetailsLambda0, which receives the
    // handler for that child.
    val tierInterestDetails = handler.optional(
        handler.list("TierInterestDetail") { defTierInterestDetailsLambda0(it) }
    )

    // A null result from the optional list becomes emptyList(), so TierInterestDetails never holds
    // a null list.
    return {
      TierInterestDetails(
          tierInterestDetails() ?: emptyList()
      )
    }
  }

  /**
   * Registers 23 attribute readers for one tier interest row and returns a factory that builds a
   * TierInterestDetail.
   */
  private fun defTierInterestDetail(handler: CompoundHandler<*>): () -> TierInterestDetail {
    // Readers are created in the same order as the constructor arguments below, which makes a
    // missing or extra attribute easier to spot when the two lists are compared.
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

    // The factory reads all 23 captured readers at call time, not when this function runs.
    return {
      // Positional arguments again: inserting a new attribute means adding it at the same position
      // here and in the TierInterestDetail constructor.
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

  /**
   * Builds the container for hard-to-borrow rows from repeated HardToBorrowDetail children.
   */
  private fun defHardToBorrowDetails(handler: CompoundHandler<*>): () -> HardToBorrowDetails {
    // Registers the list reader; each HardToBorrowDetail child is handed to
    // defHardToBorrowDetailsLambda0.
    val hardToBorrowDetail = handler.optional(
        handler.list("HardToBorrowDetail") { defHardToBorrowDetailsLambda0(it) }
    )

    // A null list becomes emptyList(), so HardToBorrowDetails always gets a list; with no rows it
    // is empty rather than null.
    return {
      HardToBorrowDetails(
          hardToBorrowDetail() ?: emptyList()
      )
    }
  }
}
