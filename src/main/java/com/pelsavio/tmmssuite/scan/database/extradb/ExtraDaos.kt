package com.pelsavio.tmmssuite.scan.database.extradb

import androidx.room.Dao
import androidx.room.Query

/** DAO of repackApps. */
@Dao
interface ExtraScanDao {
    @Query("DELETE FROM repackApps")
    fun clear()

    @Query("DELETE FROM repackApps WHERE pkg_name = :pkgName")
    fun deleteByPkgName(pkgName: String)
}

/** DAO of vulApps. */
@Dao
interface ExtraSettingDao {
    @Query("DELETE FROM vulApps")
    fun clear()

    @Query("DELETE FROM vulApps WHERE pkg_name = :pkgName")
    fun deleteByPkgName(pkgName: String)
}
