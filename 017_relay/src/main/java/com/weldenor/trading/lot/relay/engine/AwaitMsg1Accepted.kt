package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.pairing.PairingDesktop
import com.weldenor.trading.lot.relay.wire.DataFrame

/**
 * Await the msg1 handshake message for [pd]'s session on [c].
 */
internal suspend fun awaitAccepted(
    c: RelayConnection,
    pd: PairingDesktop,
): PairingDesktop.Msg1Accepted? {
    // Frames not matching this session's msg1 are consumed and dropped here.
    for (frame in c.incoming) {
        if (frame is DataFrame && frame.sid == pd.sidB64 && frame.hs == "msg1") {
            return pd.onMsg1(frame)
        }
    }
    // Reached only when the incoming stream ends without msg1.
    return null
}
