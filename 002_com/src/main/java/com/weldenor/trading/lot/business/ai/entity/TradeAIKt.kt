/*
 * Builds a TradeAI from a TradeDB by turning the id into text and converting the strategy.
 */
@file:JvmName("TradeAIKt")

package com.weldenor.trading.lot.business.ai.entity

import com.weldenor.trading.lot.business.entity.TradeDB

fun TradeDB.toAi():TradeAI =
        TradeAI(id.toString(),strategy.toAi(),archived)
