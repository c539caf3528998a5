/*
 * Three modes that ITask exposes through its mode property.
 */
package com.weldenor.tradng.lot.common.task

enum class TaskMode
{
    BLOCKING_QUEUED,
    BACKGROUND_QUEUED,
    BACKGROUND,
}
