/*
 * Declares only a private log tag in its companion object, with no behavior.
 */
package com.pelsavio.tmmssuite.scan.marssdk

class SpecialDownloader {
    companion object {
        private const val TAG = "SpecialDownloader"
    }
}
