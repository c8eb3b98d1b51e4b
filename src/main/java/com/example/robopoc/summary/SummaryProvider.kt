/*
 * Suspending contract that turns a transcript into a parsed summary result.
 */
package com.example.robopoc.summary

interface SummaryProvider {
    suspend fun summarize(transcript: String): SummaryResult
}
