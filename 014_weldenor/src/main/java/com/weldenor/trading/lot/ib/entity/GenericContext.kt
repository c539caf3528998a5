package com.weldenor.trading.lot.ib.entity

/** Interactive Broker Api */
const val GENERIC_CONTEXT_IB : String = "IB"
