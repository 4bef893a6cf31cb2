package framework.core.app.mars.events

import com.pelsavio.tmmssuite.scan.UpdateResult2

/** The engine was restarted with a new configuration; [success] tells whether it runs. */
class MarsEngineChangedEvent(val success: Boolean)

/**
 * A pattern update ended with [result]; [patternUpdated] is true when a new pattern was installed,
 * [isOemServer] when it came from a server other than the product's own.
 */
class MxsdkUpdatedEvent(val patternUpdated: Boolean, val isOemServer: Boolean, val result: UpdateResult2)

/** The update result for the screens: [show] whether to tell the user, [errorCode] 0 or the error. */
class UpdateResultEvent(val show: Boolean, val errorCode: Int)
