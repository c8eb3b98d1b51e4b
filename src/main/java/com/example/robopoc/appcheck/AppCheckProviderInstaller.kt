package com.example.robopoc.appcheck

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

/**
 * Installs the Play Integrity App Check provider.
 */
internal object AppCheckProviderInstaller {
    /**
     * The installed factory is [PlayIntegrityAppCheckProviderFactory].
     * [context] is not used.
     */
    fun install(context: Context) {
        // Installs on the default Firebase app. Run this before AppCheckTokenProvider.getToken so
        // its tokens come from Play Integrity.
        Firebase.appCheck.installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }
}
