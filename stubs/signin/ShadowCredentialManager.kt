// Stand-in for Google's sign-in service on a device with one Google account (DEVICE_ACCOUNT). Under
// Robolectric the framework credential service never answers; this shadow answers getCredential the
// way such a device does: a Google ID credential for that account when the request asks for one.
// A test's own call setting `account = null` makes it a device with no account: no credential.
// Used by the tests and the start command through robolectric.properties.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        val signedIn = account?.takeIf { request.credentialOptions.any { it.type == type } }
        executor.execute {
            if (signedIn == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(signedIn).setIdToken("id-token:$signedIn").build()
                callback.onResult(GetCredentialResponse(Credential(type, google.data)))
            }
        }
    }

    companion object {
        const val DEVICE_ACCOUNT = "canal@example.com"

        /** The device's Google account; null is a device with none. */
        @JvmStatic
        var account: String? = DEVICE_ACCOUNT
    }
}
