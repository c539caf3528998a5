package com.weldenor.trading.lot.mcp.transport

/** Inhalt der IPC-Token-Datei: Port der App-IPC + Geheimnis. */
public data class TokenInfo(val port: Int, val token: String)
{
    /**
     * For example, port 5000 and token "abc" serialize to "5000:abc".
     */
    public fun serialize(): String = "$port:$token"
}
