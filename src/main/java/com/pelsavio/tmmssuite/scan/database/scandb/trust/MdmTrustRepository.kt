/*
 * Checks an app's package, signing certificate hash and version code against approved rows from
 * the DAO, through one shared repository instance.
 */
package com.pelsavio.tmmssuite.scan.database.scandb.trust

import com.pelsavio.android.base.util.AppLogger
import java.util.Locale

class MdmTrustRepository(private val trustDao: MdmTrustDao) {

    fun isTrusted(pkgName: String, certHash: String, versionCode: Int): Boolean {
        // The cert hash is looked up in upper case
        val trustedItem = if (!pkgName.isNullOrEmpty() && !certHash.isNullOrEmpty()) {
            trustDao.findApproved(
                pkgName,
                certHash.uppercase(Locale.ENGLISH),
                versionCode
            )
        } else {
            null
        }
        AppLogger.debug(LOG_TAG, "[$pkgName, $certHash, $versionCode] isTrusted : $trustedItem")
        return trustedItem != null
    }

    companion object {
        private const val LOG_TAG = "MdmTrustRepository"
        private val lock = Any()

        private var instance: MdmTrustRepository? = null

        @Synchronized
        fun getInstance(trustDao: MdmTrustDao): MdmTrustRepository {
            if (instance == null) {
                synchronized(lock) {
                    instance = MdmTrustRepository(trustDao)
                }
            }
            return instance!!
        }
    }
}
