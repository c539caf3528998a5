/*
 * Converts a PartDB to TradePartAi by turning the id into text and embedding the converted parent
 * trade.
 */
@file:JvmName("TradePartAiKt")

package com.weldenor.trading.lot.business.ai.entity

import com.weldenor.trading.lot.business.entity.PartDB

fun PartDB.toAi() : TradePartAi{
    // Serializing several parts of one trade writes that trade's data once per part.
    return TradePartAi(uuid = id.toString(), trade = trade.toAi())
}
