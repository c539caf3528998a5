package com.weldenor.trading.lot.common.task.impl

import com.weldenor.trading.lot.common.task.ITask
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.Job

/**
 * Ein Task zusammen mit seinem aktuellen Versuch und der zugehörigen Coroutine.
 *
 * @property task Der verwaltete Task
 * @property attempt Der aktuelle Versuch (beginnend bei 1)
 * @property job Die Coroutine, die diesen Task ausführt
 *
 */
class ManagedTask(
    val task: ITask
) {
    /**
     * Starts at 1, not 0; the snapshot reports this number as the attempt count.
     */
    var attempt = 1
    /**
     * Stays null until a coroutine has been launched for this task.
     */
    var job: Job? = null

    /**
     * Erstellt einen Snapshot des aktuellen Task-Zustands.
     */
    fun toSnapshot() = TaskSnapshot.from(task, attempt)
}
