package br.com.obretra.livestorro.auth

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import br.com.obretra.livestorro.BuildConfig
import com.google.android.libraries.identity.googleid.GetGoogleIdOption

/**
 * Google sign-in through Credential Manager. Returns once the user picked an account; a failed or
 * cancelled sign-in throws the library's exception.
 */
class GoogleIdentityManager {

    suspend fun signIn(activity: Activity) {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        CredentialManager.create(activity).getCredential(activity, request)
    }
}
