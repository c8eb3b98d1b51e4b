package com.example.robopoc.summary

/** Signals that the summary service is currently busy. */
class SummaryBusyException : Exception("Summary service is busy")
