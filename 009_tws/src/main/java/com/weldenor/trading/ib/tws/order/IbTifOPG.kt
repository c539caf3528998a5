package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.TimeInForce

/**
 * IB-only "execute at the opening print" time-in-force.
 */
data object IbTifOPG : TimeInForce.Custom()
