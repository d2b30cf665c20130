/*
 * Plays one media URI through ExoPlayer, building and preparing the player as soon as the object
 * is constructed. play, pause, seekTo and setMute act on that player until releasePlayer clears
 * it, after which they do nothing and currentPosition returns 0. A shared listener turns playback
 * changes into VideoState callbacks and starts or stops a coroutine on the given scope that polls
 * progress every 500 ms. When playback ends it reports progress equal to the duration and
 * Finished. Callbacks run on the main dispatcher unless another scope is passed.
 */
package io.adn.sdk.internal.ui.common.design.view

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SimplifiedExoPlayer(
    private val context: Context,
    private val filePath: String,
    private val loopPlayback: Boolean = false,
    private val onFirstFrameRendered: () -> Unit,
    private val onPlayerStateChanged: (VideoState) -> Unit,
    private val onProgressChanged: ((PlaybackProgress) -> Unit)? = null,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {

    private var exoPlayer: ExoPlayer? = null
    private var playbackProgressJob: Job? = null
    /**
     * Holds the last playback state so onIsPlayingChanged can tell an ended video from a paused
     * one.
     */
    private var playerState: Int? = null


    private fun initializePlayer() {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        val newExoPlayer = ExoPlayer.Builder(context).build()
        val dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(context)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(filePath))

        // Without looping, the player pauses at the end of the item.
        if (loopPlayback) {
            newExoPlayer.repeatMode = Player.REPEAT_MODE_ONE
        } else {
            newExoPlayer.repeatMode = Player.REPEAT_MODE_OFF
            newExoPlayer.pauseAtEndOfMediaItems = true
        }
        // Passing false means the player does not manage audio focus itself.
        newExoPlayer.setAudioAttributes(audioAttributes, false)
        newExoPlayer.addListener(exoPlayerListener)
        newExoPlayer.setMediaSource(mediaSource)
        newExoPlayer.prepare()
        newExoPlayer.seekTo(25)
        exoPlayer = newExoPlayer
    }

    fun play() {
        exoPlayer?.let {
            // Sets playWhenReady only when it is currently false; otherwise nothing changes.
            it.playWhenReady.takeIf { playWhenReady -> !playWhenReady }?.apply {
                it.playWhenReady = true
            }
        }
    }

    fun pause() {
        exoPlayer?.let {
            // pause is called only while isPlaying is true.
            it.isPlaying.takeIf { it }?.apply { it.pause() }
        }
    }


    fun releasePlayer() {
        try {
            // Polling stops and the listener is removed before release, so no callbacks arrive
            // afterwards; any error is swallowed.
            pause()
            stopProgressTracking()
            exoPlayer?.removeListener(exoPlayerListener)
            exoPlayer?.release()
            exoPlayer = null
        } catch (e: Throwable) {
        }
    }

    fun seekTo(seekToMillis: Long) {
        exoPlayer?.seekTo(seekToMillis)
    }

    fun currentPosition(): Long {
        return exoPlayer?.currentPosition ?: 0L
    }

    fun setMute(isMute: Boolean) {
        // Volume is only ever fully off (0) or full (1).
        exoPlayer?.volume = if (isMute) 0f else 1f
    }

    fun player(): ExoPlayer? {
        return exoPlayer
    }

    private val exoPlayerListener = object : Player.Listener {
        // Ensures onFirstFrameRendered fires once per player, even when looping renders the first
        // frame again.
        private var isFirstFrameEventTriggered: Boolean = false

        override fun onIsPlayingChanged(
            isPlaying: Boolean,
        ) {
            // When playback stops, an ENDED state gives Finished; otherwise the current position
            // is sent, so a pause at 4200 ms gives Paused(4200).
            onPlayerStateChanged.invoke(
                if (isPlaying) VideoState.Playing
                else playerState.takeIf { it == Player.STATE_ENDED }?.let {
                    VideoState.Finished
                } ?: VideoState.Paused(currentPosition())
            )
            if (isPlaying) startProgressTracking()
            else stopProgressTracking()
        }

        override fun onPlayerError(error: PlaybackException) {
            onError("VideoError: ${error.errorCodeName}")
        }


        override fun onRenderedFirstFrame() {
            if (!isFirstFrameEventTriggered) {
                isFirstFrameEventTriggered = true
                onFirstFrameRendered.invoke()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Stored before acting so the isPlaying callback sees the ENDED state.
            playerState = playbackState
            when (playbackState) {
                Player.STATE_ENDED -> trackPlayerFinish()

            }
        }
    }

    // Runs after the listener above is initialized, since the player registers it
    init {
        initializePlayer()
    }

    private fun startProgressTracking() {
        // Cancelling first keeps at most one polling loop running.
        playbackProgressJob?.cancel()
        // With no progress callback, no loop is started at all.
        if (onProgressChanged == null) return
        playbackProgressJob = scope.launch {
            // Runs until cancelled by stopProgressTracking; the first report comes 500 ms after
            // playback starts.
            while (true) {
                delay(500)
                trackPlayerProgress()
            }
        }
    }

    private fun stopProgressTracking() {
        playbackProgressJob?.cancel()
        playbackProgressJob = null
    }

    private fun trackPlayerProgress() {
        exoPlayer?.let {
            onProgressChanged?.invoke(PlaybackProgress(it.currentPosition, it.duration))
        }
    }

    private fun trackPlayerFinish() {
        exoPlayer?.let {
            // Sends position equal to duration so listeners see completion, e.g. a 15000 ms video
            // gives PlaybackProgress(15000, 15000).
            val duration = it.duration
            onProgressChanged?.invoke(PlaybackProgress(duration, duration))
            onPlayerStateChanged(VideoState.Finished)
        }

    }

}
