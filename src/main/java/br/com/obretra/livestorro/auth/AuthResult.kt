package br.com.obretra.livestorro.auth

/**
 * Outcome of the AppAuth token exchange: the access token, or a display message.
 */
sealed class AuthResult {
    data class Success(val accessToken: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
