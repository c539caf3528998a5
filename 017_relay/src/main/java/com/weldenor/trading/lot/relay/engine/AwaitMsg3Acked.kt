package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.pairing.PairingDesktop
import com.weldenor.trading.lot.relay.wire.DataFrame

/**
 * Await the msg3 handshake message for [pd]'s session on [c] and pass it to [pd].
 */
internal suspend fun awaitAcked(
    c: RelayConnection,
    pd: PairingDesktop,
): Boolean {
    // Frames not matching this session's msg3 are consumed and dropped here.
    for (frame in c.incoming) {
        if (frame is DataFrame && frame.sid == pd.sidB64 && frame.hs == "msg3") {
            return pd.onMsg3(frame)
        }
    }
    // Reached only when the incoming stream ends without msg3.
    return false
}
