// Stand-in for the Unusual Whales API client (com.l4am.trading.unusualwhales), outside code that cannot be had
// here (not on Maven Central), for a service that cannot be reached from here.
package com.l4am.trading.unusualwhales

/** Access settings of the client: the API token of the user. */
data class UnusualWhalesConfig(val token: String)
