package com.pelsavio.tmmssuite.scan

import android.content.Context
import android.content.SharedPreferences
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pattern and result status of the scan pipeline. The counters and the pattern/update state are
 * kept in the "pattern_status" preferences; the figures of the running scan live in memory.
 */
object PatternStatus {
    private const val PREFS = "pattern_status"

    /** Figures of the running manual scan. */
    class Shared {
        /** Targets whose post-processing finished. */
        val counter = AtomicInteger(0)

        @Volatile
        var total = 0

        /** Milliseconds a single target may take. */
        @Volatile
        var timeout = 0L
    }

    @JvmField
    val shared = Shared()

    @Volatile
    @JvmStatic
    var progress = 0

    @Volatile
    @JvmStatic
    var threatCount = 0

    @Volatile
    @JvmStatic
    var highPrivacy = 0

    @Volatile
    @JvmStatic
    var mediumPrivacy = 0

    @Volatile
    @JvmStatic
    var lowPrivacy = 0

    /** Start time of the running manual scan. */
    @Volatile
    private var startTime = 0L

    /** Milliseconds the running (or last) manual scan took. */
    @JvmStatic
    val elapsed: Long
        get() = if (startTime == 0L) 0L else System.currentTimeMillis() - startTime

    @JvmStatic
    fun markScanStart() {
        startTime = System.currentTimeMillis()
    }

    private fun prefs(): SharedPreferences =
        AppContextHolder.getContext()!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun getInt(key: String) = prefs().getInt(key, 0)

    private fun putInt(key: String, value: Int) = prefs().edit().putInt(key, maxOf(value, 0)).apply()

    @JvmStatic
    fun getVirusCount(): Int = getInt("virus_count")

    @JvmStatic
    fun setVirusCount(count: Int) = putInt("virus_count", count)

    @JvmStatic
    fun getPrivacyCount1(): Int = getInt("privacy_count_1")

    @JvmStatic
    fun setPrivacyCount1(count: Int) = putInt("privacy_count_1", count)

    @JvmStatic
    fun getPrivacyCount2(): Int = getInt("privacy_count_2")

    @JvmStatic
    fun setPrivacyCount2(count: Int) = putInt("privacy_count_2", count)

    @JvmStatic
    fun getPrivacyCount3(): Int = getInt("privacy_count_3")

    @JvmStatic
    fun setPrivacyCount3(count: Int) = putInt("privacy_count_3", count)

    /** Records moved over from an older database, not yet added to the counters. */
    @JvmStatic
    fun getMigrationCount(): Int = getInt("migration_count")

    @JvmStatic
    fun setMigrationCount(count: Int) = putInt("migration_count", count)

    /** The migrated records are counted as found threats. */
    @JvmStatic
    fun addMigrationCount(count: Int) = setVirusCount(getVirusCount() + count)

    /** The version of the pattern in use; null before the first update or engine start. */
    @JvmStatic
    fun getPatternVersion(): String? = prefs().getString("pattern_version", null)

    @JvmStatic
    fun currentVersion(): String = getPatternVersion() ?: ""

    @JvmStatic
    fun recordVersion(version: String?) {
        if (!version.isNullOrEmpty()) {
            prefs().edit().putString("pattern_version", version).apply()
        }
    }

    /** The time of the last update as "yyyy-MM-dd HH:mm:ss", or "" when there was none. */
    @JvmStatic
    fun getLastUpdateTime(): String {
        val time = prefs().getLong("last_update", 0L)
        return if (time == 0L) "" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))
    }

    @JvmStatic
    fun setLastUpdate(time: Long) {
        prefs().edit().putLong("last_update", time).apply()
    }

    /** An update was asked for and not yet started. */
    @JvmStatic
    fun setPending(pending: Boolean) {
        prefs().edit().putBoolean("pending", pending).apply()
    }

    @JvmStatic
    fun setRunning(running: Boolean) {
        prefs().edit().putBoolean("running", running).apply()
    }

    @JvmStatic
    fun setUpdating(updating: Boolean) {
        prefs().edit().putBoolean("updating", updating).apply()
    }

    /** Result of the last update; a success also ends the "never updated" state. */
    @JvmStatic
    fun setSuccess(success: Boolean) {
        val editor = prefs().edit().putBoolean("success", success)
        if (success) {
            editor.putBoolean("updated_once", true)
        }
        editor.apply()
    }

    @JvmStatic
    fun isNeverUpdated(): Boolean = !prefs().getBoolean("updated_once", false)

    @JvmStatic
    fun isLastScheduleSucceeded(): Boolean = prefs().getBoolean("schedule_succeeded", true)

    /** The day ("yyyy-MM-dd") the current schedule period started, "" when none was set. */
    @JvmStatic
    fun getScheduleUpdateStartTime(): String = prefs().getString("schedule_start", "") ?: ""

    /** Stores the result of a scheduled update; a success starts a new schedule period today. */
    @JvmStatic
    fun setScheduleUpdateResult(success: Boolean) {
        val editor = prefs().edit().putBoolean("schedule_succeeded", success)
        if (success) {
            editor.putString("schedule_start", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        }
        editor.apply()
    }

    /**
     * A cached privacy or malware result was confirmed again without a new scan: the stored
     * counters are recounted from the result records, which still hold that result.
     */
    @JvmStatic
    fun updatePrivacyRiskByPath(path: String?) = recountPrivacy()

    @JvmStatic
    fun updatePrivacyRiskByPackage(packageName: String?) = recountPrivacy()

    @JvmStatic
    fun updateMalwareRiskByPath(path: String?) = recountMalware()

    @JvmStatic
    fun updateMalwareRiskByPackage(packageName: String?) = recountMalware()

    private fun recountPrivacy() {
        val repository = TrustRepositories.privacyRepository()
        setPrivacyCount1(repository.countById(1))
        setPrivacyCount2(repository.countById(2))
        setPrivacyCount3(repository.countById(3))
    }

    private fun recountMalware() {
        setVirusCount(TrustRepositories.virusRepository().getEntryCount())
    }
}
