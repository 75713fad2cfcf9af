/*
 * Login screen states: idle, in progress, signed in, or failed with a message.
 */
package br.com.obretra.livestorro.ui.login

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()
}
