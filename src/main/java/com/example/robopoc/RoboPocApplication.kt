/*
 * Application class that initializes Firebase and then installs the App Check provider when the
 * process starts.
 */
package com.example.robopoc

import android.app.Application
import com.example.robopoc.appcheck.AppCheckProviderInstaller
import com.google.firebase.Firebase
import com.google.firebase.initialize

class RoboPocApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Firebase.initialize(this)
        // Runs after Firebase.initialize, so the default Firebase app exists by this point.
        AppCheckProviderInstaller.install(this)
    }
}
