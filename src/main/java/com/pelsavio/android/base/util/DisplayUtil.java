package com.pelsavio.android.base.util;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DisplayUtil {
    /** The format times are shown and stored in, e.g. "2024-05-01 13:45:00". */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The time in milliseconds of a {@link #TIME_FORMAT} string; 0 when it is empty or not such a time. */
    public static long parseTime(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
