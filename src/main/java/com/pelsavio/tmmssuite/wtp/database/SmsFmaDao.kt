package com.pelsavio.tmmssuite.wtp.database

import androidx.room.Dao

/**
 * Access to the smsFma_v2 table; it declares no queries.
 */
@Dao
interface SmsFmaDao
