package com.example.robopoc.appcheck

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspending wrapper around [FirebaseAppCheck.getAppCheckToken]. It does not
 * look at the current Auth session.
 */
object AppCheckTokenProvider {
    /**
     * Mints (or returns a cached) App Check token. [forceRefresh] is passed
     * through to the SDK. `Result.failure` with the SDK's exception on any
     * error.
     */
    suspend fun getToken(forceRefresh: Boolean = false): Result<String> =
        Firebase.appCheck.getAppCheckToken(forceRefresh).awaitTask().map { it.token }

    /**
     * Runs on whatever thread the SDK fires the callback on; coroutine
     * resume hops back to the caller's dispatcher via the continuation's
     * context.
     */
    private val directExecutor = Executor { runnable -> runnable.run() }

    /**
     * A completed Task fires exactly one of the two listeners, so the continuation resumes once.
     * Errors come back as Result.failure and are never thrown.
     */
    internal suspend fun <T> Task<T>.awaitTask(): Result<T> =
        suspendCancellableCoroutine { cont ->
            addOnSuccessListener(directExecutor) { value ->
                if (cont.isActive) cont.resume(Result.success(value))
            }
            // The isActive check drops a late result if the caller was cancelled, so a finished
            // continuation is never resumed.
            addOnFailureListener(directExecutor) { e ->
                if (cont.isActive) cont.resume(Result.failure(e))
            }
        }
}
