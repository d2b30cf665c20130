/*
 * Holds a countdown in Compose state so readers recompose as it steps down by a fixed interval,
 * and the companion saver lets it be saved and restored across recreation.
 */
package io.adn.sdk.internal.ui.common.lifecycle

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

class LifecycleCountdownState(initialTimeLeft: Long, val timeInterval: Long) {

  init {
    // Zero time left is allowed and counts as already finished.
    require(initialTimeLeft >= 0 && timeInterval > 0) {
      "Time left and interval must be non-negative and interval must be greater than zero."
    }
  }

  var timeLeft: Long by mutableLongStateOf(initialTimeLeft)
    private set

  fun decrementTimeLeft() {
    if (timeLeft > 0) {
      // Can go below zero: 1000 left with a 300 interval goes 700, 400, 100, then -200, which
      // isCountdownFinished still treats as finished.
      timeLeft -= timeInterval
    }
  }

  fun isCountdownFinished(): Boolean = timeLeft <= 0

  companion object {
    /**
     * Saves time left and interval as a two-item list; restore reads them as Number so either
     * numeric type converts to Long, and reruns the init check.
     */
    val saver: Saver<LifecycleCountdownState, Any> =
      listSaver(
        save = {
          listOf(it.timeLeft, it.timeInterval)
        },
        restore = {
          LifecycleCountdownState(
            initialTimeLeft = (it[0] as Number).toLong(),
            timeInterval = (it[1] as Number).toLong(),
          )
        },
      )
  }
}
