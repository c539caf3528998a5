package com.weldenor.trading.optionstrat.http

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trust manager that accepts every certificate; only for debugging (see platformHttpEngine, where
 * it is switched off).
 */
class AllCertsTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    /**
     * The empty array means no issuer is named to a peer that is asked for a client certificate.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
