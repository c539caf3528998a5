/*
 * Holds one account's details as plain, immutable values; only accountId and currency are
 * required, and every other field may be null.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * As a data class, equality, hashCode and copy cover all thirty fields; dates stay raw strings,
 * never parsed or format-checked.
 */
data class AccountInformation(
    val accountId: String,
    val acctAlias: String?,
    val model: String?,
    val currency: String,
    val name: String?,
    val accountType: String?,
    val customerType: String?,
    val accountCapabilities: String?,
    val tradingPermissions: String?,
    val accountRepName: String?,
    val accountRepPhone: String?,
    val dateOpened: String?,
    val dateFunded: String?,
    val dateClosed: String?,
    val street: String?,
    val street2: String?,
    val city: String?,
    val state: String?,
    val country: String?,
    val postalCode: String?,
    val streetResidentialAddress: String?,
    val street2ResidentialAddress: String?,
    val cityResidentialAddress: String?,
    val stateResidentialAddress: String?,
    val countryResidentialAddress: String?,
    val postalCodeResidentialAddress: String?,
    val masterName: String?,
    val ibEntity: String?,
    val primaryEmail: String?,
    val lastTradedDate: String?
)
