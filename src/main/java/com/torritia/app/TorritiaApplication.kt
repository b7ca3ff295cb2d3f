/*
 * Holds the process-wide analytics sink, which falls back to UnavailableNativeAnalytics if
 * creating the real sink throws.
 */
package com.torritia.app

import android.app.Application

class TorritiaApplication : Application() {
    var nativeAnalytics: NativeAnalyticsSink = UnavailableNativeAnalytics
        private set

    override fun onCreate() {
        super.onCreate()
        nativeAnalytics = try {
            createNativeAnalyticsSink(this)
        } catch (e: Exception) {
            UnavailableNativeAnalytics
        }
    }
}
