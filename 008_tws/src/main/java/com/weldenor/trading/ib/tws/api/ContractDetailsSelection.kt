package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse

/**
 * Primärbörsen, die als **Heimatlistung** eines US-Stocks gelten – also NASDAQ/NYSE/ARCA
 * sowie AMEX, BATS, IEX und PINK.
 */
public val US_PRIMARY_EXCHANGES: Set<String> = setOf(
    "NASDAQ", "NYSE", "ARCA", "AMEX", "BATS", "IEX", "PINK",
)

/**
 * Liegt bei diesem [ContractDetailsResponse] ein Stock (`secType=STK`) in **USD** vor,
 * dessen gesetzte Primärbörse **keine** der [US_PRIMARY_EXCHANGES] ist?
 *
 * Solche Listings behandelt [selectSingleContractDetails] als nachrangige Kandidaten.
 * Andere Wertpapierarten (z. B. `secType=CRYPTO`), andere Währungen sowie Einträge ohne
 * Primärbörse ergeben `false`.
 */
public fun ContractDetailsResponse.isNonUsListingOfUsdStock(): Boolean {
    // A blank primary exchange counts as unknown, not as non-US, so such entries stay candidates.
    val primary = primaryExchange
    return secType == "STK" &&
        currency == "USD" &&
        !primary.isNullOrBlank() &&
        primary !in US_PRIMARY_EXCHANGES
}

/**
 * Reduziert eine [ContractDetailsResponse]-Liste auf ein einziges Ergebnis.
 *
 * Auswahl:
 * 1. Leere Liste: `null`.
 * 2. Genau ein Treffer: diesen nehmen, unabhängig von Filter und `exchange`.
 * 3. Sonst werden Einträge mit [isNonUsListingOfUsdStock] verworfen; bleibt dabei nichts
 *    übrig, wird die unveränderte Liste verwendet.
 * 4. Unter den Kandidaten wird `exchange == "SMART"` bevorzugt, sonst der erste Kandidat.
 */
public fun selectSingleContractDetails(list: List<ContractDetailsResponse>): ContractDetailsResponse? =
    when (list.size) {
        0 -> null
        1 -> list.first()
        else -> {
            // Only USD stocks listed elsewhere are dropped; other currencies and security types
            // always remain, so several candidates can survive.
            val usListingCandidates = list.filterNot { it.isNonUsListingOfUsdStock() }
            // Wenn der Filter alle Kandidaten entfernt, fallen wir zurück auf
            // die unveränderte Liste, statt mit einer leeren Liste zu starten.
            val candidates = usListingCandidates.ifEmpty { list }
            // With no SMART entry the original list order decides, e.g. two direct listings yield
            // the first one.
            candidates.firstOrNull { it.exchange == "SMART" } ?: candidates.first()
        }
    }
