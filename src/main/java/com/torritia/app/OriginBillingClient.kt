/*
 * Billing factory that never returns a client: every call throws
 * StoreBillingException("billing_unavailable").
 */
package com.torritia.app

import androidx.activity.ComponentActivity

@Throws(StoreBillingException::class)
internal fun createStoreBillingClient(activity: ComponentActivity): StoreBillingClient {
    throw StoreBillingException("billing_unavailable")
}
