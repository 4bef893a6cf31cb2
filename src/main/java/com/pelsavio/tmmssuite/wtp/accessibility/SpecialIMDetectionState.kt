package com.pelsavio.tmmssuite.wtp.accessibility

/**
 * Stages of telling which browser a special IM app opened a link in: nothing seen, an IM event
 * seen and waiting for a browser event, a browser recorded and its URLs attributed to the IM app.
 */
enum class SpecialIMDetectionState {
    STATE_EMPTY,
    WAITING_FOR_BROWSER_EVENTS,
    LOCKED_FOR_BROWSER_DETECTION
}
