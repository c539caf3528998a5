package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.AlgoStrategy

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

/**
 * IBKR algorithmic order strategy. [ibAlgoValue] is the IB strategy name;
 * [ibAlgoParams] carries the per-strategy parameter tags.
 */
data class IbAlgoStrategy(
    val ibAlgoValue: String,
    val ibAlgoParams: List<GeneratedPlaceOrderRequest.DataAlgoParams>,
) : AlgoStrategy.Custom()
