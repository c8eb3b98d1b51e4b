/*
 * Builds a prompt that asks for a fixed SUMMARY / ACTION POINTS layout, and parses model replies
 * back into that structure.
 */
@file:JvmName("SummaryProviderKt")

package com.example.robopoc.summary

private const val SUMMARY_PROMPT_INSTRUCTION = """Summarize the following conversation transcript in exactly this format:

SUMMARY:
<a 3-6 sentence meeting minutes summary>

ACTION POINTS:
- <action item>
- <action item>

Transcript:
"""

fun buildSummaryPrompt(transcript: String): String = "$SUMMARY_PROMPT_INSTRUCTION$transcript"

/** Parses the structured [SummaryResult] from a raw model response string. */
fun parseSummaryResponse(raw: String): SummaryResult {
    val boldTrim = charArrayOf(' ', '\n', '\r', '\t', '*', '#', '_')
    // Without a SUMMARY: marker the whole reply is kept, and trimming also strips markdown
    // asterisks, hashes and underscores.
    val summaryPart = raw.substringAfter("SUMMARY:", raw).trim(*boldTrim)
    if (!summaryPart.contains("ACTION POINTS:")) return SummaryResult(summaryPart, emptyList())

    val meetingMinutes = summaryPart.substringBefore("ACTION POINTS:").trim(*boldTrim)
    // Only dash-prefixed lines count: '**- Send notes**' trims to '- Send notes', then loses the
    // dash and becomes 'Send notes'.
    val actionPoints = summaryPart
        .substringAfter("ACTION POINTS:")
        .lines()
        .map { it.trim(*boldTrim) }
        .filter { it.startsWith("-") }
        .map { it.removePrefix("-").trim(*boldTrim) }
        .filter { it.isNotEmpty() }
    return SummaryResult(meetingMinutes, actionPoints)
}
