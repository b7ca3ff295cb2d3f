/*
 * Drives Google sign-in through the page bridge with the CredentialManagerStandIn shadow
 * installed, and reads every reply through RecordingWebView. It checks that only one sign-in runs
 * at a time, that the answer carries an ID token for the requested client ID, that a badly formed
 * client ID is refused, and that a cancel frees the slot without any reply.
 */
package com.torritia.app

import android.os.Looper
import com.torritia.stubs.CredentialManagerStandIn
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, CredentialManagerStandIn::class])
class GoogleSignInTest {
    private val activity = launchApp().get()
    private val clientId = "1234-abc.apps.googleusercontent.com"

    @Test
    fun signInAnswersTheIdTokenAndASecondOneWhileItRunsIsBusy() {
        activity.post("""{"id":"s1","type":"google.signIn","clientId":"$clientId"}""")
        activity.post("""{"id":"s2","type":"google.signIn","clientId":"$clientId"}""")
        // The second request is answered at once with google_busy while the first still waits on
        // the main looper, so that refusal is the only message sent so far.
        assertEquals("""{"id":"s2","ok":false,"error":{"code":"google_busy"}}""", activity.received().single().toString())

        // Running the queued main-looper work lets the first sign-in finish and reply.
        shadowOf(Looper.getMainLooper()).idle()
        val reply = activity.received().last()
        assertEquals("s1", reply.getString("id"))
        assertTrue(reply.getBoolean("ok"))
        val token = reply.getJSONObject("result").getString("credential")
        // The credential is a dot-separated token whose second part is base64url JSON claims; its
        // aud must equal the client ID that was sent.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        assertEquals(clientId, claims.getString("aud"))
    }

    @Test
    fun malformedClientIdIsAConfigurationError() {
        // Unlike the accepted ID, this one lacks the .apps.googleusercontent.com ending, and it is
        // refused before any looper work runs.
        activity.post("""{"id":"s1","type":"google.signIn","clientId":"1234-abc.example.com"}""")
        assertEquals("""{"id":"s1","ok":false,"error":{"code":"google_configuration"}}""", activity.received().single().toString())
    }

    @Test
    fun cancelledSignInAnswersNothingAndFreesTheSlot() {
        activity.post("""{"id":"s1","type":"google.signIn","clientId":"$clientId"}""")
        activity.post("""{"id":"s1","type":"google.cancel"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled sign-in sends nothing at all, not even an error.
        assertTrue(activity.received().isEmpty())

        activity.post("""{"id":"s3","type":"google.signIn","clientId":"$clientId"}""")
        shadowOf(Looper.getMainLooper()).idle()
        // The new sign-in succeeds rather than getting google_busy, which shows the cancel
        // released the slot.
        assertEquals("s3", activity.received().single().getString("id"))
    }
}
