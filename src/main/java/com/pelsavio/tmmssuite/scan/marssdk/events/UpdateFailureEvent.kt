package com.pelsavio.tmmssuite.scan.marssdk.events

/** A pattern update failed with the engine's result code ([code] -1 for an internal error). */
class UpdateFailureEvent(val code: Int)
