/*
 * Result of a Compose DisposableEffect that turns the view's keep-screen-on flag back off when
 * disposed.
 */
package com.example.robopoc

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
