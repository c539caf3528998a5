package com.weldenor.trading.ib.tws.api

import java.net.BindException
import java.net.ConnectException
import java.nio.channels.UnresolvedAddressException

/**
 * JVM-Mapping von Socket-Ausnahmen auf die
 * [TwsConnectionFailedException.Reason]-Werte; unbekannte Ausnahmen ergeben `null`.
 */
internal fun connectionFailureReason(e: Throwable): TwsConnectionFailedException.Reason? =
    when (e) {
        is ConnectException -> TwsConnectionFailedException.Reason.CONNECT_REFUSED
        is UnresolvedAddressException -> TwsConnectionFailedException.Reason.HOSTNAME_UNRESOLVABLE
        is BindException -> TwsConnectionFailedException.Reason.BIND_ERROR
        else -> null
    }
