/*
 * Wraps an ExoPlayer and its StyledPlayerView, both built by injected factories during
 * construction, behind the StreamingVideoPlayer controls. Player callbacks become calls to the
 * config's onPlayerStateChanged, onFirstFrameRendered and onError. One listener object, held in a
 * field, is attached at creation and removed in release. It feeds playback and loading changes to
 * the buffering tracker, and it starts or stops the progress tracker as playback starts and stops.
 * The player and view stay null after a failed initialization or after release, so each control
 * method then does nothing.
 */
package io.adn.sdk.internal.data.repository

import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.repository.streaming.PlayerBufferingTracker
import io.adn.sdk.internal.data.repository.streaming.PlayerFactory
import io.adn.sdk.internal.data.repository.streaming.PlayerViewFactory
import io.adn.sdk.internal.data.repository.streaming.ProgressTracker
import io.adn.sdk.internal.data.repository.streaming.StreamingPlayerConfig
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayer

internal class StreamingExoPlayerImpl(
    config: StreamingPlayerConfig,
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
    private val progressTracker: ProgressTracker,
    private val bufferingTracker: PlayerBufferingTracker,
) : StreamingVideoPlayer {

    private var exoPlayer: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    private var playerState: Int? = null

    /**
     * Must stay declared above the init block: property initializers and init blocks run in source
     * order, and initializePlayer attaches this listener.
     */
    private val exoPlayerListener = createPlayerListener(config)

    init {
        initializePlayer(config)
    }

    override fun pause() {
        exoPlayer?.run {
            playWhenReady = false
            // Inside run, pause() resolves to ExoPlayer.pause() rather than this class's pause, so
            // there is no recursion.
            if (isPlaying) pause()
        }
    }

    override fun play() {
        exoPlayer?.playWhenReady = true
    }

    override fun seekTo(positionMillis: Long) {
        exoPlayer?.seekTo(positionMillis)
    }

    override fun setMute(isMute: Boolean) {
        // Switches only between full and silent volume; a level set elsewhere is not restored on
        // unmute.
        exoPlayer?.volume = if (isMute) 0f else 1f
    }

    override fun getPlayerView(): View {
        // When there is no view, each call creates a fresh view with no player attached rather
        // than caching one.
        return playerView ?: playerViewFactory.create(null, false)
    }

    override fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    override fun release() {
        // The listener is removed before release so no callbacks reach config afterwards;
        // runCatching swallows any error, and the remaining steps are skipped once one throws.
        runCatching {
            pause()
            progressTracker.stopTracking()
            exoPlayer?.removeListener(exoPlayerListener)
            playerView?.player = null
            exoPlayer?.release()
            exoPlayer = null
            playerView = null
        }
    }

    private fun createPlayerListener(config: StreamingPlayerConfig) =
        object : Player.Listener {
            // Makes onFirstFrameRendered fire once per listener, even when looping or seeking
            // renders another first frame.
            private var isFirstFrameEventTriggered = false

            override fun onIsLoadingChanged(isLoading: Boolean) {
                handleLoadingStateChanged(isLoading)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handlePlayingStateChanged(isPlaying, config)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                handlePlaybackStateChanged(playbackState, config)
            }

            override fun onRenderedFirstFrame() {
                handleFirstFrameRendered(config)
            }

            override fun onPlayerError(error: PlaybackException) {
                config.onError("VideoError: ${error.errorCodeName} - ${error.message}")
            }

            private fun handleLoadingStateChanged(isLoading: Boolean) {
                // Reads the current playbackState from the player, since this callback only
                // reports the loading flag.
                exoPlayer?.let { player ->
                    bufferingTracker.refreshBuffering(
                        player = player,
                        playbackState = player.playbackState,
                        isLoading = isLoading,
                    )
                }
            }

            private fun handlePlayingStateChanged(
                isPlaying: Boolean,
                config: StreamingPlayerConfig,
            ) {
                exoPlayer?.let { player ->
                    updatePlayerState(isPlaying, config)
                    toggleProgressTracking(isPlaying, player)
                }
            }

            private fun updatePlayerState(
                isPlaying: Boolean,
                config: StreamingPlayerConfig,
            ) {
                val newState = when {
                    isPlaying -> VideoState.Playing
                    // playerState holds the last value stored by handlePlaybackStateChanged, so
                    // stopping after the ended state reports Finished; otherwise Paused carries
                    // the position, e.g. Paused(4200) when stopped at 4.2 s.
                    playerState == Player.STATE_ENDED -> VideoState.Finished

                    else -> VideoState.Paused(getCurrentPosition())
                }
                config.onPlayerStateChanged(newState)
            }

            private fun toggleProgressTracking(
                isPlaying: Boolean,
                player: ExoPlayer,
            ) {
                if (isPlaying) {
                    progressTracker.startTracking(player)
                } else {
                    progressTracker.stopTracking()
                }
            }

            private fun handlePlaybackStateChanged(
                playbackState: Int,
                config: StreamingPlayerConfig,
            ) {
                // Captured before the overwrite so the tracker sees the transition; it is null on
                // the first change.
                val oldState = playerState
                // Stored before the ended check so updatePlayerState can see STATE_ENDED.
                playerState = playbackState

                exoPlayer?.let { player ->
                    bufferingTracker.refreshBuffering(
                        player = player,
                        playbackState = playbackState,
                        oldPlaybackState = oldState,
                    )
                }

                if (playbackState == Player.STATE_ENDED) {
                    handlePlaybackEnded(config)
                }
            }

            // Records completion with the progress tracker before reporting Finished, and does
            // nothing once the player is released.
            private fun handlePlaybackEnded(config: StreamingPlayerConfig) {
                exoPlayer?.let { player ->
                    progressTracker.trackFinish(player)
                    config.onPlayerStateChanged(VideoState.Finished)
                }
            }

            private fun handleFirstFrameRendered(config: StreamingPlayerConfig) {
                if (!isFirstFrameEventTriggered) {
                    isFirstFrameEventTriggered = true
                    config.onFirstFrameRendered()
                }
            }
        }

    private fun initializePlayer(config: StreamingPlayerConfig) {
        try {
            val player = playerFactory.create(config.videoUrl, config.loopPlayback)
            player.addListener(exoPlayerListener)
            exoPlayer = player
            // If the view factory throws after the player is stored, the player stays usable and
            // getPlayerView falls back to a view with no player attached.
            playerView = playerViewFactory.create(player, config.enableZoomMode)
        } catch (throwable: Throwable) {
            handleInitializationError(throwable, config)
        }
    }

    private fun handleInitializationError(
        error: Throwable,
        config: StreamingPlayerConfig,
    ) {
        Logger.e(TAG, "Initialization failed: ${error.message}")
        // Initialization failures are reported through config.onError with an InitializationError
        // prefix rather than thrown from the constructor.
        config.onError("InitializationError: ${error.message}")
    }

    companion object {
        private const val TAG = "StreamingExoPlayerImpl"
    }
}
