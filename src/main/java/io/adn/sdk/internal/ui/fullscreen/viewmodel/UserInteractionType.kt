/*
 * User interaction kinds passed to close-metrics tracking: swipes with duration, or touches.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

internal interface UserInteractionType {
    data class Swipe(val durationSeconds: Double) : UserInteractionType

    data object Touch : UserInteractionType
}
