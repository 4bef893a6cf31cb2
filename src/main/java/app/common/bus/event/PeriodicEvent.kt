package app.common.bus.event

/** Posted at each tick of a periodic job, for handlers that check something now and then. */
class PeriodicEvent
