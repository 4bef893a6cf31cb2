package app.common.bus.events

/** A scan was requested (manual or of a newly installed package). */
class ScanRequestEvent
