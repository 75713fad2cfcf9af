/*
 * Wraps an RtmpCamera2 drawn on an OpenGlView so that one set of encoders feeds both a live RTMP
 * stream and a local recording. initialize must run first. It builds the camera with a
 * ConnectChecker that updates isStreaming and forwards events to the optional callback properties.
 * It then prepares the encoders and queues the preview on the view. startStream and startRecord
 * prepare the encoders again only when the other output is idle. Camera calls made before
 * initialize do nothing or return false or 0.
 */
package br.com.obretra.livestorro.stream

import android.content.Context
import android.util.Log
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.view.OpenGlView
import java.io.FileDescriptor
import java.io.IOException

/**
 * Encapsula o ciclo de vida da camera OpenGL + RTMP.
 * Usa 1080p/30 por padrao.
 */
class StreamManager(private val context: Context) {

    companion object {
        private const val TAG = "StreamManager"
        private const val VIDEO_WIDTH = 1920
        private const val VIDEO_HEIGHT = 1080
        private const val VIDEO_FPS = 30
        /**
         * Bits per second: 4_000_000 is 4 Mbps for video, and AUDIO_BITRATE of 128_000 is 128
         * kbps.
         */
        private const val VIDEO_BITRATE = 4_000_000
        private const val AUDIO_BITRATE = 128_000
        private const val AUDIO_SAMPLE_RATE = 44_100
        private const val AUDIO_STEREO = true
    }

    /**
     * Null until initialize runs, and every camera access goes through safe calls on it.
     */
    private var rtmpCamera: RtmpCamera2? = null
    private var openGlView: OpenGlView? = null

    /**
     * Only the connection callbacks and stopStream change this, so it stays false between
     * startStream and a successful connection.
     */
    var isStreaming = false
        private set

    /**
     * Read from the camera on each access, and false before initialize.
     */
    val isRecording: Boolean get() = rtmpCamera?.isRecording ?: false

    // Callbacks
    var onConnectionSuccess: (() -> Unit)? = null
    var onConnectionFailed: ((String) -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onAuthError: (() -> Unit)? = null

    fun initialize(glView: OpenGlView) {
        openGlView = glView

        rtmpCamera = RtmpCamera2(glView, object : ConnectChecker {
            override fun onConnectionStarted(url: String) {
                Log.i(TAG, "Conectando RTMP: ${url.substringBeforeLast('/').take(50)}/...")
            }
            override fun onConnectionSuccess() {
                isStreaming = true
                onConnectionSuccess?.invoke()
                Log.i(TAG, "RTMP conectado com sucesso")
            }
            override fun onConnectionFailed(reason: String) {
                isStreaming = false
                onConnectionFailed?.invoke(reason)
                Log.e(TAG, "Falha RTMP: $reason")
            }
            override fun onNewBitrate(bitrate: Long) {
                // The value is in bits per second, so 3_500_000 is logged as 3500 kbps.
                Log.d(TAG, "Bitrate atual: ${bitrate / 1000} kbps")
            }
            override fun onDisconnect() {
                isStreaming = false
                onDisconnected?.invoke()
                Log.i(TAG, "RTMP desconectado")
            }
            // Only forwards the event, and isStreaming keeps its current value.
            override fun onAuthError() {
                onAuthError?.invoke()
                Log.e(TAG, "Erro de auth RTMP")
            }
            override fun onAuthSuccess() {
                Log.i(TAG, "Auth RTMP OK")
            }
        })

        // The encoders are prepared synchronously here, before the queued preview start runs.
        prepareEncoder()

        // The preview start goes onto the view's message queue instead of running inline, and a
        // failure there is only logged.
        glView.post {
            runCatching {
                rtmpCamera?.startPreview(VIDEO_WIDTH, VIDEO_HEIGHT)
            }.onFailure { error ->
                Log.e(TAG, "Falha ao iniciar preview: ${error.message}")
            }
        }
    }

    private fun prepareEncoder() {
        val cam = rtmpCamera ?: return
        val rotation = CameraHelper.getCameraOrientation(context)

        val videoPrepared = cam.prepareVideo(
            VIDEO_WIDTH,
            VIDEO_HEIGHT,
            VIDEO_FPS,
            VIDEO_BITRATE,
            rotation
        )
        val audioPrepared = cam.prepareAudio(
            AUDIO_BITRATE,
            AUDIO_SAMPLE_RATE,
            AUDIO_STEREO
        )

        // Failures are only logged and not returned, so callers carry on either way.
        if (!videoPrepared) {
            Log.e(TAG, "Falha ao preparar encoder de video")
        }
        if (!audioPrepared) {
            Log.e(TAG, "Falha ao preparar encoder de audio")
        }
    }

    fun startStream(rtmpUrl: String) {
        // This guard only applies once a connection has succeeded, because isStreaming is set by
        // onConnectionSuccess.
        if (isStreaming) return
        rtmpCamera?.let { cam ->
            // A running recording is fed by the same encoders, so they are prepared only when idle.
            if (!isRecording) prepareEncoder()
            cam.startStream(rtmpUrl)
            Log.i(TAG, "Iniciando stream para: ${rtmpUrl.substringBeforeLast('/').take(50)}/...")
        }
    }

    fun stopStream() {
        rtmpCamera?.stopStream()
        // Cleared right away instead of waiting for the onDisconnect callback.
        isStreaming = false
    }

    fun switchCamera() {
        runCatching {
            rtmpCamera?.switchCamera()
        }.onFailure { error ->
            Log.e(TAG, "Falha ao trocar camera: ${error.message}")
        }
    }

    /**
     * Reinicia o preview da camera, somente quando nao ha transmissao
     * nem gravacao em andamento.
     */
    fun refreshPreviewIfIdle() {
        if (isStreaming || isRecording) return
        openGlView?.post {
            runCatching {
                // Stop and start run together on the view thread to rebuild the preview at
                // 1920x1080, and errors are logged, not thrown.
                rtmpCamera?.stopPreview()
                rtmpCamera?.startPreview(VIDEO_WIDTH, VIDEO_HEIGHT)
            }.onFailure { error ->
                Log.e(TAG, "Falha ao restaurar preview: ${error.message}")
            }
        }
    }

    /**
     * The filter calls go to the camera's GL interface and do nothing before initialize.
     */
    fun setFilter(filter: BaseFilterRender) {
        rtmpCamera?.getGlInterface()?.setFilter(filter)
    }

    fun addFilter(filter: BaseFilterRender) {
        rtmpCamera?.getGlInterface()?.addFilter(filter)
    }

    fun removeFilter(filter: BaseFilterRender) {
        rtmpCamera?.getGlInterface()?.removeFilter(filter)
    }

    fun setAdaptiveBitrate(enabled: Boolean) {
        // O encoder permanece em 4 Mbps; o pedido apenas e registrado.
        if (enabled) {
            Log.i(TAG, "Bitrate adaptativo solicitado; mantendo bitrate fixo do encoder")
        }
    }

    /**
     * Returns 0 before initialize.
     */
    fun getCurrentBitrate(): Long = rtmpCamera?.getBitrate() ?: 0L

    // --- Gravacao ---
    /**
     * Grava o vídeo usando um FileDescriptor.
     */
    @Throws(IOException::class)
    fun startRecord(fileDescriptor: FileDescriptor) {
        // Ignored while a recording is already running, so a second call never restarts it.
        if (isRecording) return
        rtmpCamera?.let { cam ->
            // A live stream is fed by the same encoders, so they are prepared only when idle.
            if (!isStreaming) prepareEncoder()
            cam.startRecord(fileDescriptor)
        }
    }

    @Throws(IOException::class)
    fun startRecord(path: String) {
        if (isRecording) return
        rtmpCamera?.let { cam ->
            if (!isStreaming) prepareEncoder()
            cam.startRecord(path)
        }
    }

    fun stopRecord() {
        // Only reaches the camera while a recording runs, which lets release call this
        // unconditionally.
        if (isRecording) {
            rtmpCamera?.stopRecord()
        }
    }

    // --- Microfone ---
    fun setMicMuted(muted: Boolean) {
        if (muted) {
            rtmpCamera?.disableAudio()
        } else {
            rtmpCamera?.enableAudio()
        }
    }

    /**
     * False before initialize.
     */
    fun isAudioMuted(): Boolean = rtmpCamera?.isAudioMuted ?: false

    fun release() {
        // Stops the recording, then the stream, then the preview, in that order, and keeps the
        // camera reference.
        stopRecord()
        stopStream()
        rtmpCamera?.stopPreview()
    }
}
