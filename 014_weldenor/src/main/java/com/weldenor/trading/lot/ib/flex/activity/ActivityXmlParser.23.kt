/*
 * Maps elements of an activity report's XML to typed records by registering attribute and
 * child-list readers on a CompoundHandler and returning a no-argument builder for each element
 * type. Each def function does its registration when it is called and keeps the getter that
 * optional hands back for every attribute or list. Nothing is read from those getters until the
 * returned builder runs. Container elements nest the per-item def functions through compound.list,
 * so their builders produce a list with one record per child element. An absent list can come back
 * null, and the container builders turn that into an empty list.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.HardToBorrowDetail
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBActivities
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBCollaterals
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBOpenContract
import com.weldenor.trading.lot.ib.flex.activity.xml.SLBOpenContracts

/**
 * Holds no fields; every def function works only through the CompoundHandler passed in and the
 * getters it registers there.
 */
class ActivityXmlParser {

	/**
	 * Registers 41 optional attributes on the hard-to-borrow element's handler and returns a
	 * builder that reads all of them into one HardToBorrowDetail.
	 */
	private fun defHardToBorrowDetail (
		compound: CompoundHandler<*>
	): () -> HardToBorrowDetail {

		// Each val holds the getter returned by optional, not the attribute text itself; the value
		// is fetched only when the builder below invokes it.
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
		// This record and SLBOpenContract share the first 27 attribute names, quantity, and the
		// last five from serialNumber to weight. The attributes read here in place of the
		// contract's date, type and fee fields are valueDate, price, value, borrowFeeRate,
		// borrowFee, code, fromAcct and toAcct.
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

		// The builder passes the getters' results by position, so their order must match the
		// HardToBorrowDetail constructor. If a line is moved, for example by swapping quantity and
		// price, the code still compiles when both have the same type, and each value silently
		// lands in the other's field.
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
	 * Registers one optional child list whose items are SLBOpenContract elements and returns a
	 * builder that wraps that list in SLBOpenContracts.
	 */
	private fun defSLBOpenContracts (
		compound: CompoundHandler<*>
	): () -> SLBOpenContracts {

		// The item lambda runs with the child element's handler as its receiver, which is why this
		// can be passed where a CompoundHandler is expected. As a result, the contract attributes
		// are registered on the child's handler rather than on the container's.
		val slbOpenContract = compound.optional(compound.list("SLBOpenContract", {defSLBOpenContract(this)}))

		// a missing element list reads as empty
		return { SLBOpenContracts(
			slbOpenContract.invoke() ?: listOf()
		)}
	}

	/**
	 * Follows the same pattern as defHardToBorrowDetail, registering 41 attributes and building
	 * one SLBOpenContract each time the returned builder is called.
	 */
	private fun defSLBOpenContract (
		compound: CompoundHandler<*>
	): () -> SLBOpenContract {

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
		// From here the attribute set departs from HardToBorrowDetail: date, type,
		// slbTransactionId, exchange, excessQuantity, feeRate, collateralAmount and levelOfDetail
		// take the places of the value-date and borrow-fee fields, while quantity sits among them
		// in both.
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

		// The arguments are positional, so this list must follow the SLBOpenContract constructor
		// order exactly. Adding an attribute needs a new val above and a matching argument placed
		// in the same slot here.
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

	/**
	 * Registers nothing on compound, so no attribute or child of the collateral element is read
	 * here; the builder returns SLBCollaterals itself, the same value on every call.
	 */
	private fun defSLBCollaterals (
		compound: CompoundHandler<*>
	): () -> SLBCollaterals {
		return { SLBCollaterals }
	}

	/**
	 * Builds SLBActivities from an optional list of SLBActivity children, each produced by
	 * defSLBActivity on the child element's handler.
	 */
	private fun defSLBActivities (
		compound: CompoundHandler<*>
	): () -> SLBActivities {

		// As in defSLBOpenContracts, the lambda's receiver is the child element's handler, so each
		// SLBActivity reads its own element's content.
		val sLBActivities = compound.optional(compound.list("SLBActivity", {defSLBActivity(this)}))

		// listOf() supplies an empty list, so code reading SLBActivities never has to tell a
		// missing SLBActivity list apart from one with zero items.
		return { SLBActivities(
			sLBActivities.invoke() ?: listOf()
		)}
	}

}
