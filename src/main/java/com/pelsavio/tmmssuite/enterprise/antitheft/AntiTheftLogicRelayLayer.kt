/*
 * Relays anti-theft logic events from EventDispatcher into device actions: unlocking the
 * lock-screen service, marking device admin as disabled, locking the phone, showing or starting
 * the lock screen, and uploading locations. The handlers are only in place after initListeners has
 * subscribed them, each routing one event type to a private method. Location events go through
 * handleLocation. Real fixes are sent to the server on a new thread through UrlBuilder's GPS URL
 * and TMMSHttpClient, and a 200 reply with a body leads to Util.launchPasswordRequest.
 * Empty-location events, and locations whose provider is the empty marker, are only logged.
 */
package com.pelsavio.tmmssuite.enterprise.antitheft

import android.content.Intent
import android.location.Location
import android.util.Log
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.tmmssuite.antitheft.logic.LockPhone
import com.pelsavio.tmmssuite.antitheft.logic.event.DeviceAdminEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.EmptyLocationEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.LocationEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.LocationRequestEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.LockPhoneEvent
import com.pelsavio.tmmssuite.antitheft.logic.event.LockScreenEvent
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminChecker
import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenActivity
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService
import com.pelsavio.tmmssuite.util.AppContextProvider
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpGet
import java.io.IOException

object AntiTheftLogicRelayLayer {

    private const val TAG = "AntiTheftLogicRelayLayer"
    /**
     * Registers all six subscriptions, with the location-request handler first; until this runs,
     * events of these types published to EventDispatcher get no reaction from this object.
     */
    fun initListeners() {
        Log.d(TAG, "initAllListeners.")
        registerLocationRequestListener()
        registerDeviceAdminListener()
        registerLockScreenListener()
        registerLockPhoneListener()
        registerLocationListener()
        registerEmptyLocationListener()
    }

    /**
     * A LockScreenEvent unlocks LockScreenUIService; nothing in the event itself is read.
     */
    private fun registerLockScreenListener() {
        EventDispatcher.instance.subscribe(this, LockScreenEvent::class.java) { event ->
            stopLockScreenService()
        }
    }


    private fun registerDeviceAdminListener() {
        EventDispatcher.instance.subscribe(this, DeviceAdminEvent::class.java) { event ->
            enableAntiTheftSettingIfNotAdmin()
        }
    }

    private fun registerLockPhoneListener() {
        EventDispatcher.instance.subscribe(this, LockPhoneEvent::class.java) { event ->
            lockPhone()
        }
    }

    private fun registerLocationListener() {
        EventDispatcher.instance.subscribe(this, LocationEvent::class.java) { event ->
            handleLocation(event.location, event.locationType, event.triggerEvent, event.source, event.flag)
        }
    }

    private fun registerEmptyLocationListener() {
        EventDispatcher.instance.subscribe(this, EmptyLocationEvent::class.java) { event ->
            uploadEmptyLocation(event.locationType, event.triggerEvent, event.source, event.flag)
        }
    }

    /**
     * The lock flag of a LocationRequestEvent picks the branch in showDeviceLockUI: true opens
     * LockScreenActivity, and false starts LockScreenUIService.
     */
    private fun registerLocationRequestListener() {
        EventDispatcher.instance.subscribe(this, LocationRequestEvent::class.java) { event ->
            val notifyIntent = event as LocationRequestEvent
            showDeviceLockUI(notifyIntent.lock)
        }
    }

    private fun stopLockScreenService() {
        LockScreenUIService.unlock()
    }

    /**
     * AntiTheftSetting is marked device-admin-disabled only when the admin check fails. An active
     * admin leaves the setting untouched, and this method never sets it back to false. Any
     * exception from the check or the write is printed and swallowed, so the event handler does
     * not throw.
     */
    private fun enableAntiTheftSettingIfNotAdmin() {
        try {
            if (!DeviceAdminChecker.isAdminActive(AppContextProvider.getContext())) {
                AntiTheftSetting.setDeviceAdminDisabled(true)
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    private fun lockPhone() {
        LockPhone.lock(AppContextProvider.getContext())
    }

    private fun showDeviceLockUI(show: Boolean) {
        val context = AppContextProvider.getContext()
        Log.d(TAG, "performShowDeviceLockUIAction: $show")
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context, and SINGLE_TOP reuses an instance already on top instead of stacking another.
        if (show) {
            val lockEnforceIntent = Intent(context, LockScreenActivity::class.java)
            lockEnforceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            lockEnforceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            lockEnforceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND)
            context.startActivity(lockEnforceIntent)
        } else if (!LockScreenUIService.isLocked()) {
            Log.d(TAG, "start to lock from lockphone!")
            try {
                val lockIntent = Intent(context, LockScreenUIService::class.java)
                context.startService(lockIntent)
            } catch (lockEx: IllegalStateException) {
                Log.e(TAG, "Not allowed to start service LockScreenUIService")
            }
        }

    }

    private fun handleLocation(location: Location, locationType: String, triggerEvent: String, source: String, flag: Boolean) {
        Log.d(AntiTheftLogicRelayLayer.TAG, "Location Type $locationType")
        // The literal is on the left, so a null provider compares false and is handled as a real
        // fix. A location tagged with the marker provider takes the same path as an
        // EmptyLocationEvent.
        if ("EMPTY_LOCATION_PROVIDER" == location.provider) {
            uploadEmptyLocation(locationType, triggerEvent, source, flag)
        } else {
            Log.d(AntiTheftLogicRelayLayer.TAG, "upload location, location type $locationType, trigger event $triggerEvent")
            uploadLocationAsync(location, flag)
        }
    }

    /**
     * Logs the location type and trigger event; no request is made for empty locations.
     */
    private fun uploadEmptyLocation(locationType: String, triggerEvent: String, source: String, flag: Boolean) {
        Log.d(AntiTheftLogicRelayLayer.TAG, "upload empty location, location type $locationType, trigger event $triggerEvent")
    }

    /**
     * Each call starts a new thread so that the blocking HTTP request stays off the caller's
     * thread, because Android forbids network I/O on the main thread.
     */
    private fun uploadLocationAsync(location: Location, flag: Boolean) {
        Thread(Runnable { sendLocationToServer(location) }).start()
    }

    /**
     * IOException is caught before the broader Exception. Both are printed and dropped, so a
     * failed request ends the thread without a retry, and handleUploadResponse is not reached.
     */
    private fun sendLocationToServer(location: Location) {
        val tmmsHttpClient = TMMSHttpClient(AppContextProvider.getContext())
        try {
            val result = tmmsHttpClient.executeRequest(HttpGet(UrlBuilder.getGpsUrl(AppContextProvider.getContext(), location, true)))
            handleUploadResponse(result)
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    private fun handleUploadResponse(response: HttpResponse?) {
        // A null response is ignored without logging.
        if (response == null) {
            return
        }

        // Only a response with a non-null entity has its code checked. Only code 200 records the
        // upload through Util.launchPasswordRequest; every other code is just logged.
        if (response.entity != null) {
            val responseCode = response.statusLine.statusCode
            Log.d(AntiTheftLogicRelayLayer.TAG, java.lang.String.format("get status code %d", responseCode))
            if (responseCode == 200) {
                Util.launchPasswordRequest(AppContextProvider.getContext())
            }
        }
    }
}
