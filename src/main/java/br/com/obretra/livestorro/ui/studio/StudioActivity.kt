/*
 * Runs the streaming studio screen and picks one of four modes from the launching intent: a ready
 * RTMP address, a manual address typed on go live, offline recording, or YouTube. The mode is
 * passed to StudioViewModel only on first creation. StreamManager drives the camera, the RTMP
 * connection and recording, and its callbacks are posted to the main thread into the view model.
 * The view model's state flow is collected to redraw controls, timer, stats, chat and error
 * toasts. OverlayManager draws the logo and web widgets onto the GL view and handles its touches.
 * The camera starts only after both camera and microphone are granted.
 */
package br.com.obretra.livestorro.ui.studio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.obretra.livestorro.R
import br.com.obretra.livestorro.databinding.ActivityStudioBinding
import br.com.obretra.livestorro.stream.StreamManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

class StudioActivity : AppCompatActivity() {

    companion object {
        /**
         * Complete RTMP address, with server and key already joined. When it is non-blank in
         * onCreate, it takes precedence over both boolean extras.
         */
        const val EXTRA_MANUAL_RTMP_URL = "br.com.obretra.livestorro.EXTRA_MANUAL_RTMP_URL"
        /**
         * When true and no address is given, go live asks for server and key in a dialog the first
         * time.
         */
        const val EXTRA_MANUAL_RTMP_MODE = "br.com.obretra.livestorro.EXTRA_MANUAL_RTMP_MODE"
        /**
         * Recording-only mode: setupUI hides the stream controls and shows the record controls.
         */
        const val EXTRA_OFFLINE_MODE = "br.com.obretra.livestorro.EXTRA_OFFLINE_MODE"
        /**
         * Both must be granted before startCamera runs, whether on the first check in onCreate or
         * in the permission result.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    private lateinit var binding: ActivityStudioBinding
    /**
     * The view model outlives configuration changes, which is why onCreate only chooses a mode
     * when there is no saved state.
     */
    private val viewModel: StudioViewModel by viewModels()
    private lateinit var streamManager: StreamManager
    private lateinit var overlayManager: OverlayManager
    private val chatAdapter = ChatAdapter()
    /**
     * Lets onResume skip the preview refresh until initialize has run, for example while the
     * permission dialog is still open.
     */
    private var cameraStarted = false

    // Manual setup mode asks for the RTMP address on go live; only YouTube mode has chat and stats
    private var manualSetupMode = false
    private var offlineMode = false
    /**
     * Set in onCreate only when no address, no manual setup and no offline flag came in. It
     * decides whether viewers, likes and chat are shown.
     */
    private var youtubeMode = false

    /**
     * Registered as a field initializer so it exists before the activity starts. If any permission
     * is denied, the camera stays off and only a toast is shown.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) startCamera() else toast("Permita camera e microfone para usar o studio.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        streamManager = StreamManager(this)
        // Built after streamManager because the overlay manager is constructed with it.
        overlayManager = OverlayManager(this, binding.openGlView, streamManager)

        val manualUrl = intent.getStringExtra(EXTRA_MANUAL_RTMP_URL)
        manualSetupMode = intent.getBooleanExtra(EXTRA_MANUAL_RTMP_MODE, false)
        offlineMode = intent.getBooleanExtra(EXTRA_OFFLINE_MODE, false)
        youtubeMode = manualUrl.isNullOrBlank() && !manualSetupMode && !offlineMode
        if (savedInstanceState == null) {
            // Order matters: a non-blank address beats manual setup, which beats offline. With
            // both an address and the offline flag, the view model streams to the address while
            // offlineMode still picks which controls are visible.
            when {
                !manualUrl.isNullOrBlank() -> viewModel.useManualStream(manualUrl)
                manualSetupMode -> viewModel.useManualSetupMode()
                offlineMode -> viewModel.useOfflineMode()
                else -> viewModel.prepareLiveStream()
            }
        }

        setupUI()
        observeViewModel()

        // If both permissions are already held, the camera starts at once. Otherwise the launcher
        // asks, and its callback starts the camera when every grant is true.
        if (PERMISSIONS.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            permissionLauncher.launch(PERMISSIONS)
        }
    }

    private fun startCamera() {
        // The callbacks are set before initialize so no event is lost. Each is wrapped in
        // runOnUiThread so the view model is updated on the main thread, whatever thread
        // StreamManager calls it from.
        streamManager.onConnectionSuccess = { runOnUiThread { viewModel.onStreamStarted() } }
        streamManager.onConnectionFailed = { reason -> runOnUiThread { viewModel.onStreamError(reason) } }
        streamManager.onDisconnected = { runOnUiThread { viewModel.onStreamStopped() } }
        // A refused RTMP login is reported through the same error path as a failed connection,
        // with a fixed reason.
        streamManager.onAuthError = { runOnUiThread { viewModel.onStreamError("autenticacao RTMP recusada") } }
        streamManager.initialize(binding.openGlView)
        cameraStarted = true
    }

    override fun onResume() {
        super.onResume()
        // StreamManager decides what counts as idle. This guard only prevents calling it before
        // the camera has been initialized.
        if (cameraStarted) streamManager.refreshPreviewIfIdle()
    }

    private fun setupUI() {
        // The stream and record control groups are fixed once per mode here. The collector in
        // observeViewModel switches the buttons inside each group.
        binding.layoutStreamControls.isVisible = !offlineMode
        binding.layoutRecordControls.isVisible = offlineMode
        binding.tvViewers.isVisible = youtubeMode
        binding.tvLikes.isVisible = youtubeMode
        binding.tvChatStatus.text =
            if (youtubeMode) "Nenhuma mensagem no chat ainda." else "Chat disponivel apenas em lives do YouTube."

        binding.btnSwitchCamera.setOnClickListener { streamManager.switchCamera() }
        binding.btnMic.setOnClickListener {
            // Flips the mute flag held in the state. Example: isMuted false gives muted true,
            // which is applied to the encoder and then stored. The icon follows through the
            // collector.
            val muted = !viewModel.state.value.isMuted
            streamManager.setMicMuted(muted)
            viewModel.toggleMic(muted)
        }

        binding.btnGoLive.setOnClickListener { goLive() }
        binding.btnEndLive.setOnClickListener {
            // The stream is stopped before the view model hears of it.
            streamManager.stopStream()
            viewModel.endLive()
        }

        binding.btnRecord.setOnClickListener { startRecording() }
        binding.btnStopRecord.setOnClickListener { stopRecording() }
        binding.btnRecordToggle.setOnClickListener {
            // Chooses by the recorder's own flag rather than the view model state, so the toggle
            // follows what StreamManager is actually doing.
            if (streamManager.isRecording) stopRecording() else startRecording()
        }

        binding.btnOverlays.setOnClickListener { binding.panelOverlays.isVisible = !binding.panelOverlays.isVisible }
        binding.btnLogoOverlay.setOnClickListener { overlayManager.toggleLogo() }
        binding.btnWidgetUrl.setOnClickListener {
            // Asks for one field. The destructured url is the first trimmed entry, and a blank one
            // is refused with a toast.
            askForText("Widget por URL", "https://") { (url) ->
                if (url.isBlank()) toast("Informe a URL do widget.") else overlayManager.addOrReplaceWidgetUrl(url)
            }
        }
        binding.btnWidgetRemove.setOnClickListener { overlayManager.removeWidget() }
        // Each tap changes the selected overlay's scale by 4. For example, a widget at 42 goes to
        // 46, and two taps on smaller then bring it to 38.
        binding.btnOverlayBigger.setOnClickListener { overlayManager.scaleSelected(4f) }
        binding.btnOverlaySmaller.setOnClickListener { overlayManager.scaleSelected(-4f) }
        // Returns handleTouch's result, so the overlay manager decides whether the touch is
        // consumed.
        binding.openGlView.setOnTouchListener { _, event -> overlayManager.handleTouch(event) }

        binding.btnChat.setOnClickListener { binding.panelChat.isVisible = !binding.panelChat.isVisible }
        binding.rvChat.layoutManager = LinearLayoutManager(this)
        binding.rvChat.adapter = chatAdapter
    }

    /**
     * Three cases. If the state already holds an address (passed in, prepared for YouTube, or
     * typed earlier), streaming starts straight away. If the address is blank in manual setup
     * mode, a dialog asks for it. If it is blank in any other mode, nothing happens.
     */
    private fun goLive() {
        val rtmpUrl = viewModel.state.value.rtmpUrl
        if (rtmpUrl.isNotBlank()) {
            streamManager.startStream(rtmpUrl)
        } else if (manualSetupMode) {
            askForText("Stream manual", "rtmp://servidor/app", "chave da live") { (server, key) ->
                if (server.isBlank() || key.isBlank()) {
                    toast("Informe URL RTMP e chave da live.")
                } else {
                    viewModel.useManualStream("${server.trimEnd('/')}/$key")
                    streamManager.startStream(viewModel.state.value.rtmpUrl)
                }
            }
        }
    }

    private fun startRecording() {
        // getExternalFilesDir can return null when shared storage is unavailable, so app-internal
        // storage is used instead.
        val dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        // The millisecond timestamp gives each recording its own file name.
        val file = File(dir, "LivesObretra_${System.currentTimeMillis()}.mp4")
        try {
            // The view model is told recording started only after startRecord returns. An
            // IOException leaves the state unchanged and shows a toast instead.
            streamManager.startRecord(file.absolutePath)
            viewModel.onRecordingStarted()
        } catch (e: IOException) {
            toast("Falha ao gravar: ${e.message}")
        }
    }

    private fun stopRecording() {
        streamManager.stopRecord()
        viewModel.onRecordingStopped()
    }

    private fun observeViewModel() {
        // Collects for the activity's lifetime. Every emission, including each timer tick,
        // rewrites all the bound views.
        lifecycleScope.launch {
            viewModel.state.collect { state ->
                binding.progressConnecting.isVisible = state.isLoading
                binding.tvLiveIndicator.isVisible = state.isStreaming
                // Example: elapsedSeconds 3 is shown as "00:03".
                binding.tvTimer.text = viewModel.formatDuration(state.elapsedSeconds)
                binding.tvViewers.text = "${state.concurrentViewers} assistindo"
                binding.tvLikes.text = "${state.likeCount} curtidas"
                binding.btnGoLive.isVisible = !state.isStreaming
                // Go live stays disabled while isLoading is true, such as while the YouTube stream
                // is being prepared.
                binding.btnGoLive.isEnabled = !state.isLoading
                binding.btnEndLive.isVisible = state.isStreaming
                binding.btnRecord.isVisible = !state.isRecording
                binding.btnStopRecord.isVisible = state.isRecording
                binding.btnRecordToggle.setImageResource(if (state.isRecording) R.drawable.ic_stop_circle else R.drawable.ic_video_call)
                binding.btnMic.setImageResource(if (state.isMuted) R.drawable.ic_mic_off else R.drawable.ic_mic)

                // Compares by identity, so the adapter gets a list only when the view model emits
                // a new list object, not on every tick that reuses the same one.
                if (state.chatMessages !== chatAdapter.currentMessages) chatAdapter.submitList(state.chatMessages)
                // Outside YouTube mode the status text is always visible. In YouTube mode it shows
                // only while the chat is empty.
                binding.tvChatStatus.isVisible = !youtubeMode || state.chatMessages.isEmpty()

                // The error is shown once and then cleared, so the next emission does not toast it
                // again.
                state.errorMessage?.let {
                    toast(it)
                    viewModel.clearError()
                }
            }
        }
    }

    /**
     * Builds one single-line field per hint, in order. On OK, onOk receives the trimmed texts in
     * the same order, which is what the callers destructure. Cancel does nothing.
     */
    private fun askForText(title: String, vararg hints: String, onOk: (List<String>) -> Unit) {
        val inputs = hints.map { EditText(this).apply { hint = it; isSingleLine = true } }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These values are raw pixels, not dp.
            setPadding(48, 8, 48, 0)
            inputs.forEach(::addView)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("OK") { _, _ -> onOk(inputs.map { it.text.toString().trim() }) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        // Overlays are released before the stream manager they were built with, and both before
        // super.onDestroy.
        overlayManager.release()
        streamManager.release()
        super.onDestroy()
    }
}
