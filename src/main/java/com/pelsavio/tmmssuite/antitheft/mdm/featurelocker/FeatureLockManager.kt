/*
 * Switches device features on and off: camera, Bluetooth, Bluetooth and USB tethering, mobile data
 * and Wi-Fi. The camera is blocked through the device admin policy when admin is active. Otherwise
 * it is blocked by holding the camera open in the shared camera field, and if opening throws, a
 * background thread retries every ten seconds until an unlock interrupts it. updateCameraLock and
 * that thread both synchronize on this object, so camera state is changed under one monitor.
 * Hidden platform calls are reached by reflection, mostly through invokeHiddenMethod, and failures
 * become false, -1, 0 or no action rather than exceptions.
 */
package com.pelsavio.tmmssuite.antitheft.mdm.featurelocker

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log

import androidx.annotation.RequiresPermission

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object FeatureLockManager {

    private const val TAG = "FeatureLockManager"

    /**
     * Camera held open while the fallback lock is in effect; null means none is held. It is
     * written under this object's lock by updateCameraLock and by the retry thread.
     */
    private var camera: Camera? = null

    /**
     * Retry thread started when opening the camera throws; it is cleared and interrupted on
     * unlock.
     */
    private var cameraLockThread: LockCameraThread? = null

    /**
     * Default adapter read once when the object is initialised; null on devices without Bluetooth,
     * which makes setBluetoothEnabled return false.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    @JvmStatic
    fun setCamera(camera: Camera?) {
        this.camera = camera
    }

    // keeps trying to open (and so hold) the camera until interrupted
    class LockCameraThread : Thread() {
        /**
         * Set by interrupt so the loop ends even when the interrupt arrives outside sleep, where
         * no InterruptedException would be seen.
         */
        private var stopRequested: Boolean = false

        override fun interrupt() {
            stopRequested = true
            super.interrupt()
        }

        override fun run() {
            Log.d(TAG, "LockCameraThread starts")
            // Each pass calls Camera.open once. Success leaves the loop; an exception leads to a
            // 10 * 1000 ms wait and another try.
            while (!stopRequested) {
                try {
                    val opened = Camera.open()
                    // Re-checked under the object lock so that a camera opened just after an
                    // unlock request is released instead of stored. updateCameraLock clears the
                    // field under the same lock.
                    synchronized(FeatureLockManager) {
                        if (stopRequested) {
                            opened?.release()
                        } else {
                            setCamera(opened)
                        }
                    }
                    break
                } catch (e: Exception) {
                    Log.d(TAG, "catch exception when lock camera")
                    Log.d(TAG, e.toString())
                }
                try {
                    // An interrupt cuts the sleep short; the loop then sees stopRequested and
                    // exits.
                    sleep(10 * 1000L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
    }

    @Synchronized
    private fun updateCameraLock(lock: Boolean): Boolean {
        try {
            if (lock) {
                // An already held camera is reused rather than opened a second time.
                if (camera == null) {
                    camera = Camera.open()
                }

                if (camera == null) {
                    Log.d(TAG, "Camera.open() fail")
                    return false
                }

                Log.d(TAG, "lock camera successfully")
            } else {
                // The retry thread is stopped first so it cannot take the camera again after the
                // release below.
                cameraLockThread?.let {
                    it.interrupt()
                    cameraLockThread = null
                }
                if (camera == null) {
                    Log.d(TAG, "mCamera is null when release camera")
                    return false
                }

                camera?.run {
                    release()
                }
                camera = null

                Log.d(TAG, "unlock camera successfully")
            }
        } catch (e: Exception) {
            // Any exception, such as Camera.open failing while the camera is busy, starts one
            // retry thread if none exists, and false is returned even though the lock may still be
            // taken later by that thread.
            Log.d(TAG, "catch exception when lock camera")
            Log.d(TAG, e.toString())

            if (cameraLockThread == null) {
                cameraLockThread = LockCameraThread()
                cameraLockThread!!.start()
            }
            return false
        }

        return true
    }

    /**
     * Returns whether the lock or unlock took effect. From API 14 with an active device admin it
     * delegates to setCameraDisabled; otherwise, or if that path throws, it falls back to holding
     * the camera. Example: admin inactive on API 21 with lock true gives updateCameraLock(true),
     * which opens the camera and returns true.
     */
    fun setCameraLocked(lock: Boolean): Boolean {
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                // Without an application context the admin check cannot run, so false is returned
                // without trying the fallback.
                val context = AppContextHolder.getAppContext() ?: return false
                if (DeviceAdmin.helper.isAdminActive(context)) {
                    Log.d(TAG, "Lock camera successfully!")
                    return DeviceAdmin.helper.setCameraDisabled(lock)
                }
                Log.e(TAG, "Device admin is inactive, lock camera use tmms' method!")
                return updateCameraLock(lock)
            } catch (e: Exception) {
                Log.e(TAG, "Lock camera use system api error!", e)
                return updateCameraLock(lock)
            }

        } else {
            return updateCameraLock(lock)
        }

    }

    /**
     * Toggles Bluetooth tethering through the hidden IBluetooth interface; from API 16 on it does
     * nothing, and failures are only printed.
     */
    fun setBluetoothTethering(isOn: Boolean) {
        // reflection on the hidden bluetooth api, only below API 16
        if (Build.VERSION.SDK_INT < 16) {
            try {

                // get the iBinder
                val serviceManagerClass = Class.forName("android.os.ServiceManager")
                val method_getService = serviceManagerClass.getMethod("getService", String::class.java)
                // Binder of the system "bluetooth" service, turned into an IBluetooth proxy by the
                // Stub's asInterface below.
                val iBinder = method_getService.invoke(null, "bluetooth") as IBinder

                // get the interface
                val interfaceClass = Class.forName("android.bluetooth.IBluetooth")
                val interfaceStub = Class.forName("android.bluetooth.IBluetooth\$Stub")
                val asInterface = interfaceStub.getMethod("asInterface", IBinder::class.java)

                val interface2 = asInterface.invoke(null, iBinder)

                // call the functions
                val method_disableTethering = interfaceClass.getMethod("setBluetoothTethering", java.lang.Boolean.TYPE)
                method_disableTethering.invoke(interface2, isOn)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * From API 21 calls TelephonyManager.setDataEnabled, earlier
     * ConnectivityManager.setMobileDataEnabled, both by reflection; errors leave the data state as
     * it was.
     */
    fun setMobileDataEnabled(enabled: Boolean) {
        val context = AppContextHolder.getAppContext() ?: return

        // use the reflection method, if device's system API >= android L
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                val tm: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // getDeclaredMethod searches only the runtime class of tm, not its superclasses.
                val setDataEnabledMethod: Method? = tm?.javaClass?.let { it.getDeclaredMethod("setDataEnabled", java.lang.Boolean.TYPE) }
                setDataEnabledMethod?.invoke(tm, enabled)
            } catch (e: Exception) {
                Log.e(TAG, "Error setting mobile data state for android L: ", e)
            }
        } else {
            val connectivityService = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            invokeHiddenMethod(connectivityService, "setMobileDataEnabled", arrayOf<Any>(enabled), arrayOf(java.lang.Boolean.TYPE))
        }
    }

    /**
     * Does nothing when no context or WifiManager is available; the result of the enable request
     * is not reported.
     */
    fun setWifiEnabled(enabled: Boolean) {
        val context = AppContextHolder.getAppContext()
        val wifiManager: WifiManager? = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        wifiManager?.isWifiEnabled = enabled
    }

    @RequiresPermission("android.permission.BLUETOOTH_ADMIN")
    fun setBluetoothEnabled(enabled: Boolean): Boolean {
        // True only when enable or disable was accepted; a missing adapter or an exception gives
        // false.
        val bluetoothAdapter = this.bluetoothAdapter ?: return false
        try {
            return if (enabled) {
                bluetoothAdapter.enable()
            } else {
                bluetoothAdapter.disable()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * True when any tethered interface name fully matches any USB tetherable pattern. Example:
     * tethered ["rndis0"] with pattern "rndis\d" gives true. Always false from API 16 on or when
     * either list cannot be read.
     */
    fun isUsbTetheringActive(context: Context): Boolean {
        // hidden tethering api, only below API 16
        if (Build.VERSION.SDK_INT >= 16) {
            return false
        }

        try {
            val connectivityService = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // A null result from a failed call, or anything that is not a string array, ends the
            // check with false.
            val iArray = invokeHiddenMethod(connectivityService, "getTetheredIfaces", null, null) as? Array<String> ?: return false

            val aArray = invokeHiddenMethod(connectivityService, "getTetherableUsbRegexs", null, null) as? Array<String> ?: return false

            var returnValue = false
            for (i in iArray) {
                for (a in aArray) {
                    // Regex.matches needs the whole interface name to match, not just a part of
                    // it.
                    if (Regex(a).matches(i)) {
                        returnValue = true
                    }
                }
            }

            if (returnValue) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns the code from the hidden setUsbTethering call. It is -1 when no value came back,
     * such as a missing method or a failed call, and 0 when an exception escapes, such as a result
     * that is not an Int failing the cast.
     */
    fun setUsbTethering(context: Context, enable: Boolean): Int {
        val connectivityService = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var returnValue = 0
        try {
            val errorCode = invokeHiddenMethod(connectivityService, "setUsbTethering", arrayOf<Any>(enable), arrayOf(java.lang.Boolean.TYPE)) as Int?
                    ?: return -1

            returnValue = errorCode
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return returnValue
    }

    @RequiresPermission("android.permission.BLUETOOTH")
    fun isBluetoothTetheringOn(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled) {

                // reflection on the hidden bluetooth api, only below API 16
                if (Build.VERSION.SDK_INT < 16) {
                    try {
                        val serviceManagerClass = Class.forName("android.os.ServiceManager")
                        val method_getService = serviceManagerClass.getMethod("getService", String::class.java)
                        val iBinder = method_getService.invoke(null, "bluetooth") as IBinder

                        val interfaceClass = Class.forName("android.bluetooth.IBluetooth")
                        val interfaceStub = Class.forName("android.bluetooth.IBluetooth\$Stub")
                        val asInterface = interfaceStub.getMethod("asInterface", IBinder::class.java)

                        val interface2 = asInterface.invoke(null, iBinder)

                        val method_isTetheringOn = interfaceClass.getMethod("isTetheringOn")
                        return method_isTetheringOn.invoke(interface2) as Boolean
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return false
    }

    // calls a hidden method by reflection; null when it is missing or fails
    private fun invokeHiddenMethod(obj: Any?, methodName: String?, paramValues: Array<Any>?, paramClazzes: Array<Class<*>>?): Any? {
        // Null paramClazzes selects a no-argument method, otherwise the classes pick the overload.
        // Only methods declared directly on obj's runtime class are found, and a missing one
        // leaves targetMethod null, so the result is null.
        val targetMethod = try {
            if (paramClazzes == null) {
                obj?.javaClass?.getDeclaredMethod(methodName)
            } else {
                obj?.javaClass?.getDeclaredMethod(methodName, *paramClazzes)
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            null
        }

        // With null paramValues the method is invoked without arguments; otherwise the values are
        // spread into the call and must line up with paramClazzes.
        if (paramValues == null) {
            return try {
                targetMethod?.invoke(obj)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                null
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                null
            }

        }

        return try {
            targetMethod?.invoke(obj, *paramValues)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            null
        }

    }

}
