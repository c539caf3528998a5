package com.weldenor.trading.lot.relay.pairing

import kotlinx.serialization.json.Json

/** JSON der verschlüsselten Pairing-Nachrichten (msg1–msg3). */
internal val pairingJson: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
