// Stand-in for the device's credential service (Google's sign-in), which this host does not have:
// a Robolectric shadow of the framework CredentialManager, for the tests only. It answers a Google
// sign-in request, later on the main thread as a person picking an account would, with a Google ID
// token credential for the requested client id, so that androidx.credentials and googleid run for
// real. It is not Google's service and signs nothing.
package com.torritia.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class CredentialManagerStandIn {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        Handler(Looper.getMainLooper()).post {
            if (cancellationSignal?.isCanceled == true) return@post
            if (option == null) {
                executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)) }
                return@post
            }
            val clientId = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData).serverClientId
            val credential = GoogleIdTokenCredential.Builder()
                .setId(ACCOUNT)
                .setIdToken(idToken(clientId))
                .build()
            executor.execute {
                callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
            }
        }
    }

    /** An unsigned token in the ID token's form, naming the client id it was asked for. */
    private fun idToken(clientId: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val claims = JSONObject().put("iss", "stand-in").put("aud", clientId).put("sub", ACCOUNT)
        return encoder.encodeToString(header.toString().toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + "."
    }

    companion object {
        const val ACCOUNT = "reader@example.com"
    }
}
