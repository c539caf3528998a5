/*
 * Maps an ExecutionDB to ExecutionAi, turning the id into a string and converting nested entities
 * through their own toAi.
 */
@file:JvmName("ExecutionAiKt")

package com.weldenor.trading.lot.business.ai.entity

import com.weldenor.trading.lot.business.entity.ExecutionDB

fun ExecutionDB.toAi(): ExecutionAi {
    val uuid = this.id.toString()
    val trade = this.trade.toAi()
    // A null step or part stays null.
    val step = this.step?.toAi()
    val part = this.part?.toAi()
    return ExecutionAi(
        uuid,
        trade,
        step,
        part,
        this.symbol,
        this.size,
    )
}
