/*
 * Decides what the app shows from the Firebase sign-in state. A remembered state holds the current
 * user: it starts from FirebaseAuth when first composed and is then updated by an auth-state
 * listener that lives as long as the composable. Each change recomposes the Scaffold, which swaps
 * between the sign-in and record screens. themedAuthGate wraps the gate in the app theme.
 */
package com.example.robopoc

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.robopoc.auth.SignInScreen
import com.example.robopoc.ui.theme.RoboPOCTheme
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

internal object MainActivityContent {

// Shows the sign-in screen until Firebase reports a signed-in user, then the recorder
internal val authGate: @Composable () -> Unit = {
  val signedIn = remember { mutableStateOf<FirebaseUser?>(FirebaseAuth.getInstance().currentUser) }
  DisposableEffect(Unit) {
    // Keyed on Unit, so the listener is added once when the gate enters composition. Writing to
    // signedIn is what triggers the screen swap.
    val listener = FirebaseAuth.AuthStateListener { auth ->
      signedIn.value = auth.currentUser
    }
    FirebaseAuth.getInstance().addAuthStateListener(listener)
    // Removing the listener on dispose stops it from writing to state that has left composition.
    // It also keeps listeners from piling up if the gate is composed again.
    onDispose {
      FirebaseAuth.getInstance().removeAuthStateListener(listener)
    }
  }
  Scaffold(
    modifier = Modifier.fillMaxSize(),
  ) { innerPadding ->
    if (signedIn.value == null) {
      // Both branches apply innerPadding so the content stays clear of the Scaffold's insets.
      SignInScreen(modifier = Modifier.padding(innerPadding))
    } else {
      RecordScreen(modifier = Modifier.padding(innerPadding))
    }
  }
}

/**
 * Entry point that renders the gate inside the app theme, so its colors and typography apply.
 */
internal val themedAuthGate: @Composable () -> Unit = {
  RoboPOCTheme(content = authGate)
}


}
