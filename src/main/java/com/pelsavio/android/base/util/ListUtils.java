package com.pelsavio.android.base.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ListUtils {
    /** A new list with the first occurrence of each element, in the original order. */
    public static <T> List<T> distinct(List<T> list) {
        return new ArrayList<T>(new LinkedHashSet<T>(list));
    }
}
