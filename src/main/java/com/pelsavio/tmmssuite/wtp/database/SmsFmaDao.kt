package com.pelsavio.tmmssuite.wtp.database

import androidx.room.Dao

/**
 * Access to the smsFma_v2 table; nothing reads or writes it yet.
 */
@Dao
interface SmsFmaDao
