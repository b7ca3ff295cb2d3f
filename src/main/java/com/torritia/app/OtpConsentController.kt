/*
 * Runs one SMS user-consent request at a time for a web page, identified by its request id, and
 * answers that page with JSON through sendResponse. start registers the SMS_RETRIEVED receiver,
 * posts a timeout and starts SmsRetriever. When a success broadcast arrives, the receiver hands
 * the consent intent to launchConsent. The caller must then pass the activity result to
 * onConsentResult. That method pulls a single 4-digit code out of the message. pendingRequestId,
 * consentRequestId and consentInFlight are shared state. complete clears them through release and
 * responds at most once per pending request. A page that is not trusted gets silence instead of a
 * response.
 */
package com.torritia.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONObject

/** Owns SmsRetriever lifetime so the one-shot consent broadcast can never outlive its native caller. */
class OtpConsentController(
    private val activity: ComponentActivity,
    private val sendResponse: (JSONObject) -> Unit,
    private val isTrustedPage: () -> Boolean,
    private val launchConsent: (Intent) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var pendingRequestId: String? = null
    private var consentRequestId: String? = null
    private var consentInFlight = false
    private var receiverRegistered = false
    /**
     * Fires after CONSENT_TIMEOUT_MS (300,000 ms, five minutes). It answers "timeout" only if a
     * request is still pending.
     */
    private val timeout = Runnable { complete(null, "timeout") }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION || pendingRequestId == null) return
            if (!isTrustedPage()) return release()
            when (IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_STATUS, Status::class.java)?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Ignores duplicate success broadcasts while a consent screen is already
                    // showing.
                    if (consentInFlight) return
                    val consentIntent =
                        IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                    if (consentIntent == null) return complete(null, "unavailable")
                    consentInFlight = true
                    consentRequestId = pendingRequestId
                    // Unregistering first stops later broadcasts from launching a second consent
                    // screen. pendingRequestId stays set so onConsentResult can match the result.
                    unregisterReceiver()
                    try {
                        launchConsent(consentIntent)
                    } catch (_: RuntimeException) {
                        consentInFlight = false
                        consentRequestId = null
                        complete(null, "unavailable")
                    }
                }
                CommonStatusCodes.TIMEOUT -> complete(null, "timeout")
                else -> complete(null, "unavailable")
            }
        }
    }

    fun start(requestId: String) {
        if (!isTrustedPage() || !REQUEST_ID.matches(requestId)) return
        // A consent screen that is showing is not replaced; the new id gets "busy" instead.
        if (consentInFlight) return respond(requestId, null, "busy")
        // Any earlier pending request is answered "cancelled" before its state is reused.
        cancel(null)
        pendingRequestId = requestId
        try {
            ContextCompat.registerReceiver(
                activity,
                receiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED,
            )
            receiverRegistered = true
            // Posted only after registration succeeds. A throw here or below falls to
            // complete("unavailable").
            handler.postDelayed(timeout, CONSENT_TIMEOUT_MS)
            SmsRetriever.getClient(activity).startSmsUserConsent(null)
                .addOnSuccessListener {
                    // Stale callbacks from an earlier start are dropped by comparing ids.
                    if (pendingRequestId == requestId && !consentInFlight && isTrustedPage()) {
                        sendResponse(JSONObject().put("id", requestId).put("event", "otp").put("type", "ready"))
                    }
                }
                .addOnFailureListener {
                    if (pendingRequestId == requestId && !consentInFlight) complete(null, "unavailable")
                }
        } catch (_: RuntimeException) {
            complete(null, "unavailable")
        }
    }

    fun cancel(requestId: String?) {
        // A null id cancels whatever is pending. An id that does not match is ignored.
        if (requestId != null && requestId != pendingRequestId) return
        complete(null, "cancelled")
    }

    fun onConsentResult(resultCode: Int, data: Intent?) {
        if (!consentInFlight) return
        val finishedId = consentRequestId
        consentInFlight = false
        consentRequestId = null
        // Drops the result if the request changed while the consent screen was open.
        if (pendingRequestId == null || pendingRequestId != finishedId) return
        if (!isTrustedPage()) return release()
        if (resultCode != Activity.RESULT_OK) return complete(null, "cancelled")
        val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: ""
        // Map Persian and Arabic-Indic digits to ASCII digits before matching.
        val normalized = buildString(message.length) {
            for (c in message) {
                append(
                    when (c) {
                        in '\u06F0'..'\u06F9' -> c - 1728
                        in '\u0660'..'\u0669' -> c - 1584
                        else -> c
                    },
                )
            }
        }
        // Accepts exactly one distinct 4-digit run. "1234 ... 1234" gives 1234. "1234 5678" gives
        // null. "12345" matches nothing because of the lookarounds.
        val code = CODE.findAll(normalized).map { it.value }.distinct().toList().singleOrNull()
        if (code == null) complete(null, "code-not-found") else complete(code, null)
    }

    fun onBackground() {
        // While consent is in flight, backgrounding does not cancel, so onConsentResult can still
        // deliver the code.
        if (!consentInFlight) cancel(null)
    }

    /**
     * Drops the pending state without sending a response. It leaves consentInFlight untouched.
     */
    fun release() {
        pendingRequestId = null
        handler.removeCallbacks(timeout)
        unregisterReceiver()
    }

    private fun complete(code: String?, error: String?) {
        // Returns if nothing is pending, so repeated completions send at most one response per
        // request.
        val requestId = pendingRequestId ?: return
        release()
        respond(requestId, code, error)
    }

    private fun respond(requestId: String, code: String?, error: String?) {
        if (!isTrustedPage()) return
        // The result is {id, ok:true, result:{code}} or {id, ok:false, error}.
        sendResponse(JSONObject()
            .put("id", requestId)
            .put("ok", code != null)
            .also { if (code != null) it.put("result", JSONObject().put("code", code)) else it.put("error", error ?: "unavailable") })
    }

    private fun unregisterReceiver() {
        // The flag stops a second unregister, which Android rejects with IllegalArgumentException.
        if (!receiverRegistered) return
        receiverRegistered = false
        activity.unregisterReceiver(receiver)
    }

    private companion object {
        const val CONSENT_TIMEOUT_MS = 300_000L
        /**
         * Between 1 and 120 characters from this set; anything else makes start do nothing.
         */
        val REQUEST_ID = Regex("[A-Za-z0-9._:-]{1,120}")
        val CODE = Regex("(?<![0-9])[0-9]{4}(?![0-9])")
    }
}
