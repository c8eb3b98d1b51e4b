/*
 * Holds the record screen's fixed button, dialog, icon and message content as composable lambda
 * values, so callers can pass them straight into slots. Lambdas with a RowScope or ColumnScope
 * receiver fit only slots that supply that scope, such as button content. The others fit plain
 * slots like dialog titles and text. Colors and typography are read from MaterialTheme at
 * composition, so they follow whatever theme is active. Discard choices use the theme's error
 * color.
 */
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

internal object RecordScreenTexts {

internal val saveLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Save")
}

internal val stopDialogKeepRecordingLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Keep recording")
}

/**
 * The error color marks this as the destructive choice in the stop dialog.
 */
internal val stopDialogDiscardLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Discard", color = MaterialTheme.colorScheme.error)
}

internal val stopDialogTitle: @Composable () -> Unit = {
  Text(text = "Stop recording?")
}

internal val stopDialogText: @Composable () -> Unit = {
  Text(text = "Save what you've recorded so far, or discard it.")
}

internal val deleteDialogTitle: @Composable () -> Unit = {
  Text(text = "Delete this recording?")
}

internal val deleteDialogText: @Composable () -> Unit = {
  Text(text = "This removes the recording and its transcript. This can't be undone.")
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Delete")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Cancel")
}

internal val generateSummaryLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Generate Summary")
}

/**
 * Renders the same as generateSummaryLabel, but as a separate value changing one leaves the other
 * untouched.
 */
internal val generateSummaryAfterFailureLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Generate Summary")
}

/**
 * Has no scope receiver, so unlike the button labels it fits plain composable slots.
 */
internal val signOutLabel: @Composable () -> Unit = {
  Text(text = "Sign out")
}

/**
 * A null content description makes accessibility services skip this icon.
 */
internal val signOutIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null)
}

internal val discardDialogDiscardLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Discard", color = MaterialTheme.colorScheme.error)
}

internal val discardDialogKeepRecordingLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Keep recording")
}

internal val discardDialogTitle: @Composable () -> Unit = {
  Text(text = "Discard this recording?")
}

internal val discardDialogText: @Composable () -> Unit = {
  Text(text = "The recording will be deleted and nothing will be transcribed.")
}

/**
 * A 20dp icon, an 8dp gap, then bold titleMedium text. backToHomeButtonContent uses the same
 * layout.
 */
internal val stopButtonContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Filled.Stop, contentDescription = null, modifier = Modifier.size(20.dp))
  Spacer(modifier = Modifier.width(8.dp))
  Text(text = "Stop", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

internal val discardButtonLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Discard", color = MaterialTheme.colorScheme.error)
}

/**
 * Unlike the other icons here it has a content description, so screen readers can announce it.
 */
internal val deleteRecordingIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete recording", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Needs a ColumnScope receiver. Under Material's color pairing, onErrorContainer is meant to be
 * read on an errorContainer surface.
 */
internal val permissionDeniedMessage: @Composable ColumnScope.() -> Unit = {
  Text(text = "Microphone permission is required to record.", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The auto-mirrored arrow flips direction in right-to-left layouts.
 */
internal val backToHomeButtonContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(20.dp))
  Spacer(modifier = Modifier.width(8.dp))
  Text(text = "Back to Home", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}


}
