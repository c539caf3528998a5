// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had
// here (not on Maven Central), for a service that cannot be reached from here: the services stand-in (stubs/services)
// answers in its place where UNUSUAL_WHALES_URL points at it.
package com.l4am.trading.unusualwhales

/** Access settings of the client: the API token of the user and the service's address. */
data class UnusualWhalesConfig(
    val token: String,
    val baseUrl: String = System.getenv("UNUSUAL_WHALES_URL")?.takeIf(String::isNotBlank) ?: "https://api.unusualwhales.com",
)
