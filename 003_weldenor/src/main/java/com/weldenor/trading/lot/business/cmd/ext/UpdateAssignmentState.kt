/*
 * Sets the assigned flag on TWS and Flex executions from their associations, and checks that the
 * association quantities add up to the execution quantity.
 */
package com.weldenor.trading.lot.business.cmd.ext

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB

/**
 * With no associations the flag is false; otherwise every association needs a non-null execution.
 */
fun IbTwsExecutionDB.updateAssignmentState() {
  setAssigned(getAssociations().isNotEmpty() && getAssociations().all { it.execution != null })
}

fun IbFlexExecutionDB.updateAssignmentState() {
  assigned = associations.isNotEmpty() && associations.all { it.execution != null }
}

/**
 * Throws IllegalArgumentException when the summed association quantities differ from the quantity;
 * an empty list sums to zero.
 */
fun IbTwsExecutionDB.checkQty() {
  require(getQuantity() == getAssociations().fold(XBigNum.ZERO) { acc, al -> acc + al.quantity })
}

fun IbFlexExecutionDB.checkQty() {
  require(quantity == associations.fold(XBigNum.ZERO) { acc, al -> acc + al.quantity })
}
