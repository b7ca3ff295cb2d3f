/*
 * Gates screen-view analytics on both the sink's availability and the release flag, and starts
 * with collection off. configure turns collection on only when it is available and requested. If
 * the sink throws, collection is forced back off. record forwards only names from the fixed set,
 * and only while enabled. A failed record switches collection off.
 */
package com.torritia.app

/** Keeps analytics disabled until release consent and reports only fixed public screen names. */
class NativeAnalyticsPolicy(
    private val sink: NativeAnalyticsSink,
    productionRelease: Boolean,
) {
    val available = sink.available && productionRelease
    private var enabled = false

    init {
        configure(false)
    }

    fun configure(requested: Boolean): Boolean {
        // Cleared first so that if the sink throws, record stays refused.
        enabled = false
        val next = available && requested
        return try {
            sink.setCollectionEnabled(next)
            enabled = next
            next
        } catch (_: Exception) {
            runCatching { sink.setCollectionEnabled(false) }
            false
        }
    }

    fun record(screenName: String): Boolean {
        if (!enabled || screenName !in screenNames) return false
        return try {
            sink.recordScreen(screenName)
            true
        } catch (_: Exception) {
            configure(false)
            false
        }
    }

    companion object {
        val screenNames = setOf(
            "intro", "login", "account", "stories", "story_category", "story", "series",
            "subscription", "receipt", "profile", "payments", "reading", "favorites",
            "complete_profile",
        )
    }
}
