/*
 * Builds the NativeAnalyticsSink as a FirebaseNativeAnalytics bound to the given context.
 */
package com.torritia.app

import android.content.Context

internal fun createNativeAnalyticsSink(context: Context): NativeAnalyticsSink {
    return FirebaseNativeAnalytics(context)
}
