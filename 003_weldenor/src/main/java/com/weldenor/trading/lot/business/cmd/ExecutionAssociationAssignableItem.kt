/*
 * Adapts an ExecutionAssociationDB to ExecutionAssignableItem. Its getters read the quantity and
 * both execution links from the association on every access, so they reflect later changes to it.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB

/**
 * As a data class, equals and hashCode depend only on the wrapped association.
 */
data class ExecutionAssociationAssignableItem(val association: ExecutionAssociationDB) : ExecutionAssignableItem() {

	override val quantity: XBigNum get() = association.quantity

	override val flexExec: IbFlexExecutionDB? get() = association.ibFlexExecution
	override val twsExec: IbTwsExecutionDB? get() = association.ibTwsExecution

}
