package com.weldenor.trading.lot.relay.wire

/**
 * Handshake-Nachrichten (Pairing msg1–msg3, Resume hs1–hs3) reisen als `data`-Frames, die das
 * Feld `hs` tragen.
 */
typealias HandshakeFrame = DataFrame
