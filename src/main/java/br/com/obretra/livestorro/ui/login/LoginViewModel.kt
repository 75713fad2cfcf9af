/*
 * Drives the login screen by holding a LoginState flow and moving it through Loading to Success or
 * Error as each sign-in path reports back. One path is a Credential Manager sign-in followed by an
 * authorization access token that AuthManager saves. The other is an intent-based flow whose
 * result intent AuthManager parses. init must run before any AuthManager call except isLoggedIn,
 * which checks the lateinit field first.
 */
package br.com.obretra.livestorro.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.obretra.livestorro.auth.AuthManager
import br.com.obretra.livestorro.auth.AuthResult
import br.com.obretra.livestorro.auth.GoogleIdentityManager

import com.google.android.gms.common.api.Scope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    /**
     * Set only by init, so every method that uses it, except isLoggedIn, throws if init has not
     * run.
     */
    private lateinit var authManager: AuthManager
    private val googleIdentityManager = GoogleIdentityManager()

    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    /**
     * Read-only view of _state for the UI to collect.
     */
    val state: StateFlow<LoginState> = _state

    fun init(context: Context) {
        authManager = AuthManager(context)
        authManager.init()
    }

    /**
     * Returns false rather than throwing when init has not run yet.
     */
    fun isLoggedIn(): Boolean = this::authManager.isInitialized && authManager.isLoggedIn()

    fun buildAuthIntent(): Intent = authManager.buildAuthIntent()

    fun youtubeScopes(): List<Scope> = AuthManager.YOUTUBE_SCOPES

    /**
     * Returns true when sign-in completes and false on any other failure. On success the state
     * stays Loading; a later token or error handler settles it.
     */
    suspend fun signInWithGoogleIdentity(activity: Activity): Boolean {
        _state.value = LoginState.Loading
        return runCatching {
            googleIdentityManager.signIn(activity)
            true
        }.getOrElse { error ->
            // Leaving the screen cancels the sign-in; that is no failure, so the buttons come back
            // with no error.
            if (error is CancellationException) { _state.value = LoginState.Idle; throw error }
            Log.e("LivesObretraLogin", "Credential Manager sign-in failed", error)
            _state.value = LoginState.Error(error.message ?: "Falha no login Google pelo Credential Manager.")
            false
        }
    }

    /**
     * A null or blank token counts as a failure. Otherwise the token is stored before Success is
     * emitted, so code reacting to Success finds it already saved.
     */
    fun handleAuthorizationAccessToken(accessToken: String?) {
        if (accessToken.isNullOrBlank()) {
            _state.value = LoginState.Error("Google nao retornou token de acesso para o YouTube.")
            return
        }

        authManager.saveGoogleAuthorizationAccessToken(accessToken)
        _state.value = LoginState.Success
    }

    /**
     * Lets the caller report an authorization failure with its own message.
     */
    fun handleAuthorizationError(message: String) {
        _state.value = LoginState.Error(message)
    }

    fun handleAuthResult(intent: Intent) {
        // Launched in viewModelScope, so the work stops when the ViewModel is cleared.
        viewModelScope.launch {
            _state.value = LoginState.Loading
            when (val result = authManager.handleAuthResponse(intent)) {
                is AuthResult.Success -> _state.value = LoginState.Success
                is AuthResult.Error -> _state.value = LoginState.Error(result.message)
            }
        }
    }
}
