/*
 * Exposes the IB account id and alias of an AccountDB as properties kept in its generic container
 * under context "IB", along with query filters that find accounts by those values. Each filter
 * adds context, key and string-value conditions on the container's values and returns the same
 * query for chaining.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import com.weldenor.trading.lot.business.entity.query.QAccountDB

var AccountDB.ibAccountId:String? by GenericStringProperty(AccountDB::genericContainer, ::GenericContainerDB, "IB", "ACCOUNT_ID")
var AccountDB.ibAccountAlias:String? by GenericStringProperty(AccountDB::genericContainer, ::GenericContainerDB, "IB", "ACCOUNT_ALIAS")

/**
 * These must equal the key literals the delegates above use, or the filters will miss stored
 * values.
 */
private const val ACCOUNT_ID = "ACCOUNT_ID"
private const val ACCOUNT_ALIAS = "ACCOUNT_ALIAS"

fun QAccountDB.eqIbAccountId(value: String) = this
    .apply {
        genericContainer.values.context.eq("IB")
        genericContainer.values.key.eq(ACCOUNT_ID)
        genericContainer.values.stringValue.eq(value)
    }

fun QAccountDB.eqIbAccountAlias(value: String) = this
    .apply {
        genericContainer.values.context.eq("IB")
        genericContainer.values.key.eq(ACCOUNT_ALIAS)
        genericContainer.values.stringValue.eq(value)
    }
