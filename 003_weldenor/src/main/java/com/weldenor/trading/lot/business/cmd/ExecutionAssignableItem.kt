/*
 * Sealed base exposing a quantity and nullable Flex and TWS execution links, which each subclass
 * derives from its own source.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB

sealed class ExecutionAssignableItem {

	abstract val quantity: XBigNum

	abstract val flexExec: IbFlexExecutionDB?
	abstract val twsExec: IbTwsExecutionDB?

}
