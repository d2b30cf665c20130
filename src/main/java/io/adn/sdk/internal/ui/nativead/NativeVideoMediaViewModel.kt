/*
 * Adds video playback on top of the base visibility and diagnostics flow. UI state lives in a
 * StateFlow seeded from the asset and changed only through updateUiState.
 * createStreamingVideoPlayer hands the caller's callbacks to the factory, while the on* methods
 * take player and user events: toggles update state and go to both the video tracker and the
 * measurement controller, and positive progress marks rendering success and triggers the one-time
 * displayed notification. The visibility and detach overrides call super first, so diagnostics run
 * before the UI state mirrors the change.
 */
package io.adn.sdk.internal.ui.nativead

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayer
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.ui.nativead.mapper.mapToNativeAdVideoUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdVideoUiState
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel responsible for managing video-specific native ad playback logic.
 *
 * Responsibilities:
 * - Holds the video asset and streaming player factory for video creation.
 * - Holds and manages the video UI state (e.g., playback, mute, position).
 * - Tracks playback state changes, mute toggles, and buffering events.
 * - Sends analytics for video progress, playback, and mute state to both
 *   the OMSDK ad measurement controller and the video tracker.
 * - Handles rendering state updates based on playback progress.
 */
internal class NativeVideoMediaViewModel(
    val asset: NativeAdAsset.Media.Video,
    val streamingVideoPlayerFactory: StreamingVideoPlayerFactory,
    private val videoTracker: AdVideoTracker,
    private val adMeasurementController: VideoAdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: ViewVisibilityTracker = ViewVisibilityTracker()
) : NativeMediaViewModel(
    asset = asset,
    visibilityTracker = visibilityTracker,
    adMeasurementController = adMeasurementController,
    diagnosticReporter = diagnosticReporter,
) {

    /**
     * Initial state comes from the asset through the mapper; later changes are copies of it.
     */
    private val _uiState: MutableStateFlow<NativeAdVideoUiState> =
        MutableStateFlow(asset.mapToNativeAdVideoUiState())
    /**
     * Read-only view for observers; only this class can emit.
     */
    val uiState: StateFlow<NativeAdVideoUiState> = _uiState.asStateFlow()

    fun createStreamingVideoPlayer(
        videoUrl: String,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (bufferingSecs: Double) -> Unit,
        onProgressChanged: ((progress: PlaybackProgress) -> Unit)?,
        onError: (message: String) -> Unit,
    ): StreamingVideoPlayer {
        // Every player gets both boolean flags as true and the callbacks unchanged; the returned
        // player is not stored here.
        return streamingVideoPlayerFactory.create(
            videoUrl,
            true,
            true,
            onFirstFrameRendered,
            onPlayerStateChanged,
            onBufferingUpdate,
            onProgressChanged,
            onError
        )
    }

    override fun onClicked() {
        // The base hook does nothing, so a click reaches only the measurement controller, not the
        // video tracker.
        super.onClicked()
        adMeasurementController.trackAdClick()
    }

    private fun updateUiState(update: NativeAdVideoUiState.() -> NativeAdVideoUiState) {
        // MutableStateFlow.update retries on concurrent writes, so the lambda may run more than
        // once and must stay side-effect free.
        _uiState.update(update)
    }

    fun onMuteToggle(isMuted: Boolean) {
        // State is updated before either tracker is told, both with the same flag.
        updateUiState {
            copy(isMuted = isMuted)
        }
        videoTracker.trackMuteState(isMuted)
        adMeasurementController.trackMute(isMuted)
    }

    fun onPlayToggle(shouldPlay: Boolean) {
        updateUiState { copy(shouldPlay = shouldPlay) }
        videoTracker.trackPlaybackState(shouldPlay)
        adMeasurementController.trackPlaybackStateChange(shouldPlay)
    }

    fun onPlaybackStateChange(state: VideoState) {
        // Only Paused carries a position to keep; other states leave lastPosition untouched.
        if (state is VideoState.Paused) {
            updateUiState { copy(lastPosition = state.lastPosition) }
        }
        // Any state but Playing, including Paused, sets isPlaying false; as a separate update,
        // observers may see the position change first.
        updateUiState { copy(isPlaying = state is VideoState.Playing) }
    }

    fun onPlayerBufferingUpdate(positionSec: Double) {
        // Feeds only the diagnostic builder, which the base resets on the next visible transition.
        diagnosticAdShow.updateBufferingPosition(positionSec)
    }

    fun onPlayerProgress(progress: PlaybackProgress) {
        // A percentage of 0 leaves the state alone; 0.1 sets Success and notifies once, with later
        // calls blocked by the base flag. Trackers still get every progress value.
        if (progress.percentage > 0f) {
            renderingState = RenderingState.Success
            notifyMediaDisplayed()
        }
        videoTracker.trackProgress(progress)
        adMeasurementController.trackPlaybackProgress(progress)
    }

    fun onVideoRendered() {
        // Sets Success without notifying, so the impression still waits for positive progress.
        renderingState = RenderingState.Success
    }

    override fun onViewDetached() {
        // Super stops tracking and closes the show diagnostic before the UI state is cleared.
        super.onViewDetached()
        updateUiState { copy(isPlaying = false, isVisible = false) }
    }

    override fun onViewVisibilityChanged(visiblePercent: Float) {
        super.onViewVisibilityChanged(visiblePercent)
        // A stricter threshold than the base: 0.3 counts as visible for diagnostics (above 0.01)
        // but sets isVisible false here, while 0.6 is visible for both.
        updateUiState { copy(isVisible = visiblePercent > MIN_VISIBLE_PERCENT) }
    }

    private companion object {
        private const val MIN_VISIBLE_PERCENT = 0.5f
    }
}
