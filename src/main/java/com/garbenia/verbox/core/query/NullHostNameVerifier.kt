/*
 * Checks a host name by passing it to the platform's default HTTPS verifier, and rejects any null
 * session.
 */
package com.garbenia.verbox.core.query

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class NullHostNameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession?): Boolean {
        if (session == null) return false
        return platformVerifier.verify(hostname, session)
    }

    companion object {
        private val platformVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    }
}
