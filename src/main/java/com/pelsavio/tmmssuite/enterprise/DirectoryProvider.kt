/*
 * A read-only ContentProvider that answers contact directory queries with one fixed support entry.
 * onCreate fills the UriMatcher with numbered path patterns, and query turns the match code into
 * either a directory row or a contact row. Both kinds of row are built in projection order, so the
 * cursor columns are exactly what the caller asked for. A filter-style uri yields a row only when
 * its key contains one of a few substrings. Writes throw, and every other case returns null.
 */
package com.pelsavio.tmmssuite.enterprise

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.pelsavio.android.base.util.Logger
import java.util.Locale

class DirectoryProvider : ContentProvider() {

    companion object {
        private const val TAG = "DirectoryProvider";
    }

    /**
     * Stays empty until onCreate adds patterns, so a query before that matches nothing.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    override fun getType(uri: Uri): String? {
        // Null for every uri; no MIME type is reported.
        Logger.debug(TAG, "getType: $uri");
        return null
    }

    /**
     * Insert, update and delete all throw, so callers can only read.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun onCreate(): Boolean {
        Logger.info(TAG, "onCreate")

        // The third argument is the code query switches on; code 8 is added out of numeric order,
        // but only the values matter.
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "directories", 0)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "contacts/filter/*", 1)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "contacts/lookup/*/entities", 2)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "contacts/lookup/*/#/entities", 3)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "data/emails/filter/*", 4)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "data/emails/lookup/*", 8)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "data/phones/filter/*", 5)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "phone_lookup/*", 6)
        uriMatcher.addURI("com.pelsavio.tmmssuite.enterprise.DirectoryProvider", "data/callables/filter/*", 7)

        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        Logger.debug(TAG, "query")
        Logger.debug(TAG, "uri: $uri")
        Logger.debug(TAG, "uri.getPath(): " + uri.path)
        projection?.let {
            Logger.debug(TAG, "projection: " + it.contentToString())
        }
        Logger.debug(TAG, "selection: $selection")
        selectionArgs?.let {
            Logger.debug(TAG, "selectionArgs: " + it.contentToString())
        }
        Logger.debug(TAG, "sortOrder: $sortOrder")

        try {
            val m = uriMatcher.match(uri)

            Logger.debug(TAG, "match: $m");

            // Columns are the caller's projection, so every row below must list values in that
            // same order.
            val cursor = MatrixCursor(projection)

            // Code 0 answers the directories listing with one row describing this directory.
            if (m == 0) {
                projection?.let {
                    // Each requested column maps to a fixed value, and any unknown column gets
                    // null, so the row always has one value per column.
                    cursor.addRow(it.map { field ->
                        when (field) {
                            ContactsContract.Directory.DISPLAY_NAME -> {
                                return@map "Example Vendor Support"
                            }
                            ContactsContract.Directory.TYPE_RESOURCE_ID -> {
                                return@map R.string.app_name
                            }
                            ContactsContract.Directory.ACCOUNT_TYPE -> {
                                return@map "support"
                            }
                            ContactsContract.Directory.ACCOUNT_NAME -> {
                                return@map "Example Vendor"
                            }
                            ContactsContract.Directory.EXPORT_SUPPORT -> {
                                return@map 1
                            }
                            ContactsContract.Directory.SHORTCUT_SUPPORT -> {
                                return@map 0
                            }
                            else -> {
                                return@map null
                            }
                        }
                    })
                }
                return cursor
            }

            // index of the path segment that holds the filter key
            val keyId = when (m) {
                1 -> 2
                4 -> 3
                6 -> 1
                8 -> 3
                else -> 0
            }

            // Codes 2, 3, 5 and 7 and a failed match give keyId 0, which skips the lookup and
            // falls through to null.
            if (keyId > 0) {
                // Lowercasing with the English locale makes the check ignore case, so "Support"
                // becomes "support" and matches.
                val key = uri.pathSegments[keyId].lowercase(Locale.ENGLISH)
                Logger.debug(TAG, "filter key: $key")

                // Plain substring checks, so the key only has to contain one of the four strings
                // anywhere.
                if (key.contains("trend")
                    || key.contains("micro")
                    || key.contains("support")
                    || key.contains("tm")
                ) {
                    // One contact row with fixed values; a null projection adds no row and still
                    // returns the empty cursor.
                    projection?.let {
                        cursor.addRow(it.map { field ->
                            when (field) {
                                "has_phone_number" -> {
                                    return@map 0
                                }
                                "contact_status" -> {
                                    return@map "mobile@vendor.example"
                                }
                                "_id" -> {
                                    return@map 0
                                }
                                "link" -> {
                                    return@map "www.vendor.example"
                                }
                                "type" -> {
                                    return@map 1
                                }
                                "has_email" -> {
                                    return@map 1
                                }
                                "email" -> {
                                    return@map "mobile@vendor.example"
                                }
                                "label" -> {
                                    return@map "Example Vendor Support"
                                }
                                "title" -> {
                                    return@map "Support"
                                }
                                "contact_id" -> {
                                    return@map 0
                                }
                                "accountName" -> {
                                    return@map "Example Vendor"
                                }
                                "accountType" -> {
                                    return@map "support"
                                }
                                "company" -> {
                                    return@map "Example Vendor"
                                }
                                "contact_presence" -> {
                                    return@map 0
                                }
                                "data_id" -> {
                                    return@map 0
                                }
                                "display_name" -> {
                                    return@map "Example Vendor Support"
                                }
                                else -> {
                                    return@map null
                                }
                            }
                        })
                    }
                    return cursor
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so the caller gets null instead of an error.
            e.printStackTrace()
        }
        // Reached when the key misses every substring, the code has no key segment, or an
        // exception was caught.
        return null
    }

}
