/*
 * Shows one button that runs a Google credential request and then a Firebase sign-in, in the
 * screen's coroutine scope. While the request runs, a spinner replaces the button. Any failure
 * other than coroutine cancellation ends up as a message below it. Success changes no state in
 * this file.
 */
package com.example.robopoc.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.example.robopoc.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Signs in with Google through Credential Manager, then with Firebase; the auth gate's listener
 * replaces this screen once Firebase has a user.
 */
@Composable
fun SignInScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These strings are resolved during composition because stringResource cannot be called from
    // the click handler or the coroutine.
    val serverClientId = stringResource(R.string.default_web_client_id)
    val cancelledText = stringResource(R.string.sign_in_cancelled)
    // While busy, the button is replaced by a spinner, so only one request at a time can be
    // started from here.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(24.dp))
        if (busy) {
            CircularProgressIndicator()
        } else {
            Button(onClick = {
                busy = true
                error = null
                scope.launch {
                    // The catch order matters. The credential sheet's own cancellation gets the
                    // fixed cancelled message. Coroutine cancellation is rethrown, so leaving
                    // composition is not shown as an error. Any other exception shows its message.
                    // The finally block clears busy on every path, success included.
                    try {
                        signInWithGoogle(context, serverClientId)
                    } catch (e: GetCredentialCancellationException) {
                        error = cancelledText
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error = e.message ?: e.toString()
                    } finally {
                        busy = false
                    }
                }
            }) {
                Text(text = stringResource(R.string.sign_in_with_google))
            }
        }
        error?.let {
            Spacer(modifier = Modifier.height(16.dp))
            Text(text = it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
    }
}

private suspend fun signInWithGoogle(context: Context, serverClientId: String) {
    // filterByAuthorizedAccounts(false) offers every Google account on the device, not only
    // accounts that have already authorized the app. The server client id sets the audience of the
    // returned ID token.
    val googleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(serverClientId)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
    // getCredential suspends while the system sheet is open. If the user cancels, the exception
    // propagates to the caller's catch above.
    val credential = CredentialManager.create(context).getCredential(context, request).credential
    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
    // The access token is null because only the ID token is used. await throws when the Firebase
    // task fails, and that exception's message becomes the error text on the screen.
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
}
