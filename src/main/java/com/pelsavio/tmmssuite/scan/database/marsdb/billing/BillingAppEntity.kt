package com.pelsavio.tmmssuite.scan.database.marsdb.billing

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An app that the engine found charging the user. */
@Entity(tableName = "mars_billing_app")
data class BillingAppEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "PackageName") val packageName: String?,
    @ColumnInfo(name = "isBilling") val isBilling: Int
)

/** An app the engine does not know yet, and whether the user trusts it. */
@Entity(tableName = "mars_unknown_app")
data class UnknownAppEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "PackageName") val packageName: String?,
    @ColumnInfo(name = "isUnkown") val isUnknown: Int,
    @ColumnInfo(name = "isEverTrust") val isEverTrust: Int
)
