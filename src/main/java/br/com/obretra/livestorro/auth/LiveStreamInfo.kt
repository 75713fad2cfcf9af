package br.com.obretra.livestorro.auth

/**
 * A YouTube liveStream: its id and ingestion address, with the key appended for the RTMP client.
 */
data class LiveStreamInfo(
    val id: String,
    val rtmpUrl: String,
    val streamKey: String
) {
    val fullRtmpUrl: String get() = "$rtmpUrl/$streamKey"
}
