/*
 * Presents a flex execution as an assignable item that gives its quantity and only a flex side.
 * Its TWS side is always null, so a pairing needs another item that supplies the TWS execution.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB

data class IbFlexExecutionAssignableItem(val flexExecution: IbFlexExecutionDB) : ExecutionAssignableItem() {
    override val quantity: XBigNum
        get() = flexExecution.quantity
    override val flexExec: IbFlexExecutionDB
        get() = flexExecution
    override val twsExec: IbTwsExecutionDB?
        get() = null
}
