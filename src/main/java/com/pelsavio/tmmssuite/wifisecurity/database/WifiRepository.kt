/*
 * An empty repository class that holds only a log tag taken from its own simple class name.
 */
package com.pelsavio.tmmssuite.wifisecurity.database

class WifiRepository {

    companion object {
        private val LOG_TAG: String = WifiRepository::class.java.simpleName
    }
}
