/*
 * Each call to start checks the session id, aborts any earlier session, and then does one of two
 * things: it begins listening right away, or it parks the new session until
 * onAudioPermissionResult reports the RECORD_AUDIO outcome. Recognizer callbacks, stop errors,
 * abort and onBackground all end in finish. finish emits an optional error event and then an end
 * event, clears current and tears down the recognizer. Every outgoing event goes through emit,
 * which drops it unless that exact session object is still current and isTrustedPage() returns
 * true. release ends the current session without emitting anything.
 */
package com.torritia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Owns at most one Android SpeechRecognizer session at a time and reports its
 * progress as "speech" events while the page is trusted.
 */
class SpeechRecognitionController(
    private val activity: ComponentActivity,
    private val sendEvent: (JSONObject) -> Unit,
    private val isTrustedPage: () -> Boolean,
    private val requestAudioPermission: () -> Unit
) {
    private companion object {
        /**
         * Ids must be 1 to 120 letters, digits, dots, underscores, colons or hyphens, so an id
         * containing a space makes start return without any event.
         */
        private val SESSION_ID = Regex("[A-Za-z0-9._:-]{1,120}")
    }

    /**
     * Sessions are compared by identity, so a new start that reuses an id still gets a distinct
     * object, and callbacks from the old one are dropped.
     */
    private class Session(val id: String) {
        var recognizer: SpeechRecognizer? = null
        /**
         * True only between the permission request and its result; stop checks it because no
         * recognizer exists yet.
         */
        var waitingForPermission = false
    }

    private var current: Session? = null
    /**
     * This flag is shared across sessions, so a second start while the dialog is pending fails
     * with not-allowed instead of requesting again.
     */
    private var permissionRequestInFlight = false

    fun start(sessionId: String) {
        if (!isTrustedPage() || !SESSION_ID.matches(sessionId)) return
        current?.let { finish(it, "aborted") }

        val session = Session(sessionId)
        // current is set before the availability check because finish only reports the session
        // that is current.
        current = session
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            finish(session, "service-not-allowed")
            return
        }
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startListening(session)
        } else if (permissionRequestInFlight) {
            finish(session, "not-allowed")
        } else {
            session.waitingForPermission = true
            permissionRequestInFlight = true
            try {
                requestAudioPermission()
            } catch (_: RuntimeException) {
                // The flag is reset so a later start can ask again.
                permissionRequestInFlight = false
                finish(session, "not-allowed")
            }
        }
    }

    fun onAudioPermissionResult(granted: Boolean) {
        // The flag is cleared even when no session is waiting, so a late result still unblocks
        // future requests.
        permissionRequestInFlight = false
        val session = current ?: return
        // Only the session that asked acts on the result; any session started since then either
        // never waited or has already ended.
        if (!session.waitingForPermission) return
        session.waitingForPermission = false
        if (!isTrustedPage()) {
            // Ends silently, since emit would drop events for this page anyway.
            release()
            return
        }
        if (granted) startListening(session) else finish(session, "not-allowed")
    }

    fun stop(sessionId: String) {
        val session = current?.takeIf { it.id == sessionId } ?: return
        if (session.waitingForPermission) {
            finish(session, "aborted")
            return
        }
        // stopListening only requests a stop; the session ends later through onResults or onError,
        // and both reach finish.
        try {
            session.recognizer?.stopListening()
        } catch (_: RuntimeException) {
            finish(session, "audio-capture")
        }
    }

    fun abort(sessionId: String) {
        current?.takeIf { it.id == sessionId }?.let { finish(it, "aborted") }
    }

    fun onBackground() {
        // Unlike release, this reports aborted and end to the page.
        current?.let { finish(it, "aborted") }
    }

    fun release() {
        val session = current ?: return
        // current is cleared first so that no later callback or emit can report on this session.
        current = null
        destroyRecognizer(session)
    }

    private fun startListening(session: Session) {
        // The session may have been replaced, or the page may have changed, while the permission
        // dialog was open.
        if (!isCurrent(session)) return
        try {
            val recognizer = SpeechRecognizer.createSpeechRecognizer(activity)
            session.recognizer = recognizer
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) = emit(session, "start")
                override fun onBeginningOfSpeech() = emit(session, "speechstart")
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit

                override fun onPartialResults(partialResults: Bundle?) {
                    sendResult(session, partialResults, isFinal = false)
                }

                override fun onResults(results: Bundle?) {
                    // A stale final result is not sent; finish without an error emits only end.
                    if (!isCurrent(session)) return
                    sendResult(session, results, isFinal = true)
                    finish(session)
                }

                override fun onError(error: Int) = finish(session, errorName(error))
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                // Only one hypothesis is requested, and sendResult reads only the first entry.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            recognizer.startListening(intent)
        } catch (_: SecurityException) {
            finish(session, "not-allowed")
        } catch (_: RuntimeException) {
            finish(session, "service-not-allowed")
        }
    }

    private fun sendResult(session: Session, result: Bundle?, isFinal: Boolean) {
        // A null bundle, a missing or empty list, or whitespace-only text yields an empty string
        // and sends nothing; text longer than 500 characters is cut after trimming.
        val transcript = result
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            ?.take(500)
            .orEmpty()
        if (transcript.isEmpty()) return
        emit(session, "result") {
            put("transcript", transcript)
            put("isFinal", isFinal)
        }
    }

    private fun finish(session: Session, error: String? = null) {
        // Later calls for an ended session do nothing, so onError after abort cannot emit a second
        // end; events are sent before current is cleared because emit requires the session to be
        // current.
        if (current != session) return
        error?.let { emit(session, "error") { put("error", it) } }
        emit(session, "end")
        current = null
        destroyRecognizer(session)
    }

    private fun destroyRecognizer(session: Session) {
        val recognizer = session.recognizer
        // Nulling the field first makes a second call a no-op; destroy runs in finally, so it
        // still happens if cancel throws.
        session.recognizer = null
        if (recognizer != null) {
            try {
                recognizer.cancel()
            } catch (_: RuntimeException) {
            } finally {
                try {
                    recognizer.destroy()
                } catch (_: RuntimeException) {
                }
            }
        }
    }

    /**
     * isTrustedPage() is checked again on every call, not just when the session starts.
     */
    private fun isCurrent(session: Session) = current === session && isTrustedPage()

    private fun emit(
        session: Session,
        type: String,
        extra: JSONObject.() -> Unit = {}
    ) {
        if (!isCurrent(session)) return
        // For example, an error event carries event "speech", sessionId, type "error" and error
        // "network".
        sendEvent(
            JSONObject().apply {
                put("event", "speech")
                put("sessionId", session.id)
                put("type", type)
                extra()
            }
        )
    }

    /**
     * Any platform code not listed here maps to service-not-allowed.
     */
    private fun errorName(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "audio-capture"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "not-allowed"
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "network"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language-not-supported"
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-speech"
        else -> "service-not-allowed"
    }
}
