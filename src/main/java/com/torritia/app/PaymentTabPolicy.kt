/*
 * Decides which URLs the payment tab may open and builds or recognizes the receipt route for an
 * invoice. parse screens every URL first. canOpen requires the exact checkout host, path and a
 * single token query. Receipt URLs must be internal to appOrigin and carry exactly invoiceId=<id>.
 */
package com.torritia.app

import java.net.URI

/** Accepts only Sep's tokenized checkout URL and the exact invoice receipt route. */
class PaymentTabPolicy(appOrigin: String) {
    private val appUrls = AppUrlPolicy(appOrigin)

    fun canOpen(url: String, invoiceId: Int): Boolean {
        if (invoiceId < 1) return false
        val uri = parse(url) ?: return false
        // A query of "token=abc" passes. "token=abc&x=1" fails because the regex must cover the
        // whole query and [^&]+ stops at '&'.
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("sep.shaparak.ir", ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null &&
            uri.rawFragment == null &&
            uri.rawPath == "/OnlinePG/SendToken" &&
            CHECKOUT_QUERY.matches(uri.rawQuery.orEmpty())
    }

    fun receiptUrl(invoiceId: Int): String? =
        invoiceId.takeIf { it > 0 }?.let { "${appUrls.origin}/dashboard/accounting/receipt?invoiceId=$it" }

    fun isReceiptFor(url: String, invoiceId: Int): Boolean {
        if (invoiceId < 1 || !appUrls.isInternal(url)) return false
        val uri = parse(url) ?: return false
        return uri.rawPath == "/dashboard/accounting/receipt" &&
            uri.rawFragment == null &&
            uri.rawQuery == "invoiceId=$invoiceId"
    }

    private fun parse(url: String): URI? {
        // Rejects blank input, input over 8192 characters, spaces, control characters and
        // backslashes before parsing. A syntax error also becomes null.
        if (url.isBlank() || url.length > 8192 || url.any { c -> c.code <= 0x20 || c == '\\' }) return null
        return try {
            URI(url)
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        val CHECKOUT_QUERY = Regex("token=[^&]+")
    }
}
