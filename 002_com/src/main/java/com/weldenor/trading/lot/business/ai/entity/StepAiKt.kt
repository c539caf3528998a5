/*
 * Builds a StepAi from a database step by turning the id into a string and converting the trade
 * with its own toAi.
 */
@file:JvmName("StepAiKt")

package com.weldenor.trading.lot.business.ai.entity

import com.weldenor.trading.lot.business.entity.StepDB

fun StepDB.toAi() = StepAi(
    uuid = this.id.toString(),
    trade = this.trade.toAi(),
)
