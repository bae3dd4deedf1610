/*
 * Wraps one ExoPlayer that plays a queue of PlayItem entries, and copies its state into Compose
 * state that the UI reads. The Player.Listener added in init updates that state as player events
 * arrive and calls tick() on each playback state change; tick() refreshes position and live flags
 * and saves resume points to SharedPreferences. Playback errors go through handleError, which
 * retries prepare() with a growing delay before it shows a message and calls onFailed. The track
 * option builders return TrackOption lists whose apply lambdas rewrite trackSelectionParameters,
 * and tracksVersion changes prompt Compose to build them again.
 */
package com.belvalin.app.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.Locale

/**
 * Owns an ExoPlayer instance and exposes observable state for the Compose UI.
 */
class PlayerController(
    context: Context,
    private val onFailed: (PlayItem) -> Unit,
) {
    val player: ExoPlayer

    /**
     * Main-looper handler used only for delayed retry prepares; release() removes its pending
     * callbacks so no prepare() reaches a released player.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds resume positions in milliseconds under keys built by resumeKey.
     */
    private val prefs = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
    var items: List<PlayItem> = emptyList()
        private set
    /**
     * Mirrors the player's current item index; set by load() and on every media item transition.
     */
    var index by mutableIntStateOf(0)
        private set

    var isPlaying by mutableStateOf(false)
        private set
    /**
     * Starts true and treats STATE_IDLE as buffering, so the UI shows loading until the player
     * first reaches another state.
     */
    var buffering by mutableStateOf(true)
        private set
    var position by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set
    var isLive by mutableStateOf(false)
        private set
    var behindLive by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var videoHeight by mutableIntStateOf(0)
        private set
    var speed by mutableFloatStateOf(1f)
        private set
    /**
     * Set only by setVideo(), not read back from the player, so it reflects the last quality
     * option chosen through qualityOptions().
     */
    var dataSaver by mutableStateOf(false)
        private set
    /** Bumped on tracks changes so Compose re-reads the option lists. */
    var tracksVersion by mutableIntStateOf(0)
        private set

    init {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36 BelvaLin")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)

        // The media source factory wraps the HTTP factory, so network URLs get the user agent,
        // cross-protocol redirects and timeouts set above.
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(context, httpFactory),
                ),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true, // handle audio focus
            )
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) { isPlaying = playing }
            override fun onPlaybackStateChanged(state: Int) {
                buffering = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
                // Reaching READY resets the retry counter, so a later failure gets the full number
                // of automatic retries again.
                if (state == Player.STATE_READY) { retries = 0; error = null }
                // A finished item drops its saved position, so it starts from the beginning next
                // time.
                if (state == Player.STATE_ENDED) clearResume()
                tick()
            }
            // Resets per-item state when the item changes. restoreResume() then seeks to any saved
            // position, which also covers next(), previous() and playAt(), since they all seek
            // with C.TIME_UNSET.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                index = player.currentMediaItemIndex
                error = null
                retries = 0
                videoHeight = 0
                restoreResume()
            }
            override fun onTracksChanged(tracks: Tracks) { tracksVersion++ }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                videoHeight = videoSize.height
            }
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                speed = playbackParameters.speed
            }
            override fun onPlayerError(e: PlaybackException) { handleError(e) }
        })
    }

    /**
     * Null when the queue is empty or index is out of range.
     */
    val current: PlayItem? get() = items.getOrNull(index)

    /** Replace the queue and start playing at [start]. */
    fun load(queue: List<PlayItem>, start: Int) {
        items = queue
        // Clamps the start index to the queue. For example, start 7 with 3 items gives 2, and an
        // empty queue gives 0.
        index = start.coerceIn(0, (queue.size - 1).coerceAtLeast(0))
        val mediaItems = queue.map { it.toMediaItem() }
        // Starts at the saved resume point if there is one; C.TIME_UNSET makes the player use the
        // item's default position.
        player.setMediaItems(mediaItems, index, queue.getOrNull(index)?.let(::resumePositionFor) ?: C.TIME_UNSET)
        player.prepare()
        player.playWhenReady = true
    }

    /** Refreshes position, duration and live state, and saves the resume point. */
    fun tick() {
        position = player.currentPosition.coerceAtLeast(0L)
        val d = player.duration
        // An unknown duration becomes 0. seekTo() then clamps every target to 0, and saveResume()
        // skips the item because it counts as under a minute.
        duration = if (d == C.TIME_UNSET) 0L else d
        // Counts an item as live if the player says so or if its declared type is in LIVE_TYPES,
        // even before the player knows.
        isLive = player.isCurrentMediaItemLive || current?.type in LIVE_TYPES
        // True only on a seekable live stream more than 30 s behind the live edge. For example, a
        // live offset of 45_000 ms sets it.
        behindLive = player.isCurrentMediaItemLive &&
            player.isCurrentMediaItemSeekable &&
            player.currentLiveOffset != C.TIME_UNSET &&
            player.currentLiveOffset > 30_000
        saveResume()
    }

    // ----- transport -----
    fun togglePlay() {
        if (player.isPlaying) player.pause() else {
            // After the end, play() alone would not restart, so it first seeks back to the default
            // position.
            if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
            player.play()
        }
    }

    fun seekBy(ms: Long) {
        // Ignored on live streams that can't seek. The target is clamped only at 0, so position
        // 4_000 with ms = -10_000 seeks to 0.
        if (isLive && !player.isCurrentMediaItemSeekable) return
        player.seekTo((player.currentPosition + ms).coerceAtLeast(0L))
    }

    /**
     * Clamps to [0, duration]. While duration is 0 (unknown), every seek goes to 0.
     */
    fun seekTo(ms: Long) = player.seekTo(ms.coerceIn(0L, duration.coerceAtLeast(0L)))

    fun goLive() = player.seekToDefaultPosition()

    fun next() {
        // Wraps around the queue. From index 2 of 3, next goes to 0; previous() from 0 goes to 2.
        // A single-item queue does nothing.
        if (items.size > 1) player.seekTo((index + 1) % items.size, C.TIME_UNSET)
    }

    fun previous() {
        if (items.size > 1) player.seekTo((index - 1 + items.size) % items.size, C.TIME_UNSET)
    }

    fun playAt(i: Int) = player.seekTo(i, C.TIME_UNSET)

    /**
     * Clears the error and the retry count, so automatic retries start over after this manual
     * attempt.
     */
    fun retry() {
        error = null
        retries = 0
        player.prepare()
        player.play()
    }

    fun setPlaybackSpeed(value: Float) {
        player.setPlaybackSpeed(value)
    }

    /**
     * Saves the resume point while the player still reports a position, then drops pending
     * retries, then releases the player.
     */
    fun release() {
        saveResume()
        handler.removeCallbacksAndMessages(null)
        player.release()
    }

    // ----- error recovery -----
    private var retries = 0

    /**
     * Falling behind the live window is recovered by jumping to the live edge, and it does not use
     * up retries. Other errors retry prepare() after 1500 ms, then 3000 ms. Once MAX_RETRIES is
     * spent, the next error sets a readable message and reports the current item to onFailed.
     */
    private fun handleError(e: PlaybackException) {
        when (e.errorCode) {
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                player.seekToDefaultPosition()
                player.prepare()
            }
            else -> {
                if (retries < MAX_RETRIES) {
                    retries++
                    handler.postDelayed({ player.prepare() }, 1500L * retries)
                } else {
                    error = friendlyError(e)
                    current?.let(onFailed)
                }
            }
        }
    }

    /**
     * Maps groups of error codes to fixed messages. Otherwise it builds one from the code name, so
     * ERROR_CODE_IO_UNSPECIFIED becomes "Can't play this (io unspecified)."
     */
    private fun friendlyError(e: PlaybackException): String = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            "Network problem. Check your connection."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            "This stream isn't available right now."
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            "This device can't play this video format."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
            "This stream format isn't supported."
        else -> "Can't play this (${e.errorCodeName.removePrefix("ERROR_CODE_").replace('_', ' ').lowercase()})."
    }

    // ----- resume support -----
    private fun resumeKey(item: PlayItem) =
        "resume:${item.mediaId ?: item.url.substringBefore('?').hashCode()}"

    /**
     * Live types never resume. Keys use mediaId when present, otherwise the hash of the URL before
     * '?', so the same stream with different query tokens shares one position.
     */
    private fun resumePositionFor(item: PlayItem): Long =
        if (item.type in LIVE_TYPES) C.TIME_UNSET
        else prefs.getLong(resumeKey(item), C.TIME_UNSET)

    private fun restoreResume() {
        val item = current ?: return
        val pos = resumePositionFor(item)
        // Seeks only for a positive saved value, so a saved 0 leaves the item at its start.
        if (pos != C.TIME_UNSET && pos > 0) player.seekTo(pos)
    }

    private fun saveResume() {
        val item = current ?: return
        // Live items and clips shorter than one minute are never saved.
        if (isLive || item.type in LIVE_TYPES || duration < 60_000) return
        // Near the end counts as finished: drop the saved position.
        if (position > duration - 15_000) clearResume()
        else prefs.edit().putLong(resumeKey(item), position).apply()
    }

    private fun clearResume() {
        current?.let { prefs.edit().remove(resumeKey(it)).apply() }
    }

    // ----- quality / tracks -----
    fun qualityOptions(): List<TrackOption> {
        val p = player.trackSelectionParameters
        // Any video override means the user chose a fixed track, so neither Auto nor Data saver is
        // marked selected.
        val overridden = p.overrides.keys.any { it.type == C.TRACK_TYPE_VIDEO }
        // Auto shows the current video height once one is known, for example "Auto (720p)".
        val out = mutableListOf(
            TrackOption(
                "Auto" + if (!overridden && !dataSaver && videoHeight > 0) " (${videoHeight}p)" else "",
                selected = !overridden && !dataSaver,
                apply = { setVideo(null, false) },
            ),
            TrackOption(
                "Data saver (max 480p)",
                selected = dataSaver && !overridden,
                apply = { setVideo(null, true) },
            ),
        )
        // Lists supported video tracks with the tallest first, so when distinctBy drops a repeated
        // label it keeps the first of those tracks.
        for (group in player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }) {
            for (i in (0 until group.length).filter { group.isTrackSupported(it) }
                .sortedByDescending { group.getTrackFormat(it).height }) {
                val f = group.getTrackFormat(i)
                out += TrackOption(
                    qualityLabel(f),
                    selected = overridden && group.isTrackSelected(i),
                    apply = { setVideo(TrackSelectionOverride(group.mediaTrackGroup, i), false) },
                )
            }
        }
        // Keep the first option for each label.
        return out.distinctBy { it.label }
    }

    /**
     * Clears existing video overrides first, so at most one applies. Data saver caps size at
     * 854x480. A null override without saver returns to unconstrained adaptive selection.
     */
    private fun setVideo(override: TrackSelectionOverride?, saver: Boolean) {
        dataSaver = saver
        val builder = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        if (saver) builder.setMaxVideoSize(854, 480) else builder.clearVideoSizeConstraints()
        override?.let { builder.setOverrideForType(it) }
        player.trackSelectionParameters = builder.build()
    }

    /**
     * Appends the frame rate only from 49 fps up, and bitrate in kbps. For example, 1080 px at 60
     * fps and 4_500_000 bps gives "1080p60 · 4500 kbps", while 30 fps gives "1080p · 4500 kbps".
     */
    private fun qualityLabel(f: Format): String {
        val res = if (f.height > 0) "${f.height}p" else "Unknown"
        val fps = if (f.frameRate >= 49f) f.frameRate.toInt().toString() else ""
        val br = if (f.bitrate > 0) " · ${f.bitrate / 1000} kbps" else ""
        return "$res$fps$br"
    }

    /**
     * Has no automatic entry; choosing a track sets an override for the audio type that replaces
     * any earlier audio override.
     */
    fun audioOptions(): List<TrackOption> =
        player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { i ->
                val f = group.getTrackFormat(i)
                TrackOption(
                    label = languageLabel(f, "Audio ${i + 1}"),
                    selected = group.isTrackSelected(i),
                    apply = {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                            .build()
                    },
                )
            }
        }

    /**
     * "Off" counts as selected when text is disabled or no text group is selected. Choosing a
     * track turns text back on and sets an override for the text type.
     */
    fun subtitleOptions(): List<TrackOption> {
        val p = player.trackSelectionParameters
        val off = p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        val none = groups.none { it.isSelected }
        val out = mutableListOf(
            TrackOption(
                "Off",
                selected = off || none,
                apply = {
                    player.trackSelectionParameters = p.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                },
            ),
        )
        for (group in groups) {
            for (i in (0 until group.length).filter { group.isTrackSupported(it) }) {
                val f = group.getTrackFormat(i)
                out += TrackOption(
                    label = languageLabel(f, "Subtitles ${i + 1}"),
                    selected = !off && group.isTrackSelected(i),
                    apply = {
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                            .build()
                    },
                )
            }
        }
        return out
    }

    /**
     * Counts any text group, including ones whose tracks are unsupported and left out of
     * subtitleOptions().
     */
    fun hasSubtitles(): Boolean =
        player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT }

    /**
     * The label comes first from the format's own label, then the language name unless the tag is
     * "und", then the fallback, followed by a channel suffix. For example, "en" with 6 channels
     * gives "English · 5.1" in an English default locale.
     */
    private fun languageLabel(f: Format, fallback: String): String {
        val lang = f.language?.takeIf { it != "und" }?.let {
            Locale.forLanguageTag(it).displayLanguage.ifBlank { it }
        }
        val ch = when (f.channelCount) {
            1 -> " · mono"
            2 -> " · stereo"
            6 -> " · 5.1"
            8 -> " · 7.1"
            else -> ""
        }
        return (f.label ?: lang ?: fallback) + ch
    }

    private fun PlayItem.toMediaItem(): MediaItem {
        // Treats an item as HLS by its type or by ".m3u8" in the URL path (any case), and sets the
        // MIME type so the HLS source is used even without the extension.
        val isHls = type == "hls" || (url.substringBefore('?').contains(".m3u8", true))
        val builder = MediaItem.Builder().setUri(url)
        if (isHls) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        builder.setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .apply { artwork?.let { setArtworkUri(Uri.parse(it)) } }
                .build(),
        )
        return builder.build()
    }

    companion object {
        private const val MAX_RETRIES = 2
        /**
         * Includes "hls", so every HLS item counts as live for isLive and never stores a resume
         * position.
         */
        val LIVE_TYPES = setOf("live", "hls")
    }
}
