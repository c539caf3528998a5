/*
 * Keeps IB execution data (transaction type, flex and TWS execution ids, contract id) in an
 * AccountExecutionDB's generic container under context "IB", and queries executions by it.
 * Properties and filters share the private key constants, so changing a key changes reads, writes
 * and lookups together. Equality filters extend a query bean, the null filters use correlated NOT
 * EXISTS subqueries, and one raw SQL lookup matches two keys at once.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.lot.business.entity.AccountExecutionDB
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.generic.GenericIntProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import com.weldenor.trading.lot.business.entity.query.QAccountExecutionDB
import com.weldenor.trading.lot.business.entity.query.QGenericValueDB

import io.ebean.DB

/**
 * The stored key is "TRADE_TYPE", not "TRANSACTION_TYPE", because the constant's name and its
 * value differ.
 */
var AccountExecutionDB.ibTransactionType:String? by GenericStringProperty(AccountExecutionDB::genericContainer, ::GenericContainerDB, "IB", TRANSACTION_TYPE)
var AccountExecutionDB.ibFlexExecId:String? by GenericStringProperty(AccountExecutionDB::genericContainer, ::GenericContainerDB, "IB", FLEX_EXEC_ID)
var AccountExecutionDB.ibTwsExecId:String? by GenericStringProperty(AccountExecutionDB::genericContainer, ::GenericContainerDB, "IB", TWS_EXEC_ID)
var AccountExecutionDB.ibConId:Int? by GenericIntProperty(AccountExecutionDB::genericContainer, ::GenericContainerDB, "IB", CON_ID)

private const val TRANSACTION_TYPE = "TRADE_TYPE"
private const val FLEX_EXEC_ID = "FLEX_EXEC_ID"
private const val TWS_EXEC_ID = "TWS_EXEC_ID"
private const val CON_ID = "CON_ID"


const val IB_TRADE_TYPE_EXCHANGE_TRADE = "TRANSACTION_TYPE_EXCHANGE_TRADE"
const val IB_TRADE_TYPE_BOOK_TRADE = "TRANSACTION_TYPE_BOOK_TRADE"


// Finds the execution whose generic values carry both the given transaction type and flex execution id
fun QAccountExecutionDB.Companion.findIbTransactionTypeAndFlexExecId(
    transactionType: String,
    flexExecId: String
) = DB.sqlQuery(
    "select \"account_execution\".\"id\" from \"account_execution\"\n" +
    "inner join \"generic_container\" \"gc\" on \"gc\".\"account_execution_id\" = \"account_execution\".\"id\"\n" +
    "inner join \"generic_value\" \"gv1\" on \"gv1\".\"container_id\" = \"gc\".\"id\"\n" +
    "inner join \"generic_value\" \"gv2\" on \"gv2\".\"container_id\" = \"gc\".\"id\"\n" +
    "where\n" +
    " \"gv1\".\"context\" = :context1 and\n" +
    " \"gv1\".\"key\" = :key1 and\n" +
    " \"gv1\".\"string_value\" = :value1 and\n" +
    " \"gv2\".\"context\" = :context2 and\n" +
    " \"gv2\".\"key\" = :key2 and\n" +
    " \"gv2\".\"string_value\" = :value2\n")
    .setParameter("context1", "IB")
    .setParameter("key1", TRANSACTION_TYPE)
    .setParameter("value1", transactionType)
    .setParameter("context2", "IB")
    .setParameter("key2", FLEX_EXEC_ID)
    .setParameter("value2", flexExecId)
    .findOne()?.let {
        // The SQL selects only the id and joins generic_value twice (gv1, gv2), so two different
        // keys of the same container must both match. The entity is then loaded by primary key,
        // and no matching row yields null.
        DB.find(AccountExecutionDB::class.java, it["id"] as Long)
    }


/**
 * Each eq adds a condition on the container's joined generic values, and apply returns the
 * receiver so that calls can be chained.
 */
fun QAccountExecutionDB.eqIbTransactionType(value: String) = apply {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq(TRANSACTION_TYPE)
    genericContainer.values.stringValue.eq(value)
}

fun QAccountExecutionDB.eqIbFlexExecId(value: String) = apply {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq(FLEX_EXEC_ID)
    genericContainer.values.stringValue.eq(value)
}

fun QAccountExecutionDB.eqIbTwsExecId(value: String) = apply {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq(TWS_EXEC_ID)
    genericContainer.values.stringValue.eq(value)
}

// Matches executions without a non-null flex execution id or without any generic container
fun QAccountExecutionDB.isNullIbFlexExecId(): QAccountExecutionDB {
    // This correlated subquery selects values in this execution's own container (container.id
    // equals the outer genericContainer.id) that hold a non-null IB flex execution id.
    val subQuery = QGenericValueDB().select("id").where().context.eq("IB")
        .key.eq(FLEX_EXEC_ID)
        .stringValue.isNotNull
        .container.id.eq(genericContainer.id).query()
    // or() opens a group that endOr() closes, so NOT EXISTS and a null container are alternatives
    // inside one condition that is combined with earlier filters.
    return where().or().notExists(subQuery).genericContainer.isNull.endOr()
}

// Matches executions without a non-null transaction type or without any generic container
fun QAccountExecutionDB.isNullIbTransactionType(): QAccountExecutionDB {
    // This has the same shape as isNullIbFlexExecId but is keyed on the transaction type
    // ("TRADE_TYPE").
    val subQuery = QGenericValueDB().select("id").where().context.eq("IB")
        .key.eq(TRANSACTION_TYPE)
        .stringValue.isNotNull
        .container.id.eq(genericContainer.id).query()
    return where().or().notExists(subQuery).genericContainer.isNull.endOr()
}

/**
 * Unlike the other equality filters, this one compares intValue, which matches the Int-typed
 * ibConId property.
 */
fun QAccountExecutionDB.eqConId(value: Int) = apply {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq(CON_ID)
    genericContainer.values.intValue.eq(value)
}
