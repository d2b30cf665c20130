/*
 * Adds video handling to a fullscreen scene and hands every FullscreenSceneViewModel member to the
 * delegate. It exposes the scene UI state as a read-only flow and sends mute and progress updates
 * to the optional tracker. Buffering positions go into the delegate's show diagnostic, and
 * finished playback can close the scene automatically through the delegate's onClose. It also
 * builds the streaming player.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayer
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class FullscreenVideoSceneViewModel(
    private val videoScene: FullscreenAdScene.Video,
    private val streamingVideoPlayerFactory: StreamingVideoPlayerFactory,
    private val videoTracker: AdVideoTracker?,
    private val delegate: FullscreenSceneViewModel,
    sceneUiState: MutableStateFlow<FullscreenAdSceneUiState.Video>,
) : FullscreenSceneViewModel by delegate {

    /**
     * Read-only view of the flow passed in. Writes happen through that MutableStateFlow.
     */
    val uiState: StateFlow<FullscreenAdSceneUiState.Video> = sceneUiState.asStateFlow()

    fun onMuteToggle(isMuted: Boolean) {
        videoTracker?.trackMuteState(isMuted)
    }

    fun onPlayerBufferingUpdate(positionSec: Double) {
        updateBufferingPosition(positionSec)
    }

    fun onPlayerProgress(progress: PlaybackProgress) {
        videoTracker?.trackProgress(progress)
    }

    /**
     * Only Finished can trigger the automatic close. For example, Finished after a click closes
     * the scene even when autoCloseEnabled is false.
     */
    fun onPlaybackStateChange(state: VideoState) {
        if (state == VideoState.Finished && canAutoClose()) {
            onClose(true)
        }
    }

    /**
     * Peer-scene and close-blocking are always turned off. The callbacks are passed to the factory
     * unchanged.
     */
    fun createStreamingVideoPlayer(
        videoUrl: String,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit,
    ): StreamingVideoPlayer =
        streamingVideoPlayerFactory.create(
            videoUrl = videoUrl,
            isPeerSceneEnabled = false,
            isCloseBlockingEnabled = false,
            onFirstFrameRendered = onFirstFrameRendered,
            onPlayerStateChanged = onPlayerStateChanged,
            onBufferingUpdate = onBufferingUpdate,
            onProgressChanged = onProgressChanged,
            onError = onError,
        )

    /**
     * Either condition alone is enough. isAdClicked is answered by the delegate.
     */
    private fun canAutoClose() = isAdClicked() || videoScene.config.autoCloseEnabled
}
