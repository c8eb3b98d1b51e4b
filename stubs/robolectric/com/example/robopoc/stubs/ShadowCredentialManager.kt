// Stand-in for the device's Google account: a Robolectric shadow of the platform credential service,
// which never answers under Robolectric. Every request gets the Google ID token of one account, whose
// token carries the account's "sub" claim like a real Google ID token (unsigned).
package com.example.robopoc.stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowCredentialManager {
    /**
     * In this shadow the request and cancellation signal are ignored and every call succeeds at
     * once. The platform service matches the request against credential providers and can end with
     * an error or a cancellation.
     */
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val claims = JSONObject().put("sub", ACCOUNT_SUB).put("email", ACCOUNT_EMAIL).put("name", ACCOUNT_NAME)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = listOf("""{"alg":"none"}""", claims.toString())
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }
        val google = GoogleIdTokenCredential(ACCOUNT_EMAIL, idToken, ACCOUNT_NAME, null, null, null, null)
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val ACCOUNT_SUB = "alice-google-sub"
        const val ACCOUNT_EMAIL = "alice@example.com"
        const val ACCOUNT_NAME = "Alice Example"
    }
}
