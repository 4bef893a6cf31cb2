package com.pelsavio.tmmssuite.wtp.database;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room implementation of SmsFmaDao.
 */
public final class SmsFmaDao_Impl implements SmsFmaDao {
  private final RoomDatabase __db;

  public SmsFmaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
