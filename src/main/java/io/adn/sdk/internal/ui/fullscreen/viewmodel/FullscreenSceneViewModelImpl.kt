/*
 * Runs one fullscreen ad scene: it loads the scene's assets, pushes asset, click and error states
 * into the state updater, feeds lifecycle events to the close-metrics collector and the diagnostic
 * reporter, and forwards events to a single listener. The listener must be set with setListener
 * before events arrive, or they are dropped. onShow records the show time used in later click
 * data. onClose picks which diagnostic to send from the rendering state reached by then, and then
 * clears the listener, as destroy also does, so no later callback reaches it.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.repository.SceneCloseMetricsCollector
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ad.SceneCloseMetrics
import io.adn.sdk.internal.domain.model.ad.creativeAnalyticsType
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.CloseButtonType
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToClickData
import io.adn.sdk.internal.ui.fullscreen.viewmodel.stateupdaters.FullscreenSceneStateUpdater
import io.adn.sdk.publisher.AdnClickElement

internal class FullscreenSceneViewModelImpl(
    override val scene: FullscreenAdScene,
    private val prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
    private val diagnosticReporter: DiagnosticReporter,
    private val stateUpdater: FullscreenSceneStateUpdater,
    private val sceneCloseMetricsCollector: SceneCloseMetricsCollector,
) : FullscreenSceneViewModel {

    /**
     * Built afresh by the collector on every read, so it reflects only the events fed to it so
     * far.
     */
    override val sceneCloseMetrics: SceneCloseMetrics
        get() = sceneCloseMetricsCollector.buildMetrics()

    private var sceneListener: FullscreenSceneListener? = null
    /**
     * Set to true on the first click, whether user or peer. No method here resets it.
     */
    private var adAlreadyClicked = false
    /**
     * Starts as Progress. It becomes Success when an asset loads and Failure on any error, and
     * onClose reads it to choose the diagnostic report.
     */
    private var renderingState: RenderingState = RenderingState.Progress
    /**
     * Stays null until onShow runs, and is passed as is into the click data.
     */
    private var showTime: Long? = null

    /**
     * A single builder is reused for the whole scene. Buffering position and the auto-close flag
     * are written into it before it is reported.
     */
    private val diagnosticSceneShow = DiagnosticEventBuilder.FullscreenSceneShow(scene)
    private val diagnosticAdClick = DiagnosticEventBuilder.FullscreenAdClick(scene)

    override fun isAdClicked() = adAlreadyClicked

    /**
     * Promoted-app assets are fetched first without suspending. Only then does the scene asset
     * load suspend.
     */
    override suspend fun loadScene(activity: Activity) {
        loadPromotedAppAssets()
        loadSceneAssets(activity)
    }

    /**
     * Sets Success whatever the state was before, so a load that follows an error overrides the
     * Failure.
     */
    override fun notifyAssetLoaded(asset: SceneAsset) {
        renderingState = RenderingState.Success
        stateUpdater.updateAssetState(asset)
    }

    override fun onAppBackground() {
        sceneCloseMetricsCollector.onAppBackground()
    }

    override fun onAppForeground() {
        sceneCloseMetricsCollector.onAppForeground()
    }

    /**
     * A click that is not user-initiated is reported as a peer-scene click. The click state and
     * the diagnostic update run after the listener is told.
     */
    override fun onClickThrough(
        element: AdnClickElement,
        clickPosition: ClickPosition?,
        isUserInitiated: Boolean,
    ) {
        sceneCloseMetricsCollector.onClickThrough(element)
        notifySceneClick(
            element = element,
            clickPosition = clickPosition,
            isPeerSceneClick = !isUserInitiated,
        )
        checkAndUpdateClickState()
        reportDiagnosticClick(element)
    }

    /**
     * The auto-close flag must be written into the diagnostic before it is reported below.
     */
    override fun onClose(autoClose: Boolean) {
        sceneCloseMetricsCollector.onSceneClose(autoClose)
        diagnosticSceneShow.updateAutoCloseProperty(autoClose)
        // report only once rendering has finished
        when (renderingState) {
            is RenderingState.Failure ->
                diagnosticReporter.reportFailure(
                    diagnosticSceneShow,
                    (renderingState as RenderingState.Failure).exception,
                )

            // A scene closed while still loading sends neither a success nor a failure report.
            RenderingState.Progress -> { }
            RenderingState.Success -> diagnosticReporter.reportSuccess(diagnosticSceneShow)
        }
        // With a GoToStore close button, closing also counts as a click on the Close element, with
        // the full click path: metrics, listener, click state and diagnostic.
        if (scene.config.closeConfig.type == CloseButtonType.GoToStore) {
            onClickThrough(AdnClickElement.Close)
        }
        sceneListener?.onSceneClose(scene)
        sceneListener = null
    }

    override fun onDisplayed() {
        sceneListener?.onSceneDisplayed(scene)
    }

    /**
     * Storing Failure here lets a later onClose report the failure with this exception.
     */
    override fun onError(error: AdException) {
        renderingState = RenderingState.Failure(error)
        stateUpdater.updateErrorState()
        sceneListener?.onSceneError(scene, error)
    }

    /**
     * Errors given as text are wrapped as AssetRenderingError.
     */
    override fun onError(error: String) {
        onError(AdException(AdError.AssetRenderingError, error))
    }

    /**
     * A peer-scene click only flips the click state. It sends no listener call, metrics or
     * diagnostic.
     */
    override fun onPeerSceneClicked() {
        checkAndUpdateClickState()
    }

    override fun onPrivacyPolicyClicked() {
        sceneListener?.onPrivacyPolicyClicked()
    }

    override fun onSceneSkipped() {
        sceneCloseMetricsCollector.onSceneSkipped()
    }

    /**
     * Records the click-data start time, then starts the close metrics and the show diagnostic.
     */
    override fun onShow() {
        showTime = System.currentTimeMillis()
        sceneCloseMetricsCollector.onSceneShow()
        diagnosticReporter.reportStart(diagnosticSceneShow)
    }

    override fun renderingState() = renderingState

    override fun setListener(listener: FullscreenSceneListener) {
        sceneListener = listener
    }

    override fun trackUserInteraction(type: UserInteractionType) {
        sceneCloseMetricsCollector.onUserInteraction(type)
    }

    override fun updateBufferingPosition(positionSec: Double) {
        diagnosticSceneShow.updateBufferingPosition(positionSec)
    }

    /**
     * Drops the listener and releases this scene's prepared assets.
     */
    override fun destroy() {
        sceneListener = null
        prepareAssetsUseCase.clearSceneAssets(scene)
    }

    /**
     * Guard so updateClickState runs once per scene, however many clicks follow.
     */
    private fun checkAndUpdateClickState() {
        if (adAlreadyClicked) {
            return
        }
        adAlreadyClicked = true
        stateUpdater.updateClickState()
    }

    /**
     * A failure is logged and turned into AssetDownloadError through onError, which sets Failure,
     * updates the error state and notifies the listener.
     */
    suspend fun loadSceneAssets(activity: Activity) {
        prepareAssetsUseCase.loadSceneAsset(activity, scene).fold(
            onSuccess = ::onLoadSceneSuccess,
            onFailure = {
                Logger.e("FullscreenSceneViewModelImpl", it)
                onError(AdException(AdError.AssetDownloadError))
            },
        )
    }

    /**
     * When there is no promoted app, or its asset comes back null, no state update is made.
     */
    private fun loadPromotedAppAssets() {
        scene.promotedApp?.let { promotedApp ->
            prepareAssetsUseCase.loadPromotedAppAsset(promotedApp)?.let { promoAppAsset ->
                stateUpdater.updatePromotedAppState(promoAppAsset)
            }
        }
    }

    private fun onLoadSceneSuccess(asset: SceneAsset) {
        notifyAssetLoaded(asset)
    }

    private fun notifySceneClick(
        element: AdnClickElement,
        clickPosition: ClickPosition?,
        isPeerSceneClick: Boolean,
    ) {
        // showTime is null here if onShow was never called.
        val data = mapToClickData(
            sceneId = scene.id,
            creativeAnalyticsType = scene.creativeAnalyticsType(),
            clickElement = element,
            clickPosition = clickPosition,
            isPeerSceneClick = isPeerSceneClick,
            showTime = showTime,
        )
        sceneListener?.onSceneClicked(
            scene = scene,
            data = data,
        )
    }

    private fun reportDiagnosticClick(element: AdnClickElement) {
        // The shared click builder's element id is overwritten on each click before it is
        // reported.
        diagnosticAdClick.updateElementIdProperty(element)
        diagnosticReporter.reportEvent(diagnosticAdClick)
    }
}
