package com.pelsavio.tmmssuite.scan.database.marsdb.billing

import androidx.room.Dao

/** DAO of mars_billing_app; the database registers it, nothing queries the table. */
@Dao
interface BillingDao

/** DAO of mars_unknown_app; the database registers it, nothing queries the table. */
@Dao
interface UnknownAppDao
