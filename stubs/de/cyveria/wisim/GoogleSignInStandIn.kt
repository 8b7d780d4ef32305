// Stand-in for Google sign-in (a sign-in service, not rebuilt here): a plain credential provider
// that Credential Manager finds the way it finds a real one, from a service's meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY. It answers Google ID token requests for the account
// a run has set, with an unsigned token made from the request; with none set, the user closes
// the sheet. Compiled with the tests, never into the app.
package de.cyveria.wisim

import android.app.Activity
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.util.Base64
import java.util.concurrent.Executor

import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    /** Answers later on the main looper, as a real provider does once the user has chosen. */
    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        requests++
        val (clientId, nonce) = when (val option = request.credentialOptions.firstOrNull()) {
            is GetGoogleIdOption -> option.serverClientId to option.nonce
            is GetSignInWithGoogleOption -> option.serverClientId to option.nonce
            else -> null to null
        }
        val email = account
        Handler(Looper.getMainLooper()).post {
            executor.execute {
                when {
                    clientId == null -> callback.onError(NoCredentialException())
                    email == null -> callback.onError(GetCredentialCancellationException())
                    else -> callback.onResult(
                        GetCredentialResponse(
                            GoogleIdTokenCredential.Builder()
                                .setId(email)
                                .setIdToken(idToken(email, clientId, nonce))
                                .build(),
                        ),
                    )
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException()

    companion object {
        /** The account signed in on the "device"; null: the user closes the sheet. */
        private var account: String? = null

        /** Requests received since [install]. */
        var requests = 0
            private set

        /**
         * The device's part under Robolectric: removes the framework credential service (present
         * there but never answering) from the activity's context and, unless [withProvider] is
         * false, registers this provider's service with its meta-data, signed in as [account].
         */
        fun install(activity: Activity, account: String?, withProvider: Boolean = true) {
            this.account = account
            requests = 0
            Shadow.extract<ShadowContextImpl>(activity.baseContext)
                .removeSystemService(Context.CREDENTIAL_SERVICE)
            if (!withProvider) return
            val service = ServiceInfo().apply {
                packageName = activity.packageName
                name = GoogleSignInStandIn::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                }
            }
            shadowOf(activity.packageManager).addOrUpdateService(service)
        }

        private fun idToken(email: String, clientId: String, nonce: String?): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val claims = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", clientId)
                .put("sub", email.hashCode().toString())
                .put("email", email)
                .put("nonce", nonce)
            return encoder.encodeToString(header.toString().toByteArray()) + "." +
                encoder.encodeToString(claims.toString().toByteArray()) + "."
        }
    }
}
