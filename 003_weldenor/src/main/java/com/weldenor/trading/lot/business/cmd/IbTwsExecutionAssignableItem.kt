/*
 * Presents a TWS execution as an assignable item that gives its quantity and only a TWS side. Its
 * flex side is always null, so a pairing needs another item that supplies the flex execution.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB

data class IbTwsExecutionAssignableItem(val twsExecution: IbTwsExecutionDB) : ExecutionAssignableItem() {
    override val quantity: XBigNum
        get() = twsExecution.getQuantity()
    override val flexExec: IbFlexExecutionDB?
        get() = null
    override val twsExec: IbTwsExecutionDB
        get() = twsExecution
}
