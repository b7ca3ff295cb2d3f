/*
 * Runs one Google sign-in at a time through Credential Manager and reports the outcome as a JSON
 * message through sendResponse. signIn checks the ids, stores a PendingRequest in activeRequest
 * and launches a coroutine that asks for a Google ID token. The coroutine then sends the token or
 * a mapped error code through complete or completeError. activeRequest is the shared slot: the
 * first of the coroutine, cancel or release to clear it decides the request's fate, and identity
 * checks stop an old coroutine from answering or freeing a newer request.
 */
package com.torritia.app

import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class GoogleSignInController(
    private val activity: ComponentActivity,
    private val sendResponse: (JSONObject) -> Unit,
    private val isTrustedPage: () -> Boolean
) {
    /**
     * Pairs the caller's id with the coroutine serving it; job is filled in right after launch so
     * cancel can stop it.
     */
    private class PendingRequest(val id: String, var job: Job? = null)

    /**
     * SupervisorJob keeps one failed sign-in from cancelling the scope, and the main dispatcher
     * runs the coroutine's reads and writes of activeRequest on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val credentialManager = CredentialManager.create(activity)
    private var activeRequest: PendingRequest? = null
    /**
     * Set only by release and never cleared, so canRespond stays false from then on.
     */
    private var released = false

    fun signIn(requestId: String, clientId: String) {
        // A blank id or one longer than 128 characters is dropped and no reply is sent.
        if (!canRespond() || requestId.isBlank() || requestId.length > MAX_REQUEST_ID_LENGTH) {
            return
        }
        // Regex.matches needs the whole string to match, e.g.
        // "123-abc.apps.googleusercontent.com"; anything else gets google_configuration before
        // Credential Manager is called.
        if (!CLIENT_ID_PATTERN.matches(clientId)) {
            sendError(requestId, "google_configuration")
            return
        }
        // Only one request may be in flight; a second gets google_busy under its own id while the
        // first keeps running.
        if (activeRequest != null) {
            sendError(requestId, "google_busy")
            return
        }
        val pendingRequest = PendingRequest(requestId)
        activeRequest = pendingRequest
        pendingRequest.job = scope.launch {
            try {
                val googleIdOption = GetSignInWithGoogleOption.Builder(clientId).build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()
                // Suspends until the user picks an account or the call fails; cancelling the job
                // interrupts it here.
                val response = credentialManager.getCredential(activity, request)
                val credential = response.credential
                // Only a Google ID token credential is accepted; any other credential is reported
                // as google_invalid_response.
                if (
                    credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    complete(
                        pendingRequest,
                        JSONObject().put("credential", googleCredential.idToken)
                    )
                } else {
                    completeError(pendingRequest, "google_invalid_response")
                }
            } catch (cause: GetCredentialCancellationException) {
                completeError(pendingRequest, "canceled")
            } catch (cause: NoCredentialException) {
                completeError(pendingRequest, "google_unavailable")
            } catch (cause: GetCredentialProviderConfigurationException) {
                completeError(pendingRequest, "google_configuration")
            } catch (cause: GetCredentialUnsupportedException) {
                completeError(pendingRequest, "google_unavailable")
            } catch (cause: GoogleIdTokenParsingException) {
                completeError(pendingRequest, "google_invalid_response")
            } catch (cause: CancellationException) {
                // Let coroutine cancellation propagate.
                throw cause
            } catch (cause: GetCredentialException) {
                completeError(pendingRequest, "google_failed")
            } catch (cause: IllegalArgumentException) {
                // Any IllegalArgumentException thrown in the try block is reported as a
                // configuration problem.
                completeError(pendingRequest, "google_configuration")
            } catch (cause: Exception) {
                completeError(pendingRequest, "google_failed")
            } finally {
                // Identity check: after cancel, a new signIn may already own the slot, and this
                // old coroutine must not clear it.
                if (activeRequest === pendingRequest) {
                    activeRequest = null
                }
            }
        }
    }

    fun cancel(requestId: String? = null) {
        // A null requestId cancels whatever is active; a non-null one cancels only the matching
        // request.
        val pendingRequest = activeRequest ?: return
        if (requestId != null && requestId != pendingRequest.id) {
            return
        }
        // Clearing the slot before cancelling makes the coroutine's complete and completeError
        // calls return early, so a cancelled request gets no reply.
        activeRequest = null
        pendingRequest.job?.cancel()
    }

    fun cancelAll() {
        cancel()
    }

    fun release() {
        released = true
        cancelAll()
        // Cancels every coroutine still in the scope.
        scope.cancel()
    }

    private fun complete(request: PendingRequest, result: JSONObject) {
        if (activeRequest !== request) {
            return
        }
        // The slot is freed before canRespond is checked, so a dropped reply still lets the next
        // signIn proceed.
        activeRequest = null
        if (!canRespond()) {
            return
        }
        // Success shape: {"id": ..., "ok": true, "result": {"credential": token}}.
        sendResponse(
            JSONObject()
                .put("id", request.id)
                .put("ok", true)
                .put("result", result)
        )
    }

    private fun completeError(request: PendingRequest, code: String) {
        if (activeRequest !== request) {
            return
        }
        activeRequest = null
        sendError(request.id, code)
    }

    private fun sendError(id: String, code: String) {
        if (!canRespond()) {
            return
        }
        // Error shape: {"id": ..., "ok": false, "error": {"code": ...}}.
        sendResponse(
            JSONObject()
                .put("id", id)
                .put("ok", false)
                .put("error", JSONObject().put("code", code))
        )
    }

    /**
     * Replies go out only while the controller is not released, the activity is neither finishing
     * nor destroyed, and isTrustedPage returns true.
     */
    private fun canRespond(): Boolean {
        return !released &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            isTrustedPage()
    }

    private companion object {
        const val MAX_REQUEST_ID_LENGTH = 128
        val CLIENT_ID_PATTERN = Regex("[A-Za-z0-9_-]{1,230}\\.apps\\.googleusercontent\\.com")
    }
}
