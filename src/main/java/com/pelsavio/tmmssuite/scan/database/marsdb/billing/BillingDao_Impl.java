package com.pelsavio.tmmssuite.scan.database.marsdb.billing;

import java.util.Collections;
import java.util.List;

public final class BillingDao_Impl implements BillingDao {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
