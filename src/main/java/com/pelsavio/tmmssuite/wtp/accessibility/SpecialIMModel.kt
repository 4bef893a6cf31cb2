package com.pelsavio.tmmssuite.wtp.accessibility

class SpecialIMModel(
        var imPkgName: String = "",    // IM application has been started
        var browserName: String = "",    // Browser application has been started
        var specialIMEventTime: Long = 0L,    // Start the IM application
        var browserEventTime: Long = 0,    //Browser time
        var imState: SpecialIMDetectionState = SpecialIMDetectionState.STATE_EMPTY
) {

    fun forceReset() {
        imPkgName = ""
        browserName = ""
        specialIMEventTime = 0L
        browserEventTime = 0L
        imState = SpecialIMDetectionState.STATE_EMPTY

    }

    /**
     * Every IM event starts a fresh sequence, timestamped now, with no browser recorded yet.
     */
    fun initIMInfo(pkgName: String) {
        forceReset()
        imPkgName = pkgName
        browserName = ""
        specialIMEventTime = System.currentTimeMillis()
        browserEventTime = 0L
        imState = SpecialIMDetectionState.WAITING_FOR_BROWSER_EVENTS
    }

    fun insertBrowserInfo(pkgName: String) {
        browserName = pkgName
        browserEventTime = System.currentTimeMillis()
        imState = SpecialIMDetectionState.LOCKED_FOR_BROWSER_DETECTION
    }

    /**
     * The lock holds only if the browser followed the IM within 2000 ms and was seen under 5000 ms
     * ago. Example: IM at 1000, browser at 2500, now 6000 gives 1500 and 3500, so it is true; at
     * now 8000 it turns false.
     */
    fun isWaitingForBrowserDetection(): Boolean {
        val timeBetweenBrowserAndIM = browserEventTime - specialIMEventTime
        val timeBetweenNowAndBrowser = System.currentTimeMillis() - browserEventTime
        return (imPkgName.isNotEmpty()
                && browserName.isNotEmpty()
                && specialIMEventTime > 0
                && browserEventTime > 0
                && timeBetweenBrowserAndIM > 0
                && timeBetweenBrowserAndIM < SpecialIMManager.MAX_DELAY_AFTER_IM_EVENTS
                && timeBetweenNowAndBrowser > 0
                && timeBetweenNowAndBrowser < SpecialIMManager.MAX_DELAY_AFTER_BROWSER_EVENTS
                && imState == SpecialIMDetectionState.LOCKED_FOR_BROWSER_DETECTION)
    }


    /**
     * True only during the first 2000 ms after the IM event and before any browser is recorded; a
     * clock going backwards makes the elapsed time non-positive and ends the wait.
     */
    fun isWaitingForBrowserEvents(): Boolean {
        val timeBetweenNowAndIM = System.currentTimeMillis() - specialIMEventTime
        return (imPkgName.isNotEmpty()
                && browserName.isEmpty()
                && specialIMEventTime > 0
                && browserEventTime == 0L
                && timeBetweenNowAndIM > 0
                && timeBetweenNowAndIM < SpecialIMManager.MAX_DELAY_AFTER_IM_EVENTS
                && imState == SpecialIMDetectionState.WAITING_FOR_BROWSER_EVENTS)
    }

    /**
     * A live browser lock is preserved so unrelated events in between do not clear it.
     */
    fun tryReset() {
        if (!isWaitingForBrowserDetection()) {
            forceReset()
        }
    }

}
