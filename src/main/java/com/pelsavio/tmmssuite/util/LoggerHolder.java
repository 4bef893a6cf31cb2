/*
 * Shares one SLF4J logger named "tmmsmdm", created when the class loads, among all callers.
 */
package com.pelsavio.tmmssuite.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerHolder {

    private static final Logger logger = LoggerFactory.getLogger("tmmsmdm");

    public static Logger getLogger() {
        return logger;
    }
}
