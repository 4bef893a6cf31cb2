package com.pelsavio.tmmssuite.license;

import android.content.Context;

/**
 * Interface for reading AC or license expiry date.
 */
public interface AcExpireDateSource {
    String getExpireDate(Context context);
}
