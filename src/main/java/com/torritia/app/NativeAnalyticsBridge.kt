/*
 * Turns analytics requests in JSON form into calls on a NativeAnalyticsPolicy built around the
 * sink, and returns a small JSON result; requests with unexpected keys or wrong value types are
 * rejected.
 */
package com.torritia.app

import org.json.JSONObject

internal class NativeAnalyticsBridge(
    sink: NativeAnalyticsSink
) {
    private val policy = NativeAnalyticsPolicy(sink, true)

    val available: Boolean
        get() = policy.available

    fun handle(request: JSONObject): JSONObject {
        return when (request.optString("type")) {
            "analytics.configure" -> {
                // A key other than id, type and enabled, or an enabled that is not a Boolean, such
                // as the string "true", makes the request invalid, and an invalid request calls
                // configure(false).
                val validRequest = request.keys().asSequence().all { key ->
                    key == "id" || key == "type" || key == "enabled"
                } && request.opt("enabled") is Boolean
                JSONObject().put(
                    "enabled",
                    policy.configure(validRequest && request.optBoolean("enabled"))
                )
            }
            "analytics.screen" -> {
                val validRequest = request.keys().asSequence().all { key ->
                    key == "id" || key == "type" || key == "screenName"
                } && request.opt("screenName") is String
                // Because && short-circuits, record runs only for a valid request; unknown types
                // also return recorded false.
                JSONObject().put(
                    "recorded",
                    validRequest && policy.record(request.optString("screenName"))
                )
            }
            else -> JSONObject().put("recorded", false)
        }
    }

    fun disable() {
        policy.configure(false)
    }
}
