package com.pelsavio.tmmssuite.scan.database.updatedb

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One line of the pattern update log: who started the update (1 user, 2 schedule) and its result. */
@Entity(tableName = "TMUpdateLog")
data class UpdateLogEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "Type") val type: Int,
    @ColumnInfo(name = "Result") val result: String?,
    @ColumnInfo(name = "DateCreated") val dateCreated: Long
)
