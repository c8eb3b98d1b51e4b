/*
 * Enumerates the four summary backends the provider factory can choose between.
 */
package com.example.robopoc.summary

enum class SummaryProviderType { OPENAI, ANTHROPIC, GEMINI, PROXY }
