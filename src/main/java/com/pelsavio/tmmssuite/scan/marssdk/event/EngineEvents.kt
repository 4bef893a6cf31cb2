package com.pelsavio.tmmssuite.scan.marssdk.event

/** The engine did not start even after its patterns were put back to the bundled ones. */
class EngineStartFailedEvent(val message: String)

/** The engine started after its patterns were put back to the bundled ones. */
class EngineRecoveredEvent
