/*
 * Three results of a status check: a transcript, still pending, or failed.
 */
package com.example.robopoc.transcription

sealed interface StatusOutcome {
    data class Success(val transcriptText: String) : StatusOutcome
    data object Pending : StatusOutcome
    data object Failed : StatusOutcome
}
