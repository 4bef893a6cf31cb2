/*
 * Process-wide singleton holding three string-keyed maps and one single-thread executor.
 */
package com.pelsavio.tmmssuite.wtp.fraudbuster

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.Executors

object FraudBusterCache {

    const val LOG_TAG = "_" + "FraudBusterCache"

    private val cache = LinkedHashMap<String, Any>()

    private val pendingCache = LinkedHashMap<String, Any>()

    private val requestMap = HashMap<String, Any>()

    /**
     * Tasks given to it run one at a time, in submission order.
     */
    internal val executorService = Executors.newSingleThreadExecutor()

}
