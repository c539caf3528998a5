package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.CurrentTimeCommand

/** A heartbeat is a single timestamp command. Returns true if the
 *  command resolved; the timestamp itself is discarded. */
internal class HeartbeatCheck(private val con: TwsSocketConnection) {
  /**
   * Any exception, including a timeout, counts as not alive.
   */
  suspend fun isAlive(): Boolean = runCatching { con.executeCommand(CurrentTimeCommand) }.isSuccess
}
