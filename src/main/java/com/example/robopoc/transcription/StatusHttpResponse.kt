/*
 * Pairs an HTTP status code with the text of its response body.
 */
package com.example.robopoc.transcription

data class StatusHttpResponse(val httpStatus: Int, val body: String)
