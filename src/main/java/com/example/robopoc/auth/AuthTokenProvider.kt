package com.example.robopoc.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspending wrapper around [FirebaseUser.getIdToken] for the current
 * Firebase user.
 *
 * `suspendCancellableCoroutine` forwards the resume through the coroutine
 * context, so the calling coroutine still hops back to its dispatcher.
 */
internal object AuthTokenProvider {
    /**
     * Returns the ID token on success. Result.failure
     * with the underlying exception (including a [IllegalStateException]
     * for `no signed-in Firebase user`) on any error.
     */
    suspend fun getToken(forceRefresh: Boolean = false): Result<String> {
        // This is checked before any SDK call. With no signed-in user, no token Task is created.
        val user = FirebaseAuth.getInstance().currentUser
            ?: return Result.failure(
                IllegalStateException("AuthTokenProvider.getToken: no signed-in Firebase user")
            )
        // When forceRefresh is true, a new token is requested even if the cached one is still
        // valid.
        val tokenTask = user.getIdToken(forceRefresh)
        // mapCatching turns the null-token throw below into Result.failure instead of letting it
        // escape.
        return tokenTask.awaitTask().mapCatching { res ->
            res.token
                ?: throw IllegalStateException(
                    "AuthTokenProvider.getToken: GetTokenResult returned a null token"
                )
        }
    }

    /**
     * Runs on whatever thread the SDK fires the callback on. Coroutine
     * resume hops back to the caller's dispatcher via the continuation's
     * context - the wrapper does not need to re-dispatch.
     */
    private val directExecutor = Executor { runnable -> runnable.run() }

    /**
     * Same pattern as in AppCheckTokenProvider: the Task's exception is returned inside Result,
     * not thrown.
     */
    internal suspend fun <T> Task<T>.awaitTask(): Result<T> = suspendCancellableCoroutine { cont ->
        addOnSuccessListener(directExecutor) { value ->
            if (cont.isActive) cont.resume(Result.success(value))
        }
        // isActive skips the resume once the calling coroutine has been cancelled.
        addOnFailureListener(directExecutor) { e ->
            if (cont.isActive) cont.resume(Result.failure(e))
        }
    }
}
