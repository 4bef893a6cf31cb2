package com.pelsavio.tmmssuite.antitheft.logic.event

import android.location.Location

/*
 * Events of the anti-theft logic, posted on the app's EventDispatcher and handled by the
 * enterprise relay layers.
 */

/** Device admin is about to be disabled. */
class DeviceAdminEvent

/** The lock screen must be brought up: the uninstall-protection screen when [lock], else the lock service. */
class LocationRequestEvent(val lock: Boolean)

/** The device must be locked through the uninstall-protection lock. */
class LockPhoneEvent

/** The lock screen service must be taken down. */
class LockScreenEvent

/** A location was found and must be uploaded. */
class LocationEvent(val location: Location, val locationType: String, val triggerEvent: String,
                    val source: String, val flag: Boolean)

/** No location could be found for the request. */
class EmptyLocationEvent(val locationType: String, val triggerEvent: String, val source: String,
                         val flag: Boolean)

/** The screen password meets the policy. */
class PasswordSufficientEvent

/** The screen password was reset remotely; the user must set a new one. */
class ResetPasswordEvent

/** The screen password does not meet the policy; the user must set one. */
class SetPasswordEvent

/** Uninstall protection must be turned on. */
class UninstallProtectionEvent
