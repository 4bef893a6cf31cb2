package feature.common.app.events

/** A pattern update was requested. */
class UpdateRequestedEvent
