// Stand-in for the Play Integrity App Check provider (not served here; it needs Google Play on a
// device): each token it mints is a new random one.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.AppCheckToken
import java.util.UUID

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    override fun mintToken() = AppCheckToken("play-integrity-${UUID.randomUUID()}")

    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
