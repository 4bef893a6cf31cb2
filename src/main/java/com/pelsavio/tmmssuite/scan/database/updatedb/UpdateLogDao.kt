package com.pelsavio.tmmssuite.scan.database.updatedb

import androidx.room.Dao
import androidx.room.Insert

@Dao
interface UpdateLogDao {
    @Insert
    fun insert(entry: UpdateLogEntity)
}
