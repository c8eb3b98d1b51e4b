/*
 * Tests the sign-in round trip through the UI, then tests that AuthTokenProvider fails with a
 * fixed message when no Firebase user is signed in.
 */
package com.example.robopoc

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.robopoc.auth.AuthTokenProvider
import com.example.robopoc.stubs.ShadowCredentialManager
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signingInReachesTheRecordScreenAndSigningOutFromTheMenuReturnsToSignIn() {
        launchApp()
        compose.signIn()
        // Signing in should give the Firebase user the shadow account's sub as uid.
        assertEquals(ShadowCredentialManager.ACCOUNT_SUB, FirebaseAuth.getInstance().currentUser?.uid)

        // Signing out goes through the overflow menu, and the test then expects the sign-in screen
        // back with no current user.
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in with Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun anIdTokenNeedsASignedInUser() {
        // Signing out first means getToken has no user, so its Result carries an exception.
        FirebaseAuth.getInstance().signOut()
        val error = runBlocking { AuthTokenProvider.getToken() }.exceptionOrNull()
        assertEquals("AuthTokenProvider.getToken: no signed-in Firebase user", error?.message)
    }
}
