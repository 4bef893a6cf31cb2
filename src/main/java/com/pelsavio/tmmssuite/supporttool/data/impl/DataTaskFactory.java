/*
 * Maps task keys to DataTask classes and creates a new instance by reflection on each call; only
 * "All" is registered, to DataSourceImpl. An unknown key or a failed instantiation returns null,
 * so callers must check before calling setContext and run.
 */
package com.pelsavio.tmmssuite.supporttool.data.impl;

import java.util.HashMap;
import java.util.Map;

import com.pelsavio.tmmssuite.supporttool.data.base.DataTask;

public class DataTaskFactory {
    private static String lock = "lock";
    private static Map<String, Class<?>> taskClasses = new HashMap<String, Class<?>>();

    static {
        taskClasses.put("All", DataSourceImpl.class);
    }

    public static DataTask createTask(String key) {
        synchronized (lock) {
            Class<?> clazz = taskClasses.get(key);
            if (clazz != null) {
                try {
                    // newInstance needs an accessible no-arg constructor, which DataSourceImpl has
                    // implicitly.
                    return (DataTask) clazz.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
