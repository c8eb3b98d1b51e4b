package com.example.robopoc.storage

import org.json.JSONArray
import org.json.JSONObject

/**
 * One recording in the per-user index; [audioFilePath] is a file name under context.filesDir, so
 * the index stays valid if the app's data directory moves.
 */
data class RecordingEntry(
    val id: String,
    val audioFilePath: String,
    val createdAtMillis: Long,
    val durationSeconds: Double,
    /** "pending", "failed" or "done". */
    val transcriptionStatus: String = "pending",
    val transcript: String? = null,
    val meetingMinutes: String? = null,
    val actionPoints: List<String> = emptyList(),
) {
    /** Null text fields are left out, so fromJson reads their absence back as null. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("audioFilePath", audioFilePath)
        put("createdAtMillis", createdAtMillis)
        put("durationSeconds", durationSeconds)
        put("transcriptionStatus", transcriptionStatus)
        // An empty transcript is written and read back as "", which stays distinct from null.
        transcript?.let { put("transcript", it) }
        meetingMinutes?.let { put("meetingMinutes", it) }
        // An empty list is written as [] rather than left out.
        put("actionPoints", JSONArray(actionPoints))
    }

    companion object {
        /** Absent text fields read as null and an absent actionPoints as empty. */
        fun fromJson(json: JSONObject): RecordingEntry {
            val points = json.optJSONArray("actionPoints")
            // id, audioFilePath, createdAtMillis and durationSeconds are required, and their
            // getters throw JSONException when a value is absent. A missing status reads as
            // "pending".
            return RecordingEntry(
                id = json.getString("id"),
                audioFilePath = json.getString("audioFilePath"),
                createdAtMillis = json.getLong("createdAtMillis"),
                durationSeconds = json.getDouble("durationSeconds"),
                transcriptionStatus = json.optString("transcriptionStatus", "pending"),
                transcript = json.optStringOrNull("transcript"),
                meetingMinutes = json.optStringOrNull("meetingMinutes"),
                actionPoints = points?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                    ?: emptyList(),
            )
        }

        /** optString would turn a missing or JSON-null value into "" or "null". */
        private fun JSONObject.optStringOrNull(name: String): String? =
            if (isNull(name)) null else getString(name)
    }
}
