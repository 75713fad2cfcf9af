/*
 * Routes the user from the entry screen into StudioActivity in one of four ways: with an account
 * that is already set up, after Google sign-in plus YouTube scope authorization, in manual stream
 * mode, or offline. Google sign-in runs through the view model. authorizeYouTubeScopes then asks
 * the Identity authorization client for the scopes the view model supplies. When Google needs
 * consent, it runs the pending intent through authorizationLauncher and reads the returned intent
 * for an access token. Tokens, errors and cancellations all go back to the view model. The
 * collected state then switches the screen between idle, loading and error layouts, or opens the
 * studio.
 */
package br.com.obretra.livestorro.ui.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.obretra.livestorro.databinding.ActivityLoginBinding
import br.com.obretra.livestorro.ui.studio.StudioActivity
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method touches a view, so accessing it earlier would
     * throw.
     */
    private lateinit var binding: ActivityLoginBinding
    /**
     * viewModels() scopes the view model to this activity, so it survives recreation such as
     * rotation.
     */
    private val viewModel: LoginViewModel by viewModels()

    /**
     * Launchers are registered as property initializers because the Activity Result API requires
     * registration before the activity is started; registering inside a click handler would throw.
     */
    private val authLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.data != null) {
            // Only the presence of data is checked, not the result code; the coroutine runs in
            // lifecycleScope and is cancelled if the activity is destroyed.
            lifecycleScope.launch { viewModel.handleAuthResult(result.data!!) }
        }
    }

    /**
     * Receives the outcome of the Google consent screen launched from authorizeYouTubeScopes.
     */
    private val authorizationLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val data = result.data
        // A null intent is treated as the user backing out of the consent screen.
        if (data == null) {
            viewModel.handleAuthorizationError("Autorizacao Google cancelada.")
            return@registerForActivityResult
        }
        try {
            // Throws ApiException when the returned intent carries a failure status; the catch
            // below turns that into a user-facing message.
            val authorizationResult = Identity.getAuthorizationClient(this)
                .getAuthorizationResultFromIntent(data)
            viewModel.handleAuthorizationAccessToken(authorizationResult.accessToken)
        } catch (error: ApiException) {
            Log.e("LivesObretraLogin", "Google authorization result failed. statusCode=${error.statusCode}", error)
            // With status code 10 and a null exception message, the text becomes "Falha Google 10:
            // Autorizacao cancelada ou recusada.".
            viewModel.handleAuthorizationError("Falha Google ${error.statusCode}: ${error.message ?: "Autorizacao cancelada ou recusada."}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel.init(this)
        setupUI()
        observeViewModel()
    }

    private fun setupUI() {
        // Se ja tem conta configurada, o botao de login abre o studio direto
        if (viewModel.isLoggedIn()) {
            // The label is set once here; it is not refreshed if the login state changes while the
            // screen is open.
            binding.btnLoginGoogle.text = "Abrir studio com YouTube"
        }

        binding.btnLoginGoogle.setOnClickListener {
            // Checked again on each click instead of relying on the label, so the current login
            // state decides the path.
            if (viewModel.isLoggedIn()) {
                goToStudio()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // Scope authorization starts only when sign-in returns true; on false nothing more
                // happens here, and any message must come from the view model state.
                if (viewModel.signInWithGoogleIdentity(this@LoginActivity)) {
                    authorizeYouTubeScopes()
                }
            }
        }

        binding.btnManualStream.setOnClickListener {
            goToStudio(manualMode = true)
        }

        binding.btnOfflineStudio.setOnClickListener {
            goToStudio(offline = true)
        }

        binding.btnDefaultSettings.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Configuracoes padrao")
                .setMessage("Em breve voce podera salvar widgets, logos e preferencias para usar em todas as lives.")
                .setPositiveButton("", null)
                .show()
        }

        binding.btnHelp.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Como usar o Lives Obretra")
                .setMessage(
                    "1. Use Filmagem offline para testar camera, logos e widgets sem transmitir.\n\n" +
                        "2. Use chave RTMP para fazer uma live manual pelo YouTube Studio.\n\n" +
                        "3. Use Entrar com Google para preparar a live automaticamente quando sua conta estiver configurada.\n\n" +
                        "Durante a filmagem, toque em + para adicionar widgets por URL, arraste com o dedo e ajuste o tamanho com pinch ou os botoes -/+."
                )
                .setPositiveButton("Entendi", null)
                .show()
        }
    }

    private fun authorizeYouTubeScopes() {
        // Switches to the loading layout directly; it stays there until the view model emits a new
        // state from one of the handle calls below.
        showLoading()
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(viewModel.youtubeScopes())
            .build()
        Identity.getAuthorizationClient(this)
            .authorize(request)
            .addOnSuccessListener { authorizationResult ->
                if (authorizationResult.hasResolution()) {
                    val pendingIntent = authorizationResult.pendingIntent
                    // Without a pending intent there is no consent screen to launch, so the flow
                    // ends with an error instead.
                    if (pendingIntent == null) {
                        viewModel.handleAuthorizationError("Google nao retornou tela de autorizacao.")
                        return@addOnSuccessListener
                    }
                    authorizationLauncher.launch(
                        IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                    )
                } else {
                    viewModel.handleAuthorizationAccessToken(authorizationResult.accessToken)
                }
            }
            .addOnFailureListener { error ->
                if (error is ApiException) {
                    Log.e("LivesObretraLogin", "Google authorization failed. statusCode=${error.statusCode}", error)
                } else {
                    Log.e("LivesObretraLogin", "Google authorization failed", error)
                }
                // ApiException messages carry the status code in front; other exceptions use their
                // own message, or the default text when it is null.
                val message = if (error is ApiException) {
                    "Falha Google ${error.statusCode}: ${error.message ?: "Falha ao iniciar autorizacao Google."}"
                } else {
                    error.message ?: "Falha ao iniciar autorizacao Google."
                }
                viewModel.handleAuthorizationError(message)
            }
    }

    /**
     * Builds a two-field dialog whose values are joined into one RTMP URL for the studio.
     */
    private fun showManualStreamDialog() {
        val urlInput = EditText(this).apply {
            hint = ""
            isSingleLine = true
        }
        val keyInput = EditText(this).apply {
            hint = "stream-key"
            isSingleLine = true
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the inset varies with screen density.
            setPadding(48, 8, 48, 0)
            addView(urlInput)
            addView(keyInput)
        }
        AlertDialog.Builder(this)
            .setTitle("Stream manual")
            .setView(container)
            .setPositiveButton("Abrir studio") { _, _ ->
                val serverUrl = urlInput.text.toString().trim().trimEnd(*charArrayOf())
                val streamKey = keyInput.text.toString().trim().trimStart(*charArrayOf())
                // Both fields must be non-blank; otherwise the error layout is shown and no
                // navigation happens.
                if (serverUrl.isBlank() || streamKey.isBlank()) {
                    showError("Informe URL RTMP e chave da live.")
                } else {
                    // A server "srv/live" and key "abc" produce "srv/live/abc".
                    goToStudio(manualRtmpUrl = "$serverUrl/$streamKey")
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun observeViewModel() {
        // Collection lives as long as the activity, not only while it is visible, so state changes
        // are applied in the background too.
        lifecycleScope.launch {
            viewModel.state.collect { state ->
                when (state) {
                    is LoginState.Idle    -> showIdle()
                    is LoginState.Loading -> showLoading()
                    is LoginState.Success -> goToStudio()
                    is LoginState.Error   -> showError(state.message)
                }
            }
        }
    }

    private fun showIdle() {
        binding.progressBar.visibility = View.GONE
        binding.btnLoginGoogle.visibility = View.VISIBLE
        binding.btnManualStream.visibility = View.VISIBLE
        binding.btnOfflineStudio.visibility = View.VISIBLE
        binding.tvError.visibility = View.GONE
    }

    private fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
        // Hiding the three entry buttons while loading prevents a second flow from starting; the
        // settings and help buttons are left as they are.
        binding.btnLoginGoogle.visibility = View.GONE
        binding.btnManualStream.visibility = View.GONE
        binding.btnOfflineStudio.visibility = View.GONE
        binding.tvError.visibility = View.GONE
    }

    private fun showError(message: String) {
        binding.progressBar.visibility = View.GONE
        binding.btnLoginGoogle.visibility = View.VISIBLE
        binding.btnManualStream.visibility = View.VISIBLE
        binding.btnOfflineStudio.visibility = View.VISIBLE
        binding.tvError.visibility = View.VISIBLE
        binding.tvError.text = message
    }

    /**
     * Each extra is added only when set, so a null or blank URL and false flags leave the intent
     * plain.
     */
    private fun goToStudio(
        manualRtmpUrl: String? = null,
        offline: Boolean = false,
        manualMode: Boolean = false,
    ) {
        startActivity(
            Intent(this, StudioActivity::class.java).apply {
                if (!manualRtmpUrl.isNullOrBlank()) {
                    putExtra(StudioActivity.EXTRA_MANUAL_RTMP_URL, manualRtmpUrl)
                }
                if (manualMode) {
                    putExtra(StudioActivity.EXTRA_MANUAL_RTMP_MODE, true)
                }
                if (offline) {
                    putExtra(StudioActivity.EXTRA_OFFLINE_MODE, true)
                }
            }
        )
        // Finishing removes this screen from the back stack, so pressing back in the studio does
        // not return here.
        finish()
    }
}
