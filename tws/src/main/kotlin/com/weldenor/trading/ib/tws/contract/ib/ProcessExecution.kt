package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Execution
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.api.type.Execution as TwsExecution
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolves the contract of one TWS execution through the catalog (at most as many at once as [sem]
 * permits) and sends the execution in the program's model to [producer].
 */
internal suspend fun processExecution(
    sem: Semaphore,
    catalog: TwsContractCatalog,
    twsExecution: TwsExecution,
    producer: ProducerScope<Execution>,
) {
    // The permit covers only the catalog lookup and the conversion; sending happens outside it, so
    // a slow consumer holds no permit.
    val execution = sem.withPermit {
        twsExecution.toExecution(catalog.getContractByConId(twsExecution.excecution.conId))
    }
    producer.send(execution)
}

/**
 * The execution in the program's model: sold shares ("SLD") count negative, the commission is zero
 * until TWS has reported it, and the order is identified by its order reference.
 */
internal fun TwsExecution.toExecution(contract: Contract): Execution {
    // Any side other than "SLD" keeps the share count positive: buying 100 gives size 100, selling
    // 100 gives -100.
    val shares: XBigNum = excecution.shares
    return Execution(
        contract = contract,
        timestamp = excecution.time.fromTwsToInstant(),
        size = if (excecution.side == "SLD") -shares else shares,
        price = excecution.price,
        commission = commission?.commission ?: 0.toXBigNum(),
        orderIdent = excecution.orderRef,
    )
}
