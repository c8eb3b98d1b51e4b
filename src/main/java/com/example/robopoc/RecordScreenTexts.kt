package com.example.robopoc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared, state-free pieces for the record screen's dialogs and buttons; each is created once and
 * reused on every recomposition.
 */
internal object `ComposableSingletons$RecordScreenKt` {

internal val `lambda$1191579324`: @Composable RowScope.() -> Unit = {
  Text(text = "Save")
}

internal val `lambda$_230235306`: @Composable RowScope.() -> Unit = {
  Text(text = "Keep recording")
}

/**
 * Discard labels use the error color to mark the choice that loses the recording.
 */
internal val `lambda$144773119`: @Composable RowScope.() -> Unit = {
  Text(text = "Discard", color = MaterialTheme.colorScheme.error)
}

internal val `lambda$_1973559211`: @Composable () -> Unit = {
  Text(text = "Stop recording?")
}

internal val `lambda$_1278912204`: @Composable () -> Unit = {
  Text(text = "Save what you've recorded so far, or discard it.")
}

internal val `lambda$1660130700`: @Composable () -> Unit = {
  Text(text = "Delete this recording?")
}

internal val `lambda$_798993749`: @Composable () -> Unit = {
  Text(text = "This removes the recording and its transcript. This can't be undone.")
}

internal val `lambda$_1773550029`: @Composable RowScope.() -> Unit = {
  Text(text = "Delete")
}

internal val `lambda$1898135665`: @Composable RowScope.() -> Unit = {
  Text(text = "Cancel")
}

/**
 * The two summary labels are identical text but separate instances, one per button that uses them.
 */
internal val `lambda$_780841179`: @Composable RowScope.() -> Unit = {
  Text(text = "Generate Summary")
}

internal val `lambda$_1397071102`: @Composable RowScope.() -> Unit = {
  Text(text = "Generate Summary")
}

internal val `lambda$1139125479`: @Composable () -> Unit = {
  Text(text = "Sign out")
}

internal val `lambda$_446194300`: @Composable () -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null)
}

internal val `lambda$1707499860`: @Composable RowScope.() -> Unit = {
  Text(text = "Discard", color = MaterialTheme.colorScheme.error)
}

internal val `lambda$_1606512622`: @Composable RowScope.() -> Unit = {
  Text(text = "Keep recording")
}

/**
 * Unlike the stop dialog, this one offers no save, so nothing recorded is transcribed.
 */
internal val `lambda$_828651411`: @Composable () -> Unit = {
  Text(text = "Discard this recording?")
}

internal val `lambda$1809309644`: @Composable () -> Unit = {
  Text(text = "The recording will be deleted and nothing will be transcribed.")
}

/**
 * Icon and text share one 20dp-icon, 8dp-gap, bold titleMedium layout with the back button below,
 * so the two buttons read as a pair.
 */
internal val `lambda$_671389720`: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Stop, contentDescription = null, modifier = Modifier.size(20.0f.dp))
  Spacer(modifier = Modifier.width(8.0f.dp))
  Text(text = "Stop", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

internal val `lambda$_1314932463`: @Composable RowScope.() -> Unit = {
  Text(text = "Discard", color = MaterialTheme.colorScheme.error)
}

/**
 * This icon carries its own content description because it stands alone; the other icons sit
 * beside text and pass null so screen readers do not announce them twice.
 */
internal val `lambda$1565589402`: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete recording", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Uses onErrorContainer, so it must sit on an error-container background to stay readable.
 */
internal val `lambda$1638222120`: @Composable ColumnScope.() -> Unit = {
  Text(text = "Microphone permission is required to record.", modifier = Modifier.padding(12.0f.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
}

internal val `lambda$624693496`: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(20.0f.dp))
  Spacer(modifier = Modifier.width(8.0f.dp))
  Text(text = "Back to Home", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}


}
