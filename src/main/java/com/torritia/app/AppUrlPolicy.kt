/*
 * Decides which URLs stay inside the app and which may be handed to other apps, judged against one
 * https base URL. The constructor rejects any base that is not a bare https host on the default
 * port, then builds a lowercase origin from it. isInternal and initialUrl compare candidates with
 * that host, while canOpenExternally filters by scheme, user gesture and the bank-checkout flag.
 * All three go through parse, which returns null instead of throwing.
 */
package com.torritia.app

import java.net.URI
import java.util.Locale

class AppUrlPolicy(baseUrl: String, private val allowBankCheckout: Boolean = true) {
    private val base = parse(baseUrl) ?: error("Invalid application URL")

    val origin: String

    init {
        require(
            base.scheme == "https" &&
                base.host != null &&
                base.rawUserInfo == null &&
                base.port in listOf(-1, 443) &&
                base.path in listOf("", "/") &&
                base.rawQuery == null &&
                base.rawFragment == null
        )
        origin = "https://${base.host!!.lowercase(Locale.ROOT)}"
    }

    fun isInternal(url: String?): Boolean {
        val candidate = parse(url) ?: return false
        return candidate.scheme.equals("https", ignoreCase = true) &&
            candidate.host.equals(base.host, ignoreCase = true) &&
            candidate.port in listOf(-1, 443) &&
            candidate.rawUserInfo == null
    }

    fun initialUrl(incoming: String?): String =
        if (isInternal(incoming)) incoming!! else "$origin/"

    fun canOpenExternally(url: String, userGesture: Boolean): Boolean {
        val candidate = parse(url) ?: return false
        if (candidate.rawUserInfo != null) return false
        val host = candidate.host?.lowercase(Locale.ROOT)
        // Bank payment gateway hosts are only handed off when bank checkout is allowed.
        if (!allowBankCheckout && (host == "shaparak.ir" || host?.endsWith(".shaparak.ir") == true)) return false
        return when (candidate.scheme?.lowercase(Locale.ROOT)) {
            "tg", "tel", "mailto", "whatsapp" -> userGesture && candidate.rawSchemeSpecificPart.isNullOrBlank().not()
            "http", "https" -> candidate.host?.isNotBlank() == true
            else -> false
        }
    }

    private fun parse(url: String?): URI? {
        // Blank input, more than 8,192 chars, spaces, control chars or backslashes yield null
        // before URI sees them, and syntax errors also yield null.
        if (url.isNullOrBlank() || url.length > 8_192 || url.any { it.code <= 0x20 || it == '\\' }) return null
        return try {
            URI(url)
        } catch (e: Exception) {
            null
        }
    }
}
