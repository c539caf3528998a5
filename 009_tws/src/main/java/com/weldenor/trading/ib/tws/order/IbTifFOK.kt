package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.TimeInForce

/**
 * IB-only fill-or-kill, exposed via [com.weldenor.trading.common.contract.TimeInForce.Custom].
 */
data object IbTifFOK : TimeInForce.Custom()
