/*
 * Launches one child coroutine per execution in the producer scope, each passing the execution,
 * the catalog and one shared 30-permit semaphore to processExecution. The function returns without
 * waiting for those coroutines to finish.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Execution
import com.weldenor.trading.ib.tws.api.type.Execution as TwsExecution
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun ProducerScope<Execution>.sendExecutions(
    twsExecutions: List<TwsExecution>,
    catalog: TwsContractCatalog,
) {
    val sem = Semaphore(permits = 30)

    twsExecutions.forEach {
        launch {
            processExecution(sem, catalog, it, this@sendExecutions)
        }
    }
}
