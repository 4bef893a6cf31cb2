package com.pelsavio.tmmssuite.scan

import android.content.pm.PackageManager
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.scan.marssdk.bitmap.MarsBitmapPatternParser
import java.math.BigInteger
import java.util.Locale

/**
 * Reads the engine's findings: the virus name of a result, the leak bitmap split by the security
 * level the bitmap pattern gives each leak, and the kind of a threat by its name.
 */
class PrivacyClassifier private constructor() {
    /** Set once the pipeline is up: database writes then run in the background. */
    @Volatile
    var isEnabled = false
        private set

    companion object {
        @JvmStatic
        val instance = PrivacyClassifier()

        private val PRIVACY_MARKERS = arrayOf("SPY", "PRIVACY", "LEAK", "TRACK")
        private val POTENTIAL_MARKERS = arrayOf("PUA", "ADWARE", "RISKWARE", "POTENTIAL")

        @JvmStatic
        fun initialize() {
            instance.isEnabled = true
        }

        @JvmStatic
        fun useBackgroundDbAccess(): Boolean = instance.isEnabled

        @JvmStatic
        fun now(): Long = System.currentTimeMillis()

        /** The detection name when the engine flagged the target ([result] not 0), else null. */
        @JvmStatic
        fun getVirusName(result: Int, name: String?, type: Int): String? =
            if (result != 0 && !name.isNullOrEmpty()) name else null

        @JvmStatic
        fun getAppLabel(packageName: String?): String? {
            if (packageName.isNullOrEmpty()) return null
            val pm = AppContextHolder.getContext()?.packageManager ?: return null
            return try {
                pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        /**
         * [raw] is the leak bitmap as hex ("0x" optional). Each leak of the bitmap pattern whose bit
         * is set goes, by name, to the builder of its security level (3 high, 2 medium, 1 low),
         * names separated by ','.
         */
        @JvmStatic
        fun splitPrivacyInfo(raw: String?, high: StringBuilder, medium: StringBuilder, low: StringBuilder) {
            val bits = parseBitmap(raw) ?: return
            for (leak in MarsBitmapPatternParser.instance.privacyList.toList()) {
                val id = leak.getId() ?: continue
                if (id.signum() <= 0 || bits.and(id) != id) continue
                val target = when (leak.getSecurityLevel()) {
                    3 -> high
                    2 -> medium
                    1 -> low
                    else -> null
                } ?: continue
                if (target.isNotEmpty()) target.append(',')
                target.append(leak.getName())
            }
        }

        private fun parseBitmap(raw: String?): BigInteger? {
            if (raw.isNullOrBlank()) return null
            val hex = raw.trim().lowercase(Locale.ENGLISH).removePrefix("0x")
            return try {
                BigInteger(hex, 16)
            } catch (e: NumberFormatException) {
                null
            }
        }

        /** 3 when a high leak exists, else 2 for a medium one, 1 for a low one, 0 for none. */
        @JvmStatic
        fun getPrivacyLevel(high: String?, medium: String?, low: String?): Int = when {
            !high.isNullOrEmpty() -> 3
            !medium.isNullOrEmpty() -> 2
            !low.isNullOrEmpty() -> 1
            else -> 0
        }

        /** A detection that reads data off the device (spyware, leaking or tracking apps). */
        @JvmStatic
        fun isPrivacyThreat(virusName: String?): Boolean = hasMarker(virusName, PRIVACY_MARKERS)

        /** A potentially unwanted app (adware, riskware). */
        @JvmStatic
        fun isPotentialThreat(virusName: String?): Boolean = hasMarker(virusName, POTENTIAL_MARKERS)

        private fun hasMarker(name: String?, markers: Array<String>): Boolean {
            if (name.isNullOrEmpty()) return false
            val upper = name.uppercase(Locale.ENGLISH)
            return markers.any { upper.contains(it) }
        }
    }
}
