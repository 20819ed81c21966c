/*
 * Checks whether a donor e-mail currently holds an active gift and returns a typed
 * SupernovaVerification. The e-mail is normalized, screened locally, turned into a check URL, and
 * sent as a GET request. The status code, body or thrown exception then decides the result. The
 * companion helpers are pure and are called by verify in that order, and each verify call opens
 * and disconnects its own connection, sharing only the constructor settings.
 */
package com.jalrofen.hydrapocket.core.monetization.supernova

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/**
 * Verifies a donor e-mail against the subscription registry's checker and
 * presents the result as a typed [SupernovaVerification].
 *
 * Wire contract:
 *   GET {baseUrl}/check/{urlencoded-email}?product=hydrapocket
 *   → 2xx   body parsed by [Companion.parseResponse]
 *   → 404   no such donor, mapped to [SupernovaVerification.Inactive]
 *   → other mapped to a [SupernovaErrorReason.SERVER] error
 *
 * Exceptions during the request map to a typed [SupernovaVerification.Error].
 */
class SupernovaSubscriptionVerifier(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val connectTimeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS,
    private val readTimeoutMillis: Int = DEFAULT_READ_TIMEOUT_MILLIS
) {
    fun verify(email: String): SupernovaVerification {
        val normalized = normalizeEmail(email)
        // An implausible address returns an error here, before any URL is built or connection
        // opened.
        if (!isPlausibleEmail(normalized)) {
            return SupernovaVerification.Error(SupernovaErrorReason.INVALID_EMAIL)
        }
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(checkUrl(normalized, baseUrl))
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMillis
                readTimeout = readTimeoutMillis
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // Reading responseCode sends the request. 404 is matched before the 2xx range, and any
            // other code, such as 500, gives Error(SERVER, "HTTP 500").
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> SupernovaVerification.Inactive
                in 200..299 -> parseResponse(readBody(connection.inputStream))
                else -> SupernovaVerification.Error(SupernovaErrorReason.SERVER, "HTTP $code")
            }
        } catch (e: java.net.SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are IOException subclasses, so their
            // catches must stay above the IOException catch or both would map to NO_CONNECTION.
            SupernovaVerification.Error(SupernovaErrorReason.TIMEOUT, e.message)
        } catch (e: java.net.UnknownHostException) {
            SupernovaVerification.Error(SupernovaErrorReason.NO_CONNECTION, e.message)
        } catch (e: java.io.IOException) {
            SupernovaVerification.Error(SupernovaErrorReason.NO_CONNECTION, e.message)
        } catch (e: Exception) {
            SupernovaVerification.Error(SupernovaErrorReason.UNKNOWN, e.message)
        } finally {
            // Wrapped so that a failing disconnect cannot replace the result already produced by
            // the try or catch blocks.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Reading stops at end of stream or once the running total exceeds MAX_BODY_BYTES, and the
     * chunk that crosses the limit is not appended. With full 4096-byte reads, the 17th chunk
     * brings the total to 69,632, so only 16 chunks (65,536 bytes) are kept. A cut-off JSON body
     * then fails in parseResponse as malformed.
     */
    private fun readBody(stream: java.io.InputStream): String {
        val builder = StringBuilder()
        var read = 0
        val buffer = ByteArray(BUFFER_BYTES)
        stream.use { input ->
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                read += n
                if (read > MAX_BODY_BYTES) break // defensive cap
                builder.append(String(buffer, 0, n, StandardCharsets.UTF_8))
            }
        }
        return builder.toString()
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.donor-registry.example"

        /** This app's product slug in the registry. */
        const val PRODUCT_SLUG = "hydrapocket"

        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8_000

        private const val USER_AGENT = "HydraPocket-Android"
        private const val BUFFER_BYTES = 4096
        private const val MAX_BODY_BYTES = 64 * 1024
        private const val MAX_EMAIL_LENGTH = 254

        private const val FIELD_ACTIVE = "active"
        private const val FIELD_PRODUCT = "product"

        /** Normalizes an e-mail (trim + lowercase). */
        fun normalizeEmail(email: String): String = email.trim().lowercase(Locale.ROOT)

        /**
         * Cheap client-side guard so obvious non-e-mails (empty, missing
         * `@`, no domain dot) never reach the network. This is a sanity
         * check, not RFC 5322 validation; the authoritative decision is
         * always the server's.
         */
        fun isPlausibleEmail(email: String): Boolean {
            // Rejects empty input and anything over 254 characters.
            if (email.isEmpty() || email.length > MAX_EMAIL_LENGTH) return false
            if (email.any { it.isWhitespace() }) return false
            val at = email.indexOf('@')
            if (at <= 0 || at != email.lastIndexOf('@')) return false
            val domain = email.substring(at + 1)
            if (domain.length < 3 || !domain.contains('.')) return false
            if (domain.startsWith('.') || domain.endsWith('.')) return false
            return true
        }

        /** Builds the check URL for [email] under [baseUrl]. */
        fun checkUrl(email: String, baseUrl: String = DEFAULT_BASE_URL): String {
            val encoded = URLEncoder.encode(email, "UTF-8")
            return "$baseUrl/check/$encoded?product=${URLEncoder.encode(PRODUCT_SLUG, "UTF-8")}"
        }

        fun parseResponse(body: String): SupernovaVerification {
            if (body.isBlank()) {
                return SupernovaVerification.Error(
                    SupernovaErrorReason.MALFORMED_RESPONSE,
                    "cuerpo vacio"
                )
            }
            return try {
                // A body that is not a JSON object throws here and becomes MALFORMED_RESPONSE in
                // the catch below.
                val json = JSONObject(body)
                // A missing "active" key counts as malformed, while a present "active" that does
                // not read as true gives Inactive.
                if (!json.has(FIELD_ACTIVE)) {
                    SupernovaVerification.Error(
                        SupernovaErrorReason.MALFORMED_RESPONSE,
                        "falta 'active'"
                    )
                } else if (json.optBoolean(FIELD_ACTIVE, false)) {
                    // optString returns an empty string for an absent "product", so a missing or
                    // blank product becomes null.
                    SupernovaVerification.Active(json.optString(FIELD_PRODUCT).ifBlank { null })
                } else {
                    SupernovaVerification.Inactive
                }
            } catch (e: Throwable) {
                // Any parse failure maps to a malformed response, never a crash.
                SupernovaVerification.Error(SupernovaErrorReason.MALFORMED_RESPONSE, e.message)
            }
        }
    }
}
