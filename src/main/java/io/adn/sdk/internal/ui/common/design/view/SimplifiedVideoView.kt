/*
 * Wraps the platform video view so one video file plays with optional looping and crop-to-fill
 * scaling, and reports first frame, state changes, progress and errors through the constructor
 * callbacks. The player handle is set only once preparation finishes, so seek and mute requests
 * made earlier are kept in fields and applied at that point. Playing starts a coroutine that polls
 * the position until pause or release cancels it. On completion it reports full progress and a
 * finished state, then restarts if looping.
 */
package io.adn.sdk.internal.ui.common.design.view

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.widget.VideoView

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SimplifiedVideoView(
  context: Context,
  private val filePath: String,
  private val loopPlayback: Boolean = false,
  private val enableZoomMode: Boolean = false,
  private val onFirstFrameRendered: () -> Unit,
  private val onPlayerStateChanged: (VideoState) -> Unit,
  private val onProgressChanged: ((PlaybackProgress) -> Unit)? = null,
  private val onError: (String) -> Unit,
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : VideoView(context) {

  /**
   * Polling job; starting it cancels any earlier job, so only one polling loop runs at a time.
   */
  private var playbackProgressJob: Job? = null
  /**
   * Null until preparation completes and again after release; calls through it use safe calls, so
   * before then they only save state or do nothing.
   */
  private var player: MediaPlayer? = null

  /**
   * Last requested position and mute state, kept so they can be applied once the player is
   * prepared; mute starts true so playback begins silent.
   */
  private var savedSeekPosition = 0
  private var savedIsMute = true

  init {
    initializePlayer()
  }

  private fun initializePlayer() {
    runCatching {
      // AUDIOFOCUS_NONE stops the view from requesting audio focus when playback starts.
      setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
      setOnPreparedListener { mediaPlayer ->
        mediaPlayer.setVideoScalingMode(
          if (enableZoomMode) {
            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
          } else {
            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
          }
        )

        with(mediaPlayer) {
          setOnInfoListener { _, what, _ ->
            when (what) {
              MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                onFirstFrameRendered()
                true
              }

              else -> false
            }
          }
          // Returning true marks every error as handled, so VideoView shows no error dialog and
          // the completion listener is not called; the error is reported through onError.
          setOnErrorListener { _, what, _ ->
            onError("VideoError: $what")
            true
          }
          setOnCompletionListener {
            trackPlayerFinish()

            // Looping calls play() instead of a player looping flag, so Finished and then Playing
            // are reported on each cycle.
            if (loopPlayback) {
              play()
            }
          }
        }

        player = mediaPlayer
        seekTo(savedSeekPosition)
        setMute(savedIsMute)
      }

      setVideoPath(filePath)
    }.onFailure { onError("VideoError") }
  }

  private fun startProgressTracking() {
    playbackProgressJob?.cancel()
    if (onProgressChanged != null) {
      playbackProgressJob = scope.launch {
        // Runs until the job is cancelled; the delay in trackPlayerProgress is the suspension
        // point where cancellation takes effect.
        while (true) {
          trackPlayerProgress()
        }
      }
    }
  }

  private fun stopProgressTracking() {
    playbackProgressJob?.cancel()
    playbackProgressJob = null
  }

  private fun trackPlayerFinish() {
    if (player != null) {
      val durationMillis = duration()
      // Reports position equal to duration so listeners see the end reached, e.g. (30000, 30000)
      // for a 30-second clip.
      onProgressChanged?.invoke(PlaybackProgress(durationMillis, durationMillis))
      onPlayerStateChanged(VideoState.Finished)
    }
  }

  private suspend fun trackPlayerProgress() {
    val positionMillis = currentPosition()

    if (player != null) {
      onProgressChanged?.invoke(PlaybackProgress(positionMillis, duration()))
    }

    // Polls every 200 ms while the position is still zero, then every 500 ms once playback has
    // moved.
    delay(if (positionMillis > 0) 500 else 200)
  }

  fun currentPosition(): Long {
    // Falls back to 0 before preparation, after release, or if the player throws in its current
    // state.
    return runCatching { player?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L)
  }

  fun duration(): Long {
    return runCatching { player?.duration?.toLong() ?: 0L }.getOrDefault(0L)
  }

  override fun pause() {
    runCatching {
      player?.let { mediaPlayer ->
        if (mediaPlayer.isPlaying) {
          mediaPlayer.pause()
          // Only a playing player reports Paused and stops polling, so pausing twice reports once.
          onPlayerStateChanged(VideoState.Paused(currentPosition()))
          stopProgressTracking()
        }
      }
    }
  }

  fun play() {
    runCatching {
      player?.let { mediaPlayer ->
        if (!mediaPlayer.isPlaying) {
          mediaPlayer.start()
        }
      }
      // Reported even when the player is null or already playing; polling then starts but reports
      // nothing until the player exists.
      onPlayerStateChanged(VideoState.Playing)
      startProgressTracking()
    }
  }

  fun releasePlayer() {
    runCatching {
      stopProgressTracking()
      stopPlayback()
      player?.release()
      // Clearing the handle makes later play, pause, seek and mute calls do nothing with the
      // player.
      player = null
    }
  }

  override fun seekTo(position: Int) {
    runCatching {
      // Saved first so a seek made before preparation is applied when the prepared listener runs.
      savedSeekPosition = position
      player?.seekTo(position)
    }
  }

  fun setMute(isMute: Boolean) {
    // Set the volume to zero to mute the video
    val volume = if (isMute) 0f else 1f // Float value in range [0.0 ... 1.0]

    savedIsMute = isMute
    player?.apply { setVolume(volume, volume) }
  }
}
