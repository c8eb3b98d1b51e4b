package com.example.robopoc

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialException
import com.google.firebase.auth.FirebaseAuth

/**
 * Clears the credential state first: signing out of Firebase removes the record screen, and with
 * it the scope this runs in. A credential service that can't clear doesn't keep the user signed in.
 */
internal suspend fun performSignOut(auth: FirebaseAuth, credentialManager: CredentialManager) {
    // Only ClearCredentialException is caught. Any other failure propagates and skips the Firebase
    // sign-out below.
    try {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    } catch (e: ClearCredentialException) {
        // Firebase sign-out below still ends the session.
    }
    auth.signOut()
}
