// Stand-in for Play services authorization, a Google sign-in service that Robolectric has no Play
// services for. Identity.getAuthorizationClient answers with a client whose authorize grants the
// requested scopes to the device's Google account (ShadowCredentialManager.account) with no consent
// screen; the access token is that account, which the YouTube stand-in takes as its channel.
// A test's own call setting `consentScreen = true` makes authorize answer with the consent screen
// to launch instead; getAuthorizationResultFromIntent reads the token from the intent it returns.
// Used by the tests and the start command through robolectric.properties, which instruments the
// Identity package so that this shadow takes effect.
package stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class ShadowIdentity {

    companion object {
        private const val EXTRA_ACCESS_TOKEN = "stubs.ACCESS_TOKEN"

        /** Whether authorize asks the user first. */
        @JvmStatic
        var consentScreen = false

        /** What the consent screen returns when the user allows access. */
        @JvmStatic
        fun consentAllowed(): Intent = Intent().putExtra(EXTRA_ACCESS_TOKEN, ShadowCredentialManager.account)

        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient =
            Proxy.newProxyInstance(AuthorizationClient::class.java.classLoader, arrayOf(AuthorizationClient::class.java)) { _, method, args ->
                when (method.name) {
                    "authorize" -> Tasks.forResult(authorize(activity, args[0] as AuthorizationRequest))
                    "getAuthorizationResultFromIntent" ->
                        AuthorizationResult(null, (args[0] as Intent).getStringExtra(EXTRA_ACCESS_TOKEN), null, emptyList(), null, null)
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as AuthorizationClient

        private fun authorize(activity: Activity, request: AuthorizationRequest): AuthorizationResult {
            if (!consentScreen) {
                val scopes = request.requestedScopes.map { it.scopeUri }
                return AuthorizationResult(null, ShadowCredentialManager.account, null, scopes, null, null)
            }
            val screen = PendingIntent.getActivity(activity, 0, Intent("stubs.CONSENT"), PendingIntent.FLAG_IMMUTABLE)
            return AuthorizationResult(null, null, null, emptyList(), null, screen)
        }
    }
}
