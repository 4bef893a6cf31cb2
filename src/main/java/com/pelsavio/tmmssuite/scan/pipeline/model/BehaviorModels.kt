package com.pelsavio.tmmssuite.scan.pipeline.model

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File

/** One device check. [name] tells the result handlers which check reported. */
abstract class BehaviorModel(val name: String) {
    /** The state the check looks at, as [name] reads (e.g. "not rooted" for DeviceNotRootModel). */
    abstract fun check(context: Context): Boolean

    /** Whether [result] counts as a finding. */
    abstract fun isMalicious(result: Boolean): Boolean
}

/** Developer options: true when they are switched on. */
class ProcessBehaviorModel : BehaviorModel("DeveloperModeModel") {
    override fun check(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    override fun isMalicious(result: Boolean): Boolean = result
}

/** Root: true when no su binary or superuser app is on the device and the build is a release one. */
class FileBehaviorModel : BehaviorModel("DeviceNotRootModel") {
    override fun check(context: Context): Boolean =
        SU_PATHS.none { File(it).exists() } && Build.TAGS?.contains("test-keys") != true

    override fun isMalicious(result: Boolean): Boolean = !result

    companion object {
        private val SU_PATHS = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"
        )
    }
}

/** USB debugging: true when it is switched off. */
class NetworkBehaviorModel : BehaviorModel("AdbDebugClosedModel") {
    override fun check(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 0

    override fun isMalicious(result: Boolean): Boolean = !result
}
