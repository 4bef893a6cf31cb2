package com.pelsavio.tmmssuite.scan.database.marsdb.billing;

import java.util.Collections;
import java.util.List;

public final class UnknownAppDao_Impl implements UnknownAppDao {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
