/*
 * Covers the SMS consent flow: the page starts a request, an SMS_RETRIEVED broadcast carries a
 * consent intent, the activity launches it for result, and the consent answer becomes the reply.
 * Main-looper idling is needed between steps for the controller's work to run. The tests check the
 * ready event, the extraction of a single code, the cancelled and code-not-found errors,
 * cancelling when the app goes to the background, and the five-minute timeout.
 */
package com.torritia.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.torritia.stubs.SmsRetrieverStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, SmsRetrieverStandIn::class])
class OtpConsentTest {
    private val controller = launchApp()
    private val activity = controller.get()
    /**
     * The broadcast hands over this intent, and the test checks that it is the one the activity
     * then launches for a result.
     */
    private val consentIntent = Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT")

    /** Starts a request, lets the SMS arrive and answers the consent prompt with [sms]. */
    private fun receiveCode(id: String, resultCode: Int, sms: String): String {
        activity.post("""{"id":"$id","type":"otp.start"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // Play services, which sends it, holds the permission that the receiver asks of a sender.
        shadowOf(activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // A successful status plus the consent intent, the two extras a retrieved-SMS broadcast
        // carries.
        activity.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentIntent),
        )
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consentIntent.action, prompt.intent.action)
        // The consent prompt's answer: the result code and the SMS text in its extra.
        shadowOf(activity).receiveResult(prompt.intent, resultCode, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
        // The last message sent is the final reply to this request.
        return activity.received().last().toString()
    }

    @Test
    fun startIsReadyAndTheConsentedSmsGivesItsCodeInAsciiDigits() {
        // The SMS writes the code in non-ASCII digits, and the reply gives it as "4821".
        val code = receiveCode("o1", Activity.RESULT_OK, "کد ورود شما: ۴۸۲۱")
        // Before the reply, start sends an event message with event "otp" and type "ready" rather
        // than an ok result.
        assertEquals("""{"id":"o1","event":"otp","type":"ready"}""", activity.received().first().toString())
        assertEquals("""{"id":"o1","ok":true,"result":{"code":"4821"}}""", code)
    }

    @Test
    fun aRefusedConsentOrAnSmsWithTwoCodesAnswersAnError() {
        // OTP errors are plain strings, not the code object that reply builds.
        assertEquals("""{"id":"o1","ok":false,"error":"cancelled"}""", receiveCode("o1", Activity.RESULT_CANCELED, "1234"))
        // An SMS with two digit groups is rejected rather than yielding either one.
        assertEquals("""{"id":"o2","ok":false,"error":"code-not-found"}""", receiveCode("o2", Activity.RESULT_OK, "1234 or 5678"))
    }

    @Test
    fun goingToTheBackgroundWithNoConsentOpenCancels() {
        activity.post("""{"id":"o1","type":"otp.start"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // The stop comes before any consent prompt was launched, so the request is cancelled.
        controller.pause().stop()
        assertEquals("""{"id":"o1","ok":false,"error":"cancelled"}""", activity.received().last().toString())
    }

    @Test
    fun noSmsWithinFiveMinutesTimesOut() {
        activity.post("""{"id":"o1","type":"otp.start"}""")
        // Five minutes of looper time with no SMS is enough to end the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals("""{"id":"o1","ok":false,"error":"timeout"}""", activity.received().last().toString())
    }
}
