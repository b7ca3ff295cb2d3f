/*
 * Carries a billing error code that the bridge forwards as its reply error.
 */
package com.torritia.app

class StoreBillingException(val code: String) : Exception(code)
