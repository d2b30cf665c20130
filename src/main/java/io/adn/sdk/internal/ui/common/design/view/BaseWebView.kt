/*
 * Wraps the platform WebView, built on the application context, with switches that each set a
 * related group of settings at once. Content arrives either as an HTML string loaded against a
 * fixed HTTPS base origin or as a URL, and scripts go in as javascript: URLs only while the view
 * is visible. observeUserInteraction sets a touch listener that feeds a GestureDetector and
 * reports touches, taps and swipe durations, replacing any touch listener set earlier. destroy
 * detaches the view before the platform teardown.
 */
package io.adn.sdk.internal.ui.common.design.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.webkit.WebViewClientCompat
import io.adn.sdk.internal.ui.common.model.ClickPosition
import android.webkit.WebView

@SuppressLint("ViewConstructor")
open class BaseWebView(context: Context) : WebView(context.applicationContext) {

    @SuppressLint("SetJavaScriptEnabled")
    fun setJavaScriptEnabled(enabled: Boolean) {
        // One flag drives both script execution and DOM storage, so pages cannot get scripts
        // without localStorage or the reverse.
        settings.apply {
            javaScriptEnabled = enabled
            domStorageEnabled = enabled
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setFileAndContentAccessEnabled(enabled: Boolean) {
        settings.apply {
            allowFileAccess = enabled
            allowContentAccess = enabled
        }
    }

    fun setZoomEnabled(enabled: Boolean) {
        // The overlay scrollbar style is applied whatever the flag, while scrollbars,
        // scroll-container behaviour and zoom follow it.
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = enabled
        isVerticalScrollBarEnabled = enabled
        isScrollContainer = enabled
        settings.setSupportZoom(enabled)
    }

    fun setAutoPlayMediaEnabled(enabled: Boolean) {
        // Inverted on purpose: enabling autoplay means playback no longer needs a user gesture.
        settings.mediaPlaybackRequiresUserGesture = !enabled
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun destroy() {
        // Errors while detaching, clearing children or swapping in a blank client are swallowed,
        // so super.destroy still runs.
        try {
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            webViewClient = WebViewClientCompat()
        } catch (e: Throwable) {
        }
        super.destroy()
    }

    private fun loadDataWithDefaultBaseUrl(data: String) {
        try {
            // The fixed HTTPS base URL gives the page that origin and resolves its relative links
            // against it; failures are logged, not thrown.
            this.loadDataWithBaseURL(
                "https://appassets.androidplatform.net",
                data,
                "text/html",
                "utf-8",
                null,
            )
        } catch (t: Throwable) {
            Log.e("WebView", t.toString())
        }
    }

    fun loadHtmlContent(html: String) {
        loadDataWithDefaultBaseUrl(html)
    }

    fun loadUrlContent(url: String) {
        loadUrl(url)
    }

    fun sendJs(js: String) {
        // Calls made while the view is INVISIBLE or GONE are dropped, not queued.
        if (this.visibility == VISIBLE) {
            Log.d("WebView", "js " + js)
            this.loadUrl("javascript:$js")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun observeUserInteraction(
        onTouch: () -> Unit,
        onClick: (ClickPosition) -> Unit,
        onSwipe: (Double) -> Unit,
    ) {
        // Each call creates fresh state shared by the detector callbacks and the touch listener
        // below.
        var isSwipe = false
        var touchStartTime: Long? = null
        val gestureDetector = GestureDetector(
            this@BaseWebView.context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Every new gesture clears the swipe flag and restamps the start time; returning
                // false leaves the event unconsumed.
                override fun onDown(e: MotionEvent): Boolean {
                    isSwipe = false
                    touchStartTime = System.currentTimeMillis()
                    onTouch.invoke()
                    return false
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float,
                ): Boolean {
                    // Any scroll between down and up marks the whole gesture as a swipe.
                    isSwipe = true
                    return false
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // Tap coordinates are view-local and truncated to whole pixels.
                    onClick.invoke(ClickPosition(e.x.toInt(), e.y.toInt()))
                    return false
                }
            },
        )

        this.setOnTouchListener { _, event ->

            gestureDetector.onTouchEvent(event)

            // Duration is reported in seconds: down at 1000 ms and up at 2350 ms give
            // onSwipe(1.35); clearing the start time limits it to one report per down.
            if (event.action == MotionEvent.ACTION_UP) {
                if (isSwipe) {
                    touchStartTime?.let {
                        val swipeTime = System.currentTimeMillis() - it
                        onSwipe(swipeTime / 1000.0)
                        touchStartTime = null
                    }
                }
            }
            // Returning false lets the WebView still handle the touch itself.
            false
        }
    }
}
