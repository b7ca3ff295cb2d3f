/*
 * Abstracts a store's billing operations, each reporting through its callback a Result holding
 * JSON or a failure; close releases the client.
 */
package com.torritia.app

import org.json.JSONObject

internal interface StoreBillingClient {
    fun products(productIds: List<String>, callback: (Result<JSONObject>) -> Unit)
    fun purchase(productId: String, payload: String, callback: (Result<JSONObject>) -> Unit)
    fun consume(purchaseToken: String, callback: (Result<JSONObject>) -> Unit)
    fun restore(callback: (Result<JSONObject>) -> Unit)
    fun close()
}
