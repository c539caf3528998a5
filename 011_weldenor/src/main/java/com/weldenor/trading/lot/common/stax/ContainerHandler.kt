/*
 * A handler that wraps another handler, exposed as child.
 */
package com.weldenor.trading.lot.common.stax

interface ContainerHandler<T, R> : Handler<R> {

    val child: Handler<T>
}
