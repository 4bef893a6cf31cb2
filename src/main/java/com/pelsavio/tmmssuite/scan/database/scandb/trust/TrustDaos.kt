package com.pelsavio.tmmssuite.scan.database.scandb.trust

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** DAO of privacy_approved_list. */
@Dao
interface ScanTrustDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: PrivacyApprovedEntity)

    @Query("SELECT * FROM privacy_approved_list WHERE FileLocate = :path LIMIT 1")
    fun findByPath(path: String): PrivacyApprovedEntity?

    @Query("SELECT * FROM privacy_approved_list WHERE PackageName = :pkgName AND Type = :type LIMIT 1")
    fun findByPkgName(pkgName: String, type: Int): PrivacyApprovedEntity?

    @Query("SELECT * FROM privacy_approved_list WHERE PackageName = :pkgName AND VersionCode = :versionCode AND Type = :type LIMIT 1")
    fun findByPkgAndVersion(pkgName: String?, versionCode: Int, type: Int): PrivacyApprovedEntity?

    @Query("DELETE FROM privacy_approved_list WHERE PackageName = :pkgName AND Type = :type")
    fun deleteByPkgName(pkgName: String, type: Int)

    @Query("DELETE FROM privacy_approved_list")
    fun deleteAll()
}

/** DAO of mdm_approved_list. */
@Dao
interface MdmTrustDao {
    @Query("SELECT * FROM mdm_approved_list WHERE PackageName = :pkgName AND CertHash = :certHash AND VersionCode = :versionCode LIMIT 1")
    fun findApproved(pkgName: String, certHash: String, versionCode: Int): MdmApprovedEntity?
}
