// Stand-in for RootEncoder's Camera2 + RTMP client. The camera and the encoders are devices and
// stay plain: they keep the settings they are given. The network part is real: startStream opens
// a TCP connection to the URL's host and port (1935 when none is given) and reports what happened
// through ConnectChecker. Recording writes its file: the prepared settings when it starts and the
// recorded time when it stops.
package com.pedro.library.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.library.view.GlInterface
import com.pedro.library.view.OpenGlView
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpCamera2(private val openGlView: OpenGlView, private val connectChecker: ConnectChecker) {

    private var videoSettings = ""
    private var audioSettings = ""
    private var videoBitrate = 0
    private var audioBitrate = 0
    @Volatile private var socket: Socket? = null
    private var recordOutput: OutputStream? = null
    private var recordStartMs = 0L

    val isRecording: Boolean get() = recordOutput != null
    var isAudioMuted = false
        private set

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean {
        videoSettings = "video ${width}x$height ${fps}fps ${bitrate}bps rotation $rotation"
        videoBitrate = bitrate
        return true
    }

    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean): Boolean {
        audioSettings = "audio ${sampleRate}Hz ${if (isStereo) "stereo" else "mono"} ${bitrate}bps"
        audioBitrate = bitrate
        return true
    }

    // The camera is a device: preview and camera switching have nothing to do here.
    fun startPreview(width: Int, height: Int) = Unit

    fun stopPreview() = Unit

    fun switchCamera() = Unit

    fun getGlInterface(): GlInterface = openGlView

    fun getBitrate(): Long = if (socket != null) (videoBitrate + audioBitrate).toLong() else 0L

    fun enableAudio() {
        isAudioMuted = false
    }

    fun disableAudio() {
        isAudioMuted = true
    }

    fun startRecord(fileDescriptor: FileDescriptor) = openRecord(FileOutputStream(fileDescriptor))

    fun startRecord(path: String) = openRecord(FileOutputStream(path))

    private fun openRecord(output: OutputStream) {
        output.write("$videoSettings\n$audioSettings\n".toByteArray())
        recordStartMs = System.currentTimeMillis()
        recordOutput = output
    }

    fun stopRecord() {
        val output = recordOutput ?: return
        recordOutput = null
        output.use { it.write("recorded ${System.currentTimeMillis() - recordStartMs}ms\n".toByteArray()) }
    }

    fun startStream(url: String) {
        connectChecker.onConnectionStarted(url)
        Thread {
            try {
                val uri = URI(url)
                val host = uri.host ?: throw IllegalArgumentException("Endereco RTMP invalido: $url")
                val connection = Socket()
                connection.connect(InetSocketAddress(host, if (uri.port == -1) 1935 else uri.port), 10_000)
                socket = connection
                connectChecker.onConnectionSuccess()
            } catch (e: Exception) {
                connectChecker.onConnectionFailed(e.message ?: e.toString())
            }
        }.start()
    }

    fun stopStream() {
        val connection = socket ?: return
        socket = null
        connection.close()
        connectChecker.onDisconnect()
    }
}
