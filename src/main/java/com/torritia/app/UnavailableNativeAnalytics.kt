package com.torritia.app

/**
 * No-op analytics sink that reports itself as unavailable.
 */
internal object UnavailableNativeAnalytics : NativeAnalyticsSink {
    /**
     * Reports false so callers know nothing is recorded.
     */
    override val available = false
    override fun setCollectionEnabled(enabled: Boolean) {}
    override fun recordScreen(screenName: String) {}
}
