/*
 * Holds only a log tag and an empty public constructor.
 */
package com.pelsavio.tmmssuite.common.utils;

import com.pelsavio.android.base.util.LogTag;

public class Blur {

    private static final String LOG_TAG = LogTag.forClass(Blur.class);

    public Blur() {
    }

}
