package com.pelsavio.tmmssuite.scan.database.extradb

import android.database.SQLException
import com.pelsavio.coroutines.AppCoroutines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Drops the repack and vulnerability findings of a removed package. */
object ExtraDbRepository {
    @JvmStatic
    fun deleteByPkgName(pkgName: String?) {
        if (pkgName.isNullOrEmpty()) return
        AppCoroutines.scope.launch(Dispatchers.IO) {
            try {
                ExtraDataBase.instance.getScanDao().deleteByPkgName(pkgName)
                ExtraDataBase.instance.getSettingDao().deleteByPkgName(pkgName)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }
}
