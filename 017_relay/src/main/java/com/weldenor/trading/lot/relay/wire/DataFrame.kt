package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** DATA frame; every field is optional and omitted from the output while it holds its default. */
@Serializable @SerialName("data")
data class DataFrame(
    override val v: Int = 1,
    val streamId: String? = null, val sid: String? = null, val n: Long = 0,
    val nonce: String? = null, val ct: String? = null,
    val hs: String? = null, val cePub: String? = null, val offeredSuites: List<String>? = null,
    val shares: Map<String, String>? = null, val nonceC: String? = null,
    val cidHint: String? = null, val ts: Long? = null, val chosenSuite: String? = null,
    val dePub2: String? = null, val nonceD: String? = null, val sigD: String? = null, val sigC: String? = null,
    val fin: String? = null,
) : Frame
