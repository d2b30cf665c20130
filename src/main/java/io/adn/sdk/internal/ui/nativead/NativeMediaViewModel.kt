/*
 * Connects a media view's lifecycle to measurement, diagnostics and the media-displayed callback.
 * onViewAttached opens the measurement session once, registers the view and starts the visibility
 * tracker, whose readings flow into onViewVisibilityChanged. Visibility is reduced to a boolean
 * and deduplicated; a change to visible starts a show diagnostic, and a change to hidden ends it
 * as failure or success according to renderingState. Subclasses move renderingState forward and
 * call notifyMediaDisplayed, which fires the listener and impression at most once.
 */
package io.adn.sdk.internal.ui.nativead

import android.view.View
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.toAnalyticsType
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker

/**
 * ViewModel responsible for:
 * - Tracking view visibility for ad session lifecycle.
 * - Managing the OMSDK ad measurement session.
 * - Reporting ad show diagnostics.
 */
internal open class NativeMediaViewModel(
    private val asset: NativeAdAsset.Media,
    private val visibilityTracker: ViewVisibilityTracker,
    private val adMeasurementController: AdMeasurementController,
    private val diagnosticReporter: DiagnosticReporter,
) : Destroyable {

    /**
     * Starts as Progress, which is not Failure, so hiding before any error is reported through
     * reportSuccess.
     */
    protected var renderingState: RenderingState = RenderingState.Progress
    /**
     * Starts false, so a detach or sub-threshold reading before the first visible one reports
     * nothing.
     */
    private var lastIsVisible: Boolean = false

    /**
     * Keeps repeated attaches from creating and starting a second session.
     */
    private var measurementSessionCreated: Boolean = false
    /**
     * Set only once a Success-state notification goes out, so the listener and impression fire at
     * most once per instance.
     */
    private var mediaDisplayedNotified: Boolean = false

    /**
     * A single builder is reused across every show cycle and reset on each visible transition.
     */
    protected val diagnosticAdShow: DiagnosticEventBuilder.NativeAdShow =
        DiagnosticEventBuilder.NativeAdShow(asset)

    private var mediaListener: NativeAdMediaListener? = null

    fun setListener(listener: NativeAdMediaListener) {
        this.mediaListener = listener
    }

    // ---------------------------------------
    // Measurement lifecycle

    // ---------------------------------------
    fun onViewAttached(view: View) {
        // The session has to exist before the view can be registered with it.
        createAdMeasurementSessionIfNeeded()
        adMeasurementController.registerAdSessionView(view)
        visibilityTracker.start(view) { visiblePercent ->
            onViewVisibilityChanged(visiblePercent.toFloat())
        }
    }

    open fun onViewDetached() {
        visibilityTracker.stop()
        // Forcing false closes an open show cycle; if the view was already hidden this reports
        // nothing.
        notifyMediaVisibilityChange(false)
    }

    private fun createAdMeasurementSessionIfNeeded() {
        if (measurementSessionCreated) return
        // The flag is set before the controller calls, so a throwing call is not retried on the
        // next attach.
        measurementSessionCreated = true

        val adType = asset.toAnalyticsType()
        adMeasurementController.createAdSession(adType)
        adMeasurementController.startAdSession(adType)
        adMeasurementController.trackAdLoad()
    }

    protected open fun onViewVisibilityChanged(visiblePercent: Float) {
        // Strictly greater than EPSILON: 0.005 or 0.01 count as hidden, 0.02 as visible.
        val isVisible = visiblePercent > EPSILON
        notifyMediaVisibilityChange(isVisible)
    }

    // ---------------------------------------
    // Diagnostics reporting
    // ---------------------------------------
    private fun notifyMediaVisibilityChange(isVisible: Boolean) {
        // Only transitions reach reportAdShow; repeated readings on the same side of the threshold
        // are dropped.
        if (isVisible != lastIsVisible) {
            lastIsVisible = isVisible
            reportAdShow(isVisible, renderingState)
        }
    }

    private fun reportAdShow(isVisible: Boolean, state: RenderingState) {
        // Visibility takes priority; on hiding, a Failure state reports its exception and any
        // other state reports success.
        when {
            isVisible -> {
                diagnosticAdShow.resetState()
                diagnosticReporter.updateShowStartedDate()
                diagnosticReporter.reportStart(diagnosticAdShow)
            }

            state is RenderingState.Failure -> {
                diagnosticReporter.reportFailure(
                    diagnosticAdShow,
                    state.exception
                )
            }

            else -> diagnosticReporter.reportSuccess(diagnosticAdShow)
        }
    }

    open fun onClicked() {}

    /**
     * Only records the failure; it is reported when the view next turns hidden, and it blocks
     * notifyMediaDisplayed until a subclass sets Success again.
     */
    open fun onError(error: String) {
        renderingState = RenderingState.Failure(
            AdException(
                AdError.AssetRenderingError,
                error
            )
        )
    }

    override fun destroy() {
        // Exceptions are swallowed; if visibilityTracker.destroy throws, stopSession is skipped.
        runCatching {
            visibilityTracker.destroy()
            adMeasurementController.stopSession()
        }
    }

    protected fun notifyMediaDisplayed() {
        if (mediaDisplayedNotified) return

        // A non-Success state returns without setting the flag, so a later call can still notify.
        if (renderingState is RenderingState.Success) {
            mediaDisplayedNotified = true
            mediaListener?.onMediaDisplayed()
            adMeasurementController.trackImpression()
        }
    }

    private companion object {
        private const val EPSILON = 0.01f
    }
}
