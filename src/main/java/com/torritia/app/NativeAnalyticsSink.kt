/*
 * Analytics backend that NativeAnalyticsPolicy switches on or off and sends screen names to.
 */
package com.torritia.app

interface NativeAnalyticsSink {
    val available: Boolean

    fun setCollectionEnabled(enabled: Boolean)

    fun recordScreen(screenName: String)
}
