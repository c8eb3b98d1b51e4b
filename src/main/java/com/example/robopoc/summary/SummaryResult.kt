/*
 * Holds the parsed meeting minutes and the action points as separate items.
 */
package com.example.robopoc.summary

data class SummaryResult(
    val meetingMinutes: String,
    val actionPoints: List<String>
)
