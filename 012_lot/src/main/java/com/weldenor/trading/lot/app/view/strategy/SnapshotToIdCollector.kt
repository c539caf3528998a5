package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.OpeningStockTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Translates `List<TaskSnapshot>` upstream emissions into `TaskId?` for
 * downstream. Filters to the live opening stock task: snapshots whose type
 * matches and whose state is not terminal. Multiple matches collapse to the
 * first.
 */
public class SnapshotToIdCollector(
    private val downstream: FlowCollector<TaskId?>,
) : FlowCollector<List<TaskSnapshot>> {
    /**
     * Only the first live opening stock snapshot is forwarded; later matches are ignored.
     */
    override suspend fun emit(value: List<TaskSnapshot>) {
        // Emits on every snapshot list, including null when none match; an empty list yields null.
        downstream.emit(
            value
                .firstOrNull { it.type == OpeningStockTask::class.qualifiedName && !it.state.isTerminal() }
                ?.id,
        )
    }
}
