package com.weldenor.trading.lot.app.connection

import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.ISession
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.business.config.PreConfiguration

/**
 * Factory for [ISession] instances
 *
 * Builds a [TwsSession] from the current [PreConfiguration] state.
 * Use [matchesConfig] to decide whether an existing session is still valid or needs replacement.
 */
object SessionFactory {

    /**
     * Key under which the TWS connection is identified.
     */
    val TWS          = ConnectionKey("tws")

    /**
     * Creates a [TwsSession] from [config] (or the live [PreConfiguration] state).
     *
     * Host, port, client id and cache directory are taken from [config].
     */
    fun createTwsSession(
            config: PreConfiguration.ConfigState = PreConfiguration.state.value
    ): ISession {
        // New sessions request delayed-frozen market data by default; the cache directory is made
        // absolute so it does not depend on the working directory.
        return TwsSession(
            host                   = config.twsHost,
            port                   = config.twsPort,
            clientId               = config.twsClientId,
            cachePolicy            = CachePolicy.Persistent(config.cacheDir.toAbsolutePath().toString()),
            marketDataType         = MarketDataType.DELAYED_FROZEN,
            catalogFactory         = ::TwsContractManager
        )
    }

    /**
     * Returns true if [session] is a [TwsSession] connected with the host, port and client id of [config].
     */
    fun matchesConfig(
            session: ISession,
            config: PreConfiguration.ConfigState = PreConfiguration.state.value
    ): Boolean {
        // Only host, port and client id are compared, so a change to the cache directory alone
        // does not make an existing session count as stale.
        return session is TwsSession
                && session.host == config.twsHost
                && session.port == config.twsPort
                && session.clientId == config.twsClientId
    }
}
