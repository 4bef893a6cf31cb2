/*
 * Wraps ScanHistoryDao for scan history reads and writes and hands out one shared repository. The
 * delete methods and insertLog run on Dispatchers.IO in the app coroutine scope and return at
 * once. insertHistory and the getters run on the caller's thread, and Room rejects them on the
 * main thread because the database builder does not allow main-thread queries. insertHistory
 * returns the generated id that getLogById and deleteDataById accept.
 */
package com.pelsavio.tmmssuite.scan.database.scandb.history

import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.ScanConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class ScanHistoryRepository(private val scanHistoryDao:ScanHistoryDao) {
    companion object{
        private const val LOG_TAG=  "ScanHistoryRepository"

        private var mInstance: ScanHistoryRepository? = null

        private val lock = Any()

        /**
         * Only the DAO passed on the first call is used. Later calls return the existing
         * repository and ignore their argument.
         */
        @Synchronized
        fun obtain(scanHistoryDao:ScanHistoryDao):ScanHistoryRepository{
            if(mInstance==null){
                synchronized(lock){
                    mInstance= ScanHistoryRepository(scanHistoryDao)
                }
            }
            return mInstance!!
        }
    }

    fun deleteDataById(id: String){
        AppCoroutines.getAppScope().launch(Dispatchers.IO) {
            scanHistoryDao.deleteById(id)
        }
    }

    /**
     * A null or empty array returns without launching a coroutine.
     */
    fun deleteDataByIds(ids: Array<String>?){
        if (ids.isNullOrEmpty()){
            return
        }
        AppCoroutines.getAppScope().launch(Dispatchers.IO) {
            // An exception from one delete ends the loop, so the remaining ids are not deleted.
            // The exception is printed and swallowed rather than reaching the scope.
            try {
                // delete one id at a time
                ids.forEach{ scanHistoryDao.deleteById(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getLogById(id:String): ScanHistoryEntity? {
        return scanHistoryDao.getById(id)
    }

    fun insertLog(packageName: String?, appName:String?,  fileLoc:String?,
                  time: Long, type: Int, scanWay: Int,  sensLeak:String?, riskLevel:Int,
                  virusName:String?){
        // No id is passed here. The trailing "", 0, 0 follow virusName in the positions that
        // insertHistory uses for the new-add leak, the new-add level and Purged.
        val entity=ScanHistoryEntity(packageName,appName,fileLoc,
            time,type,scanWay,sensLeak,riskLevel,virusName,"",0,0)

        AppCoroutines.getAppScope().launch(Dispatchers.IO){ scanHistoryDao.insert(entity)}

        // The log line is written right after the launch, so it can appear before the row is
        // stored and does not show that the insert succeeded.
        AppLogger.info(LOG_TAG, "insert safe install history Log:${entity.summary()}")
    }

    fun insertHistory(packageName: String?, appName:String?, fileLoc:String?,
                      time: Long, fileType: Int, scanType: Int,  exposedSensLevel:String?, riskLevel:Int,
                      virusName:String?,  marsNewAddLeak:String?, marsNewAddPrivacyRiskLevel:Int):String{

        // A random UUID string fills the TEXT _id primary key. It is returned so the caller can
        // fetch or delete this entry later.
        val logId: String = UUID.randomUUID().toString()
        val entity= ScanHistoryEntity(logId,
            packageName,appName,fileLoc,time,fileType,scanType,exposedSensLevel,riskLevel,
            virusName,marsNewAddLeak, marsNewAddPrivacyRiskLevel,0)


        scanHistoryDao.insert(entity)

        AppLogger.info(LOG_TAG, "insert history Log:${entity.summary()}")
        return logId
    }


    fun getRecentLogs(num:Int): List<ScanHistoryEntity> {
        // ScanConfig.getHistoryCutoff() is read on every call, so a changed cutoff applies to the
        // next query.
        return scanHistoryDao.getRecent(num, 3,0, ScanConfig.getHistoryCutoff())
    }

    fun getAllLogs(): List<ScanHistoryEntity> {
        return scanHistoryDao.getAll()
    }
}
