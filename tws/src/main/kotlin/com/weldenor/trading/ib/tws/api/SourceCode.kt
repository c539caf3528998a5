package com.weldenor.trading.ib.tws.api

/** [toSourceCode] called as a plain function, as the responses' toString() do. */
fun toSourceCode(value: String?): String = value.toSourceCode()
