package com.weldenor.trading.ib.tws.api

/** Driving the connection in response to a target change. */
internal class TargetPhaseHandler(private val owner: TwsLiveConnection) {
  suspend fun handle(target: TwsLiveConnection.Target) {
    when (target) {
      TwsLiveConnection.Target.DISCONNECTED -> {
        // Clears the stored connection before publishing Disconnected, so observers of the phase
        // never see a stale connection.
        owner.currentConnection = null
        owner.setPhase(ConnectionPhase.Disconnected)
      }
      // For CONNECTED the handler delegates all connecting and reconnecting to the owner.
      TwsLiveConnection.Target.CONNECTED -> owner.maintainConnection()
    }
  }
}
