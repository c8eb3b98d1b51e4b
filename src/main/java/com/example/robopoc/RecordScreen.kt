/*
 * Drives the signed-in user's flow on one screen by switching on a single RecordUiState holder:
 * Idle shows the home list, Recording shows the level bars and controls, Transcribing shows
 * progress, and TranscriptView shows the transcript with its summary. RecordScreen owns all the
 * state and creates the repository, providers, recorder and credential manager once. The private
 * content functions only draw what they are given and report clicks through callbacks. Long work
 * runs in coroutines on the screen's scope and reports back by writing uiState, homeEntries and
 * homeReturnInFlight. Stop, discard and delete each go through a confirmation dialog drawn over
 * whatever content is showing.
 */
package com.example.robopoc

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import com.example.robopoc.recording.AudioRecorder
import com.example.robopoc.storage.RecordingEntry
import com.example.robopoc.storage.RecordingRepository
import com.example.robopoc.summary.createActiveSummaryProvider
import com.example.robopoc.transcription.createActiveTranscriptionProvider
import com.example.robopoc.transcription.wavDurationSeconds
import com.example.robopoc.ui.theme.AccentIndigo
import com.example.robopoc.ui.theme.AccentIndigoDark
import com.example.robopoc.ui.theme.IconChipBackground
import com.example.robopoc.ui.theme.IconChipBackgroundDark
import com.example.robopoc.ui.theme.SavedChipBackground
import com.example.robopoc.ui.theme.SavedChipBackgroundDark
import com.example.robopoc.ui.theme.SavedChipText
import com.example.robopoc.ui.theme.SavedChipTextDark
import com.example.robopoc.ui.theme.SummaryAccent
import com.example.robopoc.ui.theme.SummaryAccentDark
import com.example.robopoc.ui.theme.TextPrimary
import com.example.robopoc.ui.theme.WarningBackground
import com.example.robopoc.ui.theme.WarningBackgroundDark
import com.example.robopoc.ui.theme.WarningText
import com.example.robopoc.ui.theme.WarningTextDark
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The signed-in user's screen: the home list, the recorder, transcription progress and a
 * recording's transcript with its summary, as [RecordUiState] says.
 */
@Composable
fun RecordScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth = remember { FirebaseAuth.getInstance() }
    // Built once, for the user who is signed in when the screen first composes; it is not rebuilt
    // while the screen stays composed.
    val repository = remember { RecordingRepository(context, auth.currentUser?.uid.orEmpty()) }
    val transcriptionProvider = remember { createActiveTranscriptionProvider(context) }
    val summaryProvider = remember { createActiveSummaryProvider() }
    val credentialManager = remember { CredentialManager.create(context) }
    // This holder decides which content the Box shows. Callbacks and coroutines replace it with a
    // new state object and never change one in place.
    val uiState = remember { mutableStateOf<RecordUiState>(RecordUiState.Idle) }
    // Starts empty and is filled by the startup load below and by the coroutines that receive this
    // holder.
    val homeEntries = remember { mutableStateOf(emptyList<RecordingEntry>()) }
    // This flag is shared with the post-recording, back-to-home and delete coroutines. It is set
    // to true synchronously before back-to-home or delete is launched, so it is already raised
    // when those coroutines start.
    val homeReturnInFlight = remember { mutableStateOf(false) }
    val levels = remember { mutableStateOf(emptyList<Float>()) }
    // Holds the start time of the current take. startRecording writes it and onRecordingFinished
    // reads it, so the file name and the entry's createdAtMillis share one value. A start at
    // 123456 gives recording_123456.wav, the id recording_123456 and createdAtMillis 123456.
    val recordingStartedAt = remember { mutableLongStateOf(0L) }
    // Mirrors the recorder's pause state for the label and the toggle. startRecording resets it,
    // so a new take never starts out shown as paused.
    var paused by remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }
    // Holds the message from the last failed recorder start and shows it on the home list until
    // the next startRecording clears it.
    var recorderError by remember { mutableStateOf<String?>(null) }
    var showStopDialog by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    // While this is non-null, the delete dialog is shown for that entry.
    var deleteTarget by remember { mutableStateOf<RecordingEntry?>(null) }

    // Created only once, so these callbacks keep their first captures. They still see current
    // values because they write through the state holders, not through copies of the values.
    val recorder = remember {
        AudioRecorder(
            onRecordingFinished = { file, _ ->
                showStopDialog = false
                showDiscardDialog = false
                val entry = RecordingEntry(
                    id = file.nameWithoutExtension,
                    audioFilePath = file.name,
                    createdAtMillis = recordingStartedAt.longValue,
                    durationSeconds = wavDurationSeconds(file),
                )
                uiState.value = RecordUiState.Transcribing(entry.id, entry.durationSeconds)
                scope.launch {
                    // uiState is set to Transcribing before the launch, so the screen switches at
                    // once. The launched work gets the same holders the screen draws from.
                    onRecordingStopped(
                        repository, entry, file, transcriptionProvider, uiState, homeReturnInFlight, homeEntries,
                    )
                }
            },
            onRecordingDiscarded = {
                showStopDialog = false
                showDiscardDialog = false
                uiState.value = RecordUiState.Idle
            },
            onAudioLevel = { levels.value = it },
        )
    }

    // Resets every per-take field before starting, so nothing from an earlier take or a failed
    // start is still shown. uiState moves to Recording first, so the onError callback can send it
    // back to Idle.
    fun startRecording() {
        val startedAt = System.currentTimeMillis()
        recordingStartedAt.longValue = startedAt
        permissionDenied = false
        recorderError = null
        paused = false
        levels.value = emptyList()
        uiState.value = RecordUiState.Recording
        // The file goes into app-private storage and is named after the start time. If starting
        // fails, onError records the message and returns to the home list.
        recorder.start(File(context.filesDir, "recording_$startedAt.wav"), scope, onError = { e ->
            recorderError = e.message ?: e.toString()
            uiState.value = RecordUiState.Idle
        })
    }

    // Registered during composition, as the activity-result API requires. If permission is
    // granted, recording starts at once; if it is refused, a flag is raised that shows the
    // permission card on the home list.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else permissionDenied = true
    }

    // Keyed on the remembered repository, so it runs once when the screen enters composition.
    // Pending entries are failed before the load, so the first list already shows them as failed.
    LaunchedEffect(repository) {
        // Nothing transcribes before this screen starts, so whatever is still pending was cut off.
        repository.failAllPending()
        homeEntries.value = loadHomeEntries(repository)
    }

    // Shared by the Transcribing and TranscriptView screens. The flag is raised before the launch,
    // so it is already set while goBackToHome runs.
    val backToHome: () -> Unit = {
        homeReturnInFlight.value = true
        scope.launch { goBackToHome(repository, homeEntries, homeReturnInFlight, uiState) }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // The state is read into a local once, which lets the data-carrying branches use smart
        // casts.
        when (val state = uiState.value) {
            // Permission is checked on every tap, so a permission revoked in settings sends the
            // next tap through the system prompt again. Opening an entry shows any stored summary
            // at once; otherwise the generate button is offered.
            RecordUiState.Idle -> HomeContent(
                entries = homeEntries.value,
                permissionDenied = permissionDenied,
                recorderError = recorderError,
                onRecord = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted) startRecording() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },
                onOpen = { uiState.value = RecordUiState.TranscriptView(it, initialSummaryStateFrom(it)) },
                onDelete = { deleteTarget = it },
                onSignOut = { scope.launch { signOutUser(auth, credentialManager) } },
            )

            // The recorder is flipped first and the flag afterwards, so the label always names
            // what the next tap will do.
            RecordUiState.Recording -> RecordingContent(
                levels = levels.value,
                paused = paused,
                onPauseResume = {
                    if (paused) recorder.resume() else recorder.pause()
                    paused = !paused
                },
                onStop = { showStopDialog = true },
                onDiscard = { showDiscardDialog = true },
            )

            is RecordUiState.Transcribing -> TranscribingContent(state, backToHome)

            is RecordUiState.TranscriptView -> TranscriptContent(
                state = state,
                onBackToHome = backToHome,
                onRetry = {
                    val retrying = state.copy(retryingTranscript = true)
                    uiState.value = retrying
                    scope.launch {
                        // The retrying copy is written to uiState before the launch, so the failed
                        // branch replaces its retry button with progress at once and no second run
                        // can be started from it. The worker receives that same copy.
                        transcribeSelectedRecording(context, retrying, transcriptionProvider, repository, uiState)
                    }
                },
                onSummarize = {
                    val generating = state.copy(summaryState = SummaryUiState.Generating)
                    uiState.value = generating
                    scope.launch { summarizeSelectedRecording(generating, summaryProvider, repository, uiState) }
                },
            )
        }
    }

    // Stop asks first. Save stops the recorder. Discard hands over to the discard dialog for a
    // second confirmation instead of discarding here. The third button only closes the dialog, so
    // recording goes on.
    if (showStopDialog) {
        AlertDialog(
            onDismissRequest = { showStopDialog = false },
            title = RecordScreenTexts.stopDialogTitle,
            text = RecordScreenTexts.stopDialogText,
            confirmButton = {
                TextButton(onClick = {
                    showStopDialog = false
                    recorder.stop()
                }, content = RecordScreenTexts.saveLabel)
            },
            dismissButton = {
                TextButton(onClick = {
                    showStopDialog = false
                    showDiscardDialog = true
                }, content = RecordScreenTexts.stopDialogDiscardLabel)
                TextButton(
                    onClick = { showStopDialog = false },
                    content = RecordScreenTexts.stopDialogKeepRecordingLabel,
                )
            },
        )
    }

    // Confirming calls recorder.discard(). The flag is cleared here and again in
    // onRecordingDiscarded.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            title = RecordScreenTexts.discardDialogTitle,
            text = RecordScreenTexts.discardDialogText,
            confirmButton = {
                TextButton(onClick = {
                    showDiscardDialog = false
                    recorder.discard()
                }, content = RecordScreenTexts.discardDialogDiscardLabel)
            },
            dismissButton = {
                TextButton(
                    onClick = { showDiscardDialog = false },
                    content = RecordScreenTexts.discardDialogKeepRecordingLabel,
                )
            },
        )
    }

    // let gives the confirm click a fixed, non-null target, even though deleteTarget is cleared in
    // that same click before the deletion is launched. The shared flag is raised synchronously, as
    // in backToHome.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = RecordScreenTexts.deleteDialogTitle,
            text = RecordScreenTexts.deleteDialogText,
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    homeReturnInFlight.value = true
                    scope.launch {
                        deleteRecordingAndReload(repository, target.id, homeEntries, homeReturnInFlight, uiState)
                    }
                }, content = RecordScreenTexts.deleteLabel)
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }, content = RecordScreenTexts.cancelLabel)
            },
        )
    }
}

/**
 * Draws the header with its sign-out menu, the optional permission and recorder-error notices, the
 * record button and the list. It keeps only its own menu state and reports everything else through
 * callbacks.
 */
@Composable
private fun HomeContent(
    entries: List<RecordingEntry>,
    permissionDenied: Boolean,
    recorderError: String?,
    onRecord: () -> Unit,
    onOpen: (RecordingEntry) -> Unit,
    onDelete: (RecordingEntry) -> Unit,
    onSignOut: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val moreOptions = stringResource(R.string.more_options)
    val recordLabel = stringResource(R.string.record)
    // Rebuilt on every composition from the current entries and callbacks, and called once per row
    // index, so a changed list is picked up on recomposition.
    val homeItem = HomeEntryItem(entries, onOpen, onDelete)
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.recordings_title),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = moreOptions)
                }
                // The menu is closed before onSignOut runs, so it is not left open if the screen
                // stays up.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = RecordScreenTexts.signOutLabel,
                        leadingIcon = RecordScreenTexts.signOutIcon,
                        onClick = {
                            menuOpen = false
                            onSignOut()
                        },
                    )
                }
            }
        }
        if (permissionDenied) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                content = RecordScreenTexts.permissionDeniedMessage,
            )
        }
        // The error string is inserted into the localized recorder_error template.
        recorderError?.let {
            Text(text = stringResource(R.string.recorder_error, it), color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = onRecord, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Icon(imageVector = Icons.Filled.Mic, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = recordLabel, style = MaterialTheme.typography.titleMedium)
        }
        // When there are no entries, this message shows above the list, which is still present but
        // empty.
        if (entries.isEmpty()) {
            Text(text = stringResource(R.string.no_recordings), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // weight(1f) gives the list the height left below the header and the button, so only the
        // list scrolls.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by entry id, so each row keeps its identity when a reload or a
            // deletion reorders the list.
            items(
                count = entries.size,
                key = ItemKeyFunction({ (it as RecordingEntry).id }, entries),
                contentType = ItemContentTypeFunction(NullContentType, entries),
            ) { index -> homeItem.invoke(this, index) }
        }
    }
}

/** One recording on the home list: when it was made, how long it is and how far it got. */
@Composable
internal fun NoteCard(entry: RecordingEntry, onClick: () -> Unit, onDeleteClick: () -> Unit) {
    // Chip colors follow the system dark setting.
    val dark = isSystemInDarkTheme()
    // The order of checks matters. Pending and failed are checked before stored minutes, so a
    // failed entry that has minutes still shows as failed. Any other status shows summarized when
    // minutes are stored and transcribed when they are not. For example, "done" with minutes gives
    // summarized, and "done" without minutes gives transcribed.
    val (status, chipBackground, chipText) = when {
        entry.transcriptionStatus == "pending" -> Triple(
            R.string.status_pending,
            if (dark) IconChipBackgroundDark else IconChipBackground,
            if (dark) AccentIndigoDark else AccentIndigo,
        )
        entry.transcriptionStatus == "failed" -> Triple(
            R.string.status_failed,
            if (dark) WarningBackgroundDark else WarningBackground,
            if (dark) WarningTextDark else WarningText,
        )
        // Dark text keeps the label readable on both orange tones.
        entry.meetingMinutes != null -> Triple(
            R.string.status_summarized,
            if (dark) SummaryAccentDark else SummaryAccent,
            TextPrimary,
        )
        else -> Triple(
            R.string.status_transcribed,
            if (dark) SavedChipBackgroundDark else SavedChipBackground,
            if (dark) SavedChipTextDark else SavedChipText,
        )
    }
    val statusText = stringResource(status)
    val madeAt = formatCreatedAt(entry)
    val length = formatDuration(entry.durationSeconds)
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = madeAt, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = length, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = statusText,
                        color = chipText,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .background(chipBackground, RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
            // The delete button sits inside the clickable card but handles its own click, so
            // tapping it asks to delete instead of opening the entry.
            IconButton(onClick = onDeleteClick, content = RecordScreenTexts.deleteRecordingIcon)
        }
    }
}

@Composable
private fun RecordingContent(
    levels: List<Float>,
    paused: Boolean,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    onDiscard: () -> Unit,
) {
    val view = LocalView.current
    // Keeps the screen on while the recording view is composed. Compose runs the returned
    // KeepScreenOnEffect when this view leaves composition or the view changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnEffect(view)
    }
    val pauseLabel = stringResource(if (paused) R.string.resume else R.string.pause)
    val barColor = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(if (paused) R.string.paused else R.string.recording),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Bars are aligned to the bottom of a 64 dp row, so a bar's height shows its level.
        Row(
            modifier = Modifier.height(64.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Worked examples: a level of 0.1 times 4 gives 0.4 of 64 dp, about 26 dp. A level of
            // 0.3 gives 1.2, which is clamped to the full 64 dp. Silence gives 0, which is raised
            // to 0.05, so each bar stays visible at about 3 dp.
            levels.forEach { level ->
                // Speech rarely passes a quarter of full scale, so the bars are scaled up to show it.
                Box(
                    modifier = Modifier
                        .width(12.dp)
                        .fillMaxHeight((level * 4).coerceIn(0.05f, 1f))
                        .background(barColor, RoundedCornerShape(3.dp)),
                )
            }
        }
        OutlinedButton(onClick = onPauseResume) { Text(text = pauseLabel) }
        Button(
            onClick = onStop,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            content = RecordScreenTexts.stopButtonContent,
        )
        TextButton(onClick = onDiscard, content = RecordScreenTexts.discardButtonLabel)
    }
}

/**
 * Shows the length carried in the state. Going back to home leaves this view, and nothing here
 * cancels the transcription launched in onRecordingFinished.
 */
@Composable
private fun TranscribingContent(state: RecordUiState.Transcribing, onBackToHome: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(text = stringResource(R.string.transcribing), style = MaterialTheme.typography.headlineSmall)
        Text(text = stringResource(R.string.recording_length, formatDuration(state.durationSeconds)))
        Button(
            onClick = onBackToHome,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            content = RecordScreenTexts.backToHomeButtonContent,
        )
    }
}

@Composable
private fun TranscriptContent(
    state: RecordUiState.TranscriptView,
    onBackToHome: () -> Unit,
    onRetry: () -> Unit,
    onSummarize: () -> Unit,
) {
    val entry = state.entry
    val retryLabel = stringResource(R.string.retry_transcription)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(onClick = onBackToHome, content = RecordScreenTexts.backToHomeButtonContent)
        Text(text = formatCreatedAt(entry), style = MaterialTheme.typography.headlineSmall)
        Text(
            text = stringResource(R.string.recording_length, formatDuration(entry.durationSeconds)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The transcript and summary appear only for a status other than pending or failed.
        // Pending shows progress. Failed shows the error, then either progress while a retry runs
        // or the retry button.
        when (entry.transcriptionStatus) {
            "pending" -> Progress(stringResource(R.string.transcribing))
            "failed" -> {
                Text(text = stringResource(R.string.transcription_failed), color = MaterialTheme.colorScheme.error)
                if (state.retryingTranscript) {
                    Progress(stringResource(R.string.transcribing))
                } else {
                    Button(onClick = onRetry) { Text(text = retryLabel) }
                }
            }
            else -> {
                Text(text = stringResource(R.string.transcript), style = MaterialTheme.typography.titleMedium)
                // A null or blank transcript shows the placeholder text instead of an empty line.
                Text(text = entry.transcript?.takeIf { it.isNotBlank() } ?: stringResource(R.string.empty_transcript))
                SummarySection(state.summaryState, onSummarize)
            }
        }
    }
}

@Composable
private fun SummarySection(summaryState: SummaryUiState, onSummarize: () -> Unit) {
    // Failed offers the same generate action as NotGenerated. The busy flag only chooses which
    // message explains the failure.
    when (summaryState) {
        SummaryUiState.NotGenerated -> Button(onClick = onSummarize, content = RecordScreenTexts.generateSummaryLabel)
        SummaryUiState.Generating -> Progress(stringResource(R.string.generating_summary))
        is SummaryUiState.Success -> {
            Text(text = stringResource(R.string.meeting_minutes), style = MaterialTheme.typography.titleMedium)
            Text(text = summaryState.meetingMinutes)
            Text(text = stringResource(R.string.action_points), style = MaterialTheme.typography.titleMedium)
            // With no action points, the placeholder shows and forEach adds nothing.
            if (summaryState.actionPoints.isEmpty()) Text(text = stringResource(R.string.no_action_points))
            summaryState.actionPoints.forEach { Text(text = "• $it") }
        }
        is SummaryUiState.Failed -> {
            Text(
                text = stringResource(if (summaryState.busy) R.string.summary_busy else R.string.summary_failed),
                color = MaterialTheme.colorScheme.error,
            )
            Button(onClick = onSummarize, content = RecordScreenTexts.generateSummaryAfterFailureLabel)
        }
    }
}

@Composable
private fun Progress(label: String) {
    // A small inline spinner with a label, shared by the pending, retry and summary progress
    // views.
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = label)
    }
}

/**
 * Uses the device's default locale and time zone, with a medium date and a short time.
 */
private fun formatCreatedAt(entry: RecordingEntry): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(entry.createdAtMillis))

/** Minutes and seconds, e.g. 2:05. */
private fun formatDuration(seconds: Double): String {
    // toLong drops the fraction, and minutes are never split into hours. For example, 59.9 gives
    // 0:59 and 3725 gives 62:05.
    val total = seconds.toLong()
    return "%d:%02d".format(total / 60, total % 60)
}
