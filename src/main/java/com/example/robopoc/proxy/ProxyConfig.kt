package com.example.robopoc.proxy

/**
 * Proxy endpoints, all derived from one base URL. They are getters rather than stored values so a
 * base URL set after startup (tests point it at a local stand-in server) is picked up.
 */
object ProxyConfig {
    /**
     * This is read from a system property on every access. When the property is unset, every
     * endpoint points at localhost port 8080.
     */
    val BASE_URL: String get() = System.getProperty("robopoc.proxy.baseUrl", "http://localhost:8080")
    val TRANSCRIBE_START_URL: String get() = "$BASE_URL/transcribeStart"
    val TRANSCRIBE_BEGIN_URL: String get() = "$BASE_URL/transcribeBegin"
    val TRANSCRIBE_STATUS_URL: String get() = "$BASE_URL/transcribeStatus"
    val SUMMARY_URL: String get() = "$BASE_URL/summary"
}
