/*
 * Routes billing requests, each tagged with an id, to a store billing client and answers every one
 * through the reply callback with either a JSON result or an error code. handle runs the
 * availability, configuration and busy checks and validates the request fields. It then records
 * the id as pending, arms a 45-second timeout for every type except purchases, and starts the
 * client call, whose callback is reposted to the main looper. finish clears the pending state and
 * sends the reply, while close marks the bridge closed so later results are dropped. The top-level
 * helpers build product and purchase-evidence JSON.
 */
package com.torritia.app

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class StoreBillingBridge(
    private val activity: ComponentActivity,
    private val reply: (String, JSONObject?, String?) -> Unit,
) {
    val supported = "origin" in setOf("bazaar", "myket")

    private var client: StoreBillingClient? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Id of the single request in flight. While it is set, new calls get billing_busy, and finish
     * accepts only a result whose id matches it.
     */
    private var pendingId: String? = null
    private var closed = false
    private var timeout: Runnable? = null

    fun handle(id: String, request: JSONObject) {
        if (!supported) return reply(id, null, "billing_unavailable")
        if (closed || activity.isFinishing || activity.isDestroyed) {
            return reply(id, null, "billing_unavailable")
        }
        if (!configured()) return reply(id, null, "billing_not_configured")
        if (pendingId != null) return reply(id, null, "billing_busy")
        val type = request.optString("type")
        val productId = request.optString("productId")
        val payload = request.optString("payload")
        val token = request.optString("purchaseToken")
        // productIds must be a JSONArray of 1 to 50 entries, and any other size yields an empty
        // list that fails validation. Non-string entries become empty strings, which
        // validProductId rejects.
        val ids =
            if (request.opt("productIds") is JSONArray) {
                request.getJSONArray("productIds").takeIf { it.length() in 1..50 }?.let { array ->
                    List(array.length()) { index ->
                        (array.opt(index) as? String).orEmpty()
                    }
                }.orEmpty()
            } else {
                emptyList()
            }
        val valid = when (type) {
            "billing.products" -> ids.isNotEmpty() && ids.all(StoreBillingValues::validProductId)
            "billing.purchase" -> StoreBillingValues.validProductId(productId) &&
                StoreBillingValues.validPayload(payload)
            "billing.consume" -> StoreBillingValues.validPurchaseToken(token)
            "billing.restore" -> true
            else -> false
        }
        if (!valid) return reply(id, null, "billing_invalid_request")

        pendingId = id
        // Purchases get no timeout, so a purchase stays pending until the client calls back or
        // close runs.
        if (type != "billing.purchase") {
            val timeoutCallback = Runnable {
                // A timeout that fires after this request has already finished does nothing.
                // Otherwise the client is closed and dropped, so the next request creates a new
                // one.
                if (pendingId == id) {
                    try {
                        client?.close()
                    } catch (_: Throwable) {
                    }
                    client = null
                    finish(id, billingFailure("billing_timeout"))
                }
            }
            handler.postDelayed(timeoutCallback, 45_000)
            timeout = timeoutCallback
        }
        try {
            // The client is created lazily and reused across requests until a timeout or close
            // discards it.
            val current = client ?: createStoreBillingClient(activity).also { client = it }
            // Results are posted to the main looper, so finish runs on the same thread as the
            // timeout callback.
            val done: (Result<JSONObject>) -> Unit = { result ->
                handler.post { finish(id, result) }
            }
            when (type) {
                "billing.products" -> current.products(ids.distinct(), done)
                "billing.purchase" -> current.purchase(productId, payload, done)
                "billing.consume" -> current.consume(token, done)
                "billing.restore" -> current.restore(done)
            }
        } catch (_: Exception) {
            // A failure while creating the client or starting the call still goes through finish,
            // so pendingId and the timeout are cleared.
            finish(id, billingFailure("billing_unavailable"))
        }
    }

    // Billing counts as configured only when the store public key parses as an RSA key.
    private fun configured() = try {
        KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode("")))
        true
    } catch (_: Throwable) {
        false
    }

    private fun finish(id: String, result: Result<JSONObject>) {
        // Drops results that arrive after close and late or repeated results for a finished
        // request, so each id gets at most one reply.
        if (closed || pendingId != id) return
        timeout?.let(handler::removeCallbacks)
        timeout = null
        pendingId = null
        val value = result.getOrElse {
            // A StoreBillingException passes its own code through, and any other failure becomes
            // billing_failed.
            return reply(id, null, (it as? StoreBillingException)?.code ?: "billing_failed")
        }
        // The limit applies to the serialized JSON. For example, a result of 60,001 characters is
        // replaced by billing_response_too_large.
        if (value.toString().length > 60_000) reply(id, null, "billing_response_too_large")
        else reply(id, value, null)
    }

    fun close() {
        // Once closed, the bridge stays closed: handle refuses new requests and finish ignores any
        // result still in flight.
        closed = true
        timeout?.let(handler::removeCallbacks)
        timeout = null
        pendingId = null
        try {
            client?.close()
        } catch (_: Throwable) {
        }
        client = null
    }
}

fun billingFailure(code: String): Result<Nothing> = Result.failure(StoreBillingException(code))

internal fun hasInstalledStore(activity: ComponentActivity, packageName: String): Boolean = try {
    activity.packageManager.getPackageInfo(packageName, 0)
    true
} catch (_: PackageManager.NameNotFoundException) {
    false
}

internal fun storeProduct(productId: String, title: String, price: String) = JSONObject()
    .put("productId", productId)
    .put("title", title)
    .put("price", price)
    .put("priceRial", StoreBillingValues.priceRial(price) ?: JSONObject.NULL)

internal fun storeEvidence(
    store: String,
    productId: String,
    packageName: String,
    token: String,
    payload: String,
    originalJson: String,
    signature: String,
) = JSONObject()
    .put("store", store)
    .put("productId", productId)
    .put("packageName", packageName)
    .put("purchaseToken", token)
    .put("payload", payload)
    .put("originalJson", originalJson)
    .put("signature", signature)
