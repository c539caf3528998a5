/*
 * Gives ExchangeDB an ibTwsKey string in its generic container, and adds query-bean filters that
 * find exchanges by that stored key.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.lot.business.entity.ExchangeDB
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import com.weldenor.trading.lot.business.entity.query.QExchangeDB

private const val EXCHANGE_TWS_KEY = "EXCHANGE_TWS_KEY"

var ExchangeDB.ibTwsKey by GenericStringProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", EXCHANGE_TWS_KEY)

/**
 * Adds three equality conditions on the container values: context "IB", key EXCHANGE_TWS_KEY and
 * the given string. It returns the query from the last eq so calls can be chained.
 */
fun QExchangeDB.ibTwsKeyEq(value: String): QExchangeDB {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq(EXCHANGE_TWS_KEY)
    return genericContainer.values.stringValue.eq(value)
}

/**
 * Applies the same filter through an association path and returns the owning query type T.
 */
fun <T> QExchangeDB.AssocOne<T>.ibTwsKeyEq(value: String): T {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq(EXCHANGE_TWS_KEY)
    return genericContainer.values.stringValue.eq(value)
}
