package com.weldenor.trading.ib.tws.api.response

/** Id of a TWS message type, as sent in front of its fields. */
typealias TwsMessageId = Int

/** Id that ties responses to the request that asked for them. */
typealias TwsRequestId = Int
