/*
 * Declares a class whose only member is a private log tag.
 */
package com.pelsavio.tmmssuite.scan.database.marsdb.billing

class BillingRepository {

    companion object {

        private val LOG_TAG = BillingRepository::class.java.simpleName
    }
}
