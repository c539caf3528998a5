/*
 * Builds typed records for the dividend accrual sections of an activity XML report, using the
 * CompoundHandler DSL in two phases. Each def function first registers child-element or attribute
 * readers on the handler it extends. It then returns a lambda that, when called, reads whatever
 * those readers captured and assembles the record. Container sections register a list reader that
 * reuses the per-item definition for every repeated child element, so the returned builders nest
 * in the same way the XML elements do.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInDividendAccrual
import com.weldenor.trading.lot.ib.flex.activity.xml.ChangeInDividendAccruals
import com.weldenor.trading.lot.ib.flex.activity.xml.OpenDividendAccruals

/**
 * Holds the section definitions as private extension functions on CompoundHandler, so each one can
 * only be called inside a handler's setup scope.
 */
class ActivityXmlParser {

    /**
     * Defines the ChangeInDividendAccruals container. Its only content is the repeated
     * ChangeInDividendAccrual children, and each child is described by defChangeInDividendAccrual.
     */
    private fun CompoundHandler<*>.defChangeInDividendAccruals(): () -> ChangeInDividendAccruals {
        // Registration happens here, once per definition, not once per element. The list reader
        // runs the item definition's builder for every matching child, and optional lets the whole
        // list be absent.
        val changeInDividendAccrual = optional(list("ChangeInDividendAccrual") { defChangeInDividendAccrual() })
        return {
            // An absent list reads back as null and becomes an empty list. For example, a section
            // with no ChangeInDividendAccrual children yields
            // ChangeInDividendAccruals(emptyList()) rather than failing or holding null.
            ChangeInDividendAccruals(changeInDividendAccrual() ?: emptyList())
        }
    }

    /**
     * Registers one optional reader for each attribute of a single ChangeInDividendAccrual
     * element, so no attribute is required. The attribute names passed in must match the XML
     * exactly, including case, as in securityID and actionID.
     */
    private fun CompoundHandler<*>.defChangeInDividendAccrual(): () -> ChangeInDividendAccrual {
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
        // The getters are called only when this lambda runs, not when they are declared. It must
        // therefore be called after the element's attributes have been read, or the fields will
        // not reflect that element.
        return {
            // Each constructor argument is fed by the getter registered for the attribute of the
            // same name. Adding a field means adding both a reader above and an argument here.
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

    /**
     * Defines the OpenDividendAccruals container the same way as the change section. Each
     * OpenDividendAccrual child is delegated to defOpenDividendAccrual, which receives the nested
     * handler as an explicit argument rather than as a receiver.
     */
    private fun CompoundHandler<*>.defOpenDividendAccruals(): () -> OpenDividendAccruals {
        val openDividendAccrual = optional(list("OpenDividendAccrual") { defOpenDividendAccrual(this) })
        return {
            // As in the change section, a missing OpenDividendAccrual list falls back to an empty
            // list, so OpenDividendAccruals never holds null.
            OpenDividendAccruals(openDividendAccrual() ?: emptyList())
        }
    }

}
