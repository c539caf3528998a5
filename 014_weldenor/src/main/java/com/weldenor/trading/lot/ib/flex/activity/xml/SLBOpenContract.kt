/*
 * Maps one SLBOpenContract element's attributes onto a constructor-built object for the Simple XML
 * framework, and SLBOpenContracts gathers these objects into its inline list. Every field is typed
 * String?, so numbers such as quantity, feeRate or strike, and dates such as expiry, reach callers
 * as raw text that they must parse themselves.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import org.simpleframework.xml.Attribute

/**
 * This is a plain class, not a data class, so equals and hashCode compare identity and toString
 * prints no field values. Each constructor parameter is bound to the attribute of the same name,
 * because none of the annotations sets a name.
 */
class SLBOpenContract(
	@Attribute
	val accountId: String?,

	@Attribute
	val acctAlias: String?,

	@Attribute
	val model: String?,

	@Attribute
	val currency: String?,

	@Attribute
	val fxRateToBase: String?,

	@Attribute
	val assetCategory: String?,

	@Attribute
	val subCategory: String?,

	@Attribute
	val symbol: String?,

	@Attribute
	val description: String?,

	@Attribute
	val conid: String?,

	@Attribute
	val securityID: String?,

	@Attribute
	val securityIDType: String?,

	@Attribute
	val cusip: String?,

	@Attribute
	val isin: String?,

	@Attribute
	val figi: String?,

	@Attribute
	val listingExchange: String?,

	@Attribute
	val underlyingConid: String?,

	@Attribute
	val underlyingSymbol: String?,

	@Attribute
	val underlyingSecurityID: String?,

	@Attribute
	val underlyingListingExchange: String?,

	@Attribute
	val issuer: String?,

	@Attribute
	val issuerCountryCode: String?,

	@Attribute
	val multiplier: String?,

	@Attribute
	val strike: String?,

	@Attribute
	val expiry: String?,

	@Attribute
	val putCall: String?,

	@Attribute
	val principalAdjustFactor: String?,

	@Attribute
	val date: String?,

	@Attribute
	val type: String?,

	@Attribute
	val slbTransactionId: String?,

	@Attribute
	val exchange: String?,

	@Attribute
	val quantity: String?,

	@Attribute
	val excessQuantity: String?,

	@Attribute
	val feeRate: String?,

	@Attribute
	val collateralAmount: String?,

	@Attribute
	val levelOfDetail: String?,

	@Attribute
	val serialNumber: String?,

	@Attribute
	val deliveryType: String?,

	@Attribute
	val commodityType: String?,

	@Attribute
	val fineness: String?,

	@Attribute
	val weight: String?,
)
