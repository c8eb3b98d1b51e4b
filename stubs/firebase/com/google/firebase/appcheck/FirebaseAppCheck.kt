// Stand-in for Firebase App Check (firebase-appcheck is not served here): hands out the token of the
// installed provider factory, cached until a refresh is forced; with no factory installed it fails.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseAppCheck internal constructor() {
    private var factory: AppCheckProviderFactory? = null
    private var cached: AppCheckToken? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        this.factory = factory
        cached = null
    }

    @Synchronized
    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> {
        val provider = factory
            ?: return Tasks.forException(IllegalStateException("No App Check provider installed"))
        // Cached token never expires here; the SDK renews expired ones.
        val token = cached.takeUnless { forceRefresh } ?: provider.mintToken().also { cached = it }
        return Tasks.forResult(token)
    }

    internal companion object {
        val instance = FirebaseAppCheck()
    }
}

val Firebase.appCheck: FirebaseAppCheck
    get() = FirebaseAppCheck.instance

interface AppCheckProviderFactory {
    fun mintToken(): AppCheckToken
}

class AppCheckToken(val token: String)
