/*
 * Applies each TWS response to shared mutable state: the market data type, the last trade
 * timestamp, the last price, and whether that price came from a close tick. Instances are suspend
 * functions of a response, so they can be passed wherever a response handler is expected. The
 * branches are checked in order and only one runs per response. A LAST tick therefore never
 * reaches the close branch, and responses matching no branch are ignored.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.jvm.internal.Ref
import kotlin.time.Instant

internal class IndexPriceUpdater(
    private val marketDataType: Ref.ObjectRef<MarketDataType?>,
    private val lastTimestamp: Ref.ObjectRef<Instant?>,
    private val marketOpen: Boolean,
    private val lastPrice: Ref.ObjectRef<XBigNum?>,
    private val twsContract: ContractDetailsResponse,
    private val lastFromClose: Ref.BooleanRef
) :
        (suspend (TwsResponse) -> Unit) {

    override suspend fun invoke(response: TwsResponse) {

        if (response is MarketDataTypeResponse) {

            marketDataType.element = response.marketDataType

        } else if (response is TickStringResponse &&
            (response.tickType == TickType.LAST_TIMESTAMP ||
                    response.tickType == TickType.DELAYED_LAST_TIMESTAMP)
        ) {

            // A timestamp string that is not a whole number ends the call without changing any
            // state.
            val epoch = response.value.toLongOrNull() ?: return

            // Zero or negative epochs are skipped, keeping the previous timestamp; 1700000000
            // becomes that many seconds after the Unix epoch.
            if (epoch > 0L) {

                lastTimestamp.element = Instant.fromEpochSeconds(epoch)

            }

        } else if (response is TickPriceResponse &&
            (response.tickType == TickType.LAST ||
                    response.tickType == TickType.DELAYED_LAST)
        ) {

            val num = priceOrNull(
                response
            )

            if (num != null) {

                // The price is divided by the contract's price magnifier, defaulting to 1; a tick
                // of 4500 with magnifier 10 stores 450. A real last price clears the close flag.
                lastPrice.element = num / (twsContract.priceMagnifier ?: 1)
                lastFromClose.element = false

            }

        } else if (response is TickPriceResponse &&
            !marketOpen &&
            lastPrice.element == null &&
            (response.tickType == TickType.CLOSE ||
                    response.tickType == TickType.DELAYED_CLOSE)
        ) {

            // While the market is closed and no last price has arrived yet, fall back to the close price.
            val num = priceOrNull(
                response
            )

            if (num != null) {

                // Setting lastPrice here stops later close ticks from matching this branch, so
                // only the first usable close is kept.
                lastPrice.element = num / (twsContract.priceMagnifier ?: 1)
                lastFromClose.element = true

            }

        }

    }

}
