package com.pelsavio.tmmssuite.scan.repository

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.database.marsdb.MarsDataBase
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.PrivacyRepository
import com.pelsavio.tmmssuite.scan.database.scandb.ScanDataBase
import com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryRepository
import com.pelsavio.tmmssuite.scan.database.scandb.trust.MdmTrustRepository
import com.pelsavio.tmmssuite.scan.database.scandb.trust.ScanTrustDao
import com.pelsavio.tmmssuite.scan.database.scandb.trust.ScanTrustRepository
import com.pelsavio.tmmssuite.scan.database.updatedb.UpdateDataBase
import com.pelsavio.tmmssuite.scan.database.updatedb.UpdateLogEntity
import com.pelsavio.tmmssuite.scan.database.virusdb.VirusDataBase
import com.pelsavio.tmmssuite.scan.database.virusdb.VirusRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The repositories of the scan results, each over its own database. */
object TrustRepositories {
    /** Found threats ("scanresult.db"). */
    @JvmStatic
    fun virusRepository(): VirusRepository = VirusRepository.getInstance(VirusDataBase.instance.getVirusDao())

    /** Privacy findings ("marsresult.db"). */
    @JvmStatic
    fun privacyRepository(): PrivacyRepository =
        PrivacyRepository.getInstance(MarsDataBase.getInstance(AppContextHolder.getContext()!!).getPrivacyDao())

    /** Apps and files the user trusts ("scanlog.db"). */
    @JvmStatic
    fun scanTrustRepository(): ScanTrustRepository = ScanTrustRepository.getInstance(ScanDataBase.getDatabase().mdmApprovedDao)

    /** App versions the managing server approved ("scanlog.db"). */
    @JvmStatic
    fun mdmTrustRepository(): MdmTrustRepository = MdmTrustRepository.getInstance(ScanDataBase.getDatabase().privacyApprovedDao)

    @JvmStatic
    fun historyRepository(): ScanHistoryRepository = ScanHistoryRepository.obtain(ScanDataBase.getDatabase().scanHistoryDao)

    /** Whether a privacy finding of a package was trusted, and so never counted. */
    @JvmStatic
    fun privacyStatusRepository(): PrivacyStatusRepository = PrivacyStatusRepository(ScanDataBase.getDatabase().mdmApprovedDao)

    /** The threat records, cleaned of removed packages before a manual scan. */
    @JvmStatic
    val repository: VirusRepository
        get() = virusRepository()

    /** The privacy records, cleaned of removed packages before a manual scan. */
    @JvmStatic
    val otherRepository: PrivacyRepository
        get() = privacyRepository()

    @JvmStatic
    fun getInstance(): TrustRepositories = this

    @JvmStatic
    fun getReporter(): UpdateReporter = UpdateReporter

    /** Adds a line to the scan history. */
    fun addRecord(
        packageName: String?, appName: String?, fileLocate: String?, time: Long, appType: Int, scanType: Int,
        marsLeak: String?, riskLevel: Int, virusName: String?
    ) {
        historyRepository().insertLog(packageName, appName, fileLocate, time, appType, scanType, marsLeak, riskLevel, virusName)
    }

    class PrivacyStatusRepository(private val trustDao: ScanTrustDao) {
        /** Removes the trust entry of an app; true when there was one. */
        fun deleteByPkgName(pkgName: String?): Boolean {
            if (pkgName.isNullOrEmpty() || trustDao.findByPkgName(pkgName, 1) == null) return false
            trustDao.deleteByPkgName(pkgName, 1)
            return true
        }
    }

    /** Writes the result of each pattern update to the update log ("updatelog.db"). */
    object UpdateReporter {
        /** [type] is 1 for an update the user started and 2 for a scheduled one. */
        fun report(type: Int, result: String) {
            val entry = UpdateLogEntity(UUID.randomUUID().toString(), type, result, System.currentTimeMillis())
            // Room refuses writes on the main thread, where updates are often reported from.
            AppCoroutines.scope.launch(Dispatchers.IO) { UpdateDataBase.instance.getUpdateLogDao().insert(entry) }
        }
    }
}
