package com.pelsavio.tmmssuite.wtp.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One fraud check of an SMS in the smsFma_v2 table, keyed by the message's SHA-1.
 */
@Entity(tableName = "smsFma_v2")
data class SmsFmaEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long,
    @ColumnInfo(name = "smsSha1") val smsSha1: String,
    @ColumnInfo(name = "batchId") val batchId: Int,
    @ColumnInfo(name = "senderId") val senderId: String,
    @ColumnInfo(name = "fmaRes") val fmaRes: String,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "expireDate") val expireDate: Long,
    @ColumnInfo(name = "alreadyExposed") val alreadyExposed: Int,
    @ColumnInfo(name = "date") val date: Long,
    @ColumnInfo(name = "isDetectedBefore") val isDetectedBefore: Int
)
