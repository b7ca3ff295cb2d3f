/*
 * Runs speech sessions through the page bridge against Robolectric's SpeechRecognizer shadow. Page
 * messages are tagged with a sessionId, and the replies are condensed into event names such as
 * "start" or "error:aborted". The tests show the start, result and end order of a session, the
 * errors for a missing recognition service or a denied microphone, the abort when the app goes to
 * the background, and how recognizer errors are named for the page.
 */
package com.torritia.app

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SpeechRecognitionTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device's recognition service and microphone. */
    private fun installRecognizer(micAllowed: Boolean) {
        val service = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        if (micAllowed) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Each message as its type, followed by ":" and its error when one is present.
     */
    private fun MainActivity.events() = received().map { it.getString("type") + (it.optString("error").let { e -> if (e.isEmpty()) "" else ":$e" }) }

    @Test
    fun aSessionSendsStartItsFinalTranscriptAndEnd() {
        installRecognizer(micAllowed = true)
        val activity = launchApp().get()
        // Speech messages carry a sessionId instead of an id.
        activity.post("""{"sessionId":"v1","type":"speech.start"}""")
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply {
            // Only the first alternative is used, with its surrounding spaces trimmed.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("  داستان شب  ", "other"))
        })
        // Ready-for-speech sends start, the results send one final result, and then end follows.
        assertEquals(listOf("start", "result", "end"), activity.events())
        val result = activity.received()[1]
        assertEquals("v1", result.getString("sessionId"))
        assertEquals("داستان شب", result.getString("transcript"))
        assertTrue(result.getBoolean("isFinal"))
    }

    @Test
    fun aDeniedMicrophoneIsNotAllowedAndNoServiceIsServiceNotAllowed() {
        val activity = launchApp().get()
        activity.post("""{"sessionId":"v1","type":"speech.start"}""")
        // Without a recognition service the session fails with service-not-allowed and ends, and
        // no microphone permission is asked for.
        assertEquals(listOf("error:service-not-allowed", "end"), activity.events())

        installRecognizer(micAllowed = false)
        activity.post("""{"sessionId":"v2","type":"speech.start"}""")
        // With a service but no microphone permission, the session asks for RECORD_AUDIO.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denied microphone adds not-allowed and end after the first session's events.
        assertEquals(listOf("error:service-not-allowed", "end", "error:not-allowed", "end"), activity.events())
    }

    @Test
    fun goingToTheBackgroundAbortsARunningSession() {
        installRecognizer(micAllowed = true)
        val controller = launchApp()
        controller.get().post("""{"sessionId":"v1","type":"speech.start"}""")
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Stopping the activity aborts the running session: the page gets an aborted error and
        // then end.
        controller.pause().stop()
        assertEquals(listOf("start", "error:aborted", "end"), controller.get().events())
        // The recognizer is destroyed as part of the abort.
        assertTrue(recognizer.isDestroyed)
    }

    @Test
    fun recognizerErrorsReachThePageByName() {
        installRecognizer(micAllowed = true)
        val activity = launchApp().get()
        activity.post("""{"sessionId":"v1","type":"speech.start"}""")
        // ERROR_NO_MATCH reaches the page as no-speech, followed by end.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(listOf("error:no-speech", "end"), activity.events())
    }
}
