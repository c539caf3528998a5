/*
 * Base for commands bound to one request class. It fixes requestType at construction as final, so
 * subclasses implement only handle.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import kotlin.reflect.KClass

abstract class TypedTwsServerCommand<REQUEST : TwsRequest>(
    final override val requestType: KClass<REQUEST>,
) : TwsServerCommand<REQUEST>
