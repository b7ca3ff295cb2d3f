/*
 * Keeps a 4-second budget that drains only while the splash is visible. For example, 1500 ms
 * visible and then hidden leaves 2500 ms, and startVideo refills the budget to the full 4000 ms.
 */
package com.torritia.app

/** Tracks only time during which the splash art is actually rendered. */
class SplashDisplayTime {
    private var visibleSince: Long? = null
    private var remainingMs = MINIMUM_MS

    fun setVisible(visible: Boolean, now: Long) {
        if (visible) {
            if (visibleSince == null) {
                visibleSince = now
            }
        } else {
            remainingMs = remainingAt(now)
            visibleSince = null
        }
    }

    fun startVideo(now: Long) {
        remainingMs = MINIMUM_MS
        // The clock restarts only if the splash is already visible, so time spent hidden never
        // counts against the refilled budget.
        if (visibleSince != null) {
            visibleSince = now
        }
    }

    fun remainingAt(now: Long): Long {
        val visibleElapsed = visibleSince?.let { now - it } ?: 0L
        return (remainingMs - visibleElapsed).coerceAtLeast(0L)
    }

    private companion object {
        const val MINIMUM_MS = 4_000L
    }
}
