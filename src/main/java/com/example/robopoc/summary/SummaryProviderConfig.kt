package com.example.robopoc.summary

/**
 * Single source of truth for which provider the app uses.
 *
 * To switch providers, change only this one constant.
 */
val ACTIVE_SUMMARY_PROVIDER: SummaryProviderType = SummaryProviderType.PROXY

/**
 * Exhaustive over the enum, so adding a new provider type forces a new branch here.
 */
fun createActiveSummaryProvider(): SummaryProvider = when (ACTIVE_SUMMARY_PROVIDER) {
    SummaryProviderType.OPENAI    -> OpenAiSummaryProvider()
    SummaryProviderType.ANTHROPIC -> AnthropicSummaryProvider()
    SummaryProviderType.GEMINI    -> GeminiSummaryProvider()
    SummaryProviderType.PROXY     -> ProxySummaryProvider()
}
