/*
 * Signs out by passing Firebase auth and the credential manager to performSignOut.
 */
package com.example.robopoc

import androidx.credentials.CredentialManager
import com.google.firebase.auth.FirebaseAuth

internal suspend fun signOutUser(auth: FirebaseAuth, credentialManager: CredentialManager) {
    performSignOut(auth, credentialManager)
}
