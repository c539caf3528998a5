/*
 * Builds account-information and equity-summary records from activity XML by wiring declarations
 * onto a CompoundHandler. Each def method first registers named attribute or list handlers on the
 * handler it is given and keeps the accessor functions those calls return. It then returns a
 * closure that calls the accessors to assemble the record. Registration has to happen before the
 * handler reads the element, and the closure is meant to run afterwards, since it reads whatever
 * the accessors hold at the moment it is called.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.ib.flex.activity.xml.AccountInformation
import com.weldenor.trading.lot.ib.flex.activity.xml.EquitySummaryInBase

/**
 * Holds no state of its own; every def method works only through the handler passed to it.
 */
class ActivityXmlParser {

    // Registers the attribute handlers and returns a builder that reads the collected values.
    private fun defAccountInformation(h: CompoundHandler<*>) : () -> AccountInformation {
        // Of the 30 attributes registered here, accountId and currency are the only two not passed
        // through h.optional; the other 28 are.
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
        val dateOpened = h.optional(h.attribute("dateOpened"))
        val dateFunded = h.optional(h.attribute("dateFunded"))
        val dateClosed = h.optional(h.attribute("dateClosed"))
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
        // The arguments are positional, so their order must match the AccountInformation
        // constructor; swapping two values of the same type would still compile and would silently
        // mix up the fields.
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
        // The lambda gives the list its item definition through
        // defEquitySummaryByReportDateInBase, and wrapping the list accessor in h.optional is what
        // allows a null result here.
        val equitySummaryByReportDateInBase = h.optional(h.list("EquitySummaryByReportDateInBase") { defEquitySummaryByReportDateInBase() })
        // The elvis fallback means EquitySummaryInBase is always constructed with a list and never
        // with null.
        return { EquitySummaryInBase(equitySummaryByReportDateInBase() ?: emptyList()) }
    }
}
