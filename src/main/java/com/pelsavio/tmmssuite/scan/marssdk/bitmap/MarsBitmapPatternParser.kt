/*
 * Reads the encrypted pattern file left by MarsBitmapExtractor, decrypts it, and parses it into
 * two shared lists of vulnerability and privacy-leak entries. reload launches loadData on the IO
 * dispatcher of AppCoroutines.scope, so it returns before parsing finishes and the lists fill
 * later. loadData picks a locale-specific file, falls back to the English one, reads the whole
 * text, decrypts it with Crypto and passes the bytes to parse. parse clears both lists at document
 * start and fills them event by event. The lists and the version live in the companion, so every
 * instance sees the same data. extractPatterns must run first, since patternFolderPath is
 * otherwise null and the paths would begin with "null".
 */
package com.pelsavio.tmmssuite.scan.marssdk.bitmap

import android.util.Xml
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.common.utils.StringUtils
import com.pelsavio.tmmssuite.encrypt.Crypto
import com.pelsavio.tmmssuite.scan.marssdk.LeakPatternEntry
import com.pelsavio.tmmssuite.scan.marssdk.VulPatternEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

class MarsBitmapPatternParser private constructor() {
    /**
     * This returns the companion's synchronized list itself, shared by all instances and changed
     * by every reload.
     */
    val privacyList: MutableList<LeakPatternEntry>
        get() = Companion.privacyList

    val vulList: MutableList<VulPatternEntry>
        get() = Companion.vulList

    /**
     * The call returns as soon as the coroutine is launched; callers cannot wait for it here.
     */
    fun reload() {
        AppLogger.i(LOG_TAG, "reload data for mars pattern")

        loadData()
    }

    private fun loadData() {
        AppCoroutines.scope.launch(Dispatchers.IO) {
            val ctx = AppContextHolder.get()
            var lan: String = ctx!!.resources.configuration.locale.toString()
            lan = StringUtils.convert(lan, "_", StringUtils.Style.LOWER_UPPER)
            AppLogger.i(LOG_TAG, "lan: $lan")

            val patternEnFilePath = "${MarsBitmapExtractor.patternFolderPath}/mars_vul_privacy_pattern.xml"
            // Any converted locale string containing "en" selects the English file. Any other
            // string is built into the name, so "fr_FR" would give
            // mars_vul_privacy_pattern_fr_FR.xml.
            var patternLocalization = if (lan.contains("en")) {
                patternEnFilePath
            } else {
                "${MarsBitmapExtractor.patternFolderPath}/mars_vul_privacy_pattern_$lan.xml"
            }
            AppLogger.i(LOG_TAG, "mars pattern file: \n$patternLocalization")

            try {
                // Fall back to the English pattern when no localized one exists
                var patternFile = File(patternLocalization)
                // If neither file exists, FileInputStream throws and the catch only logs the
                // error, so the lists keep their previous contents.
                if (!patternFile.exists()) {
                    patternFile = File(patternEnFilePath)
                }
                val fInputStream = FileInputStream(patternFile)
                try {
                val inputStreamReader = InputStreamReader(fInputStream, "UTF-8")
                val br = BufferedReader(inputStreamReader)
                var line: String? = null
                val sb = StringBuffer("")
                // Lines are joined back with "\n", so line endings become LF and the text always
                // ends with a newline before decryption.
                while (br.readLine().also { line = it } != null) {
                    sb.append(line)
                    sb.append("\n")
                }
                val pattern = sb.toString()
                val decrypted = Crypto.decrypt("marspattern", pattern)

                // The decrypted text is encoded as UTF-8 to match the encoding passed to setInput
                // in parse.
                val stream = ByteArrayInputStream(decrypted.toByteArray(Charsets.UTF_8))

                // This call sits inside the try, so a malformed document or a bad number is only
                // logged. Because the lists were already cleared at document start, they may then
                // be partly filled.
                parse(stream)
                } finally {
                    fInputStream.close()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The parser tracks at most one open vul item and one open privacy item. Child tags are
     * applied to the vul item when one is open, and otherwise to the privacy item.
     */
    private fun parse(inputStream: ByteArrayInputStream?) {
        var currentVulItem: VulPatternEntry? = null
        var currentPrivacyItem: LeakPatternEntry? = null
        var addedVulCount = 0
        var addedPrivacyCount = 0

        val pullParser = Xml.newPullParser()
        pullParser.setInput(inputStream, "UTF-8")
        var xmlEventType = pullParser.eventType

        while (xmlEventType != XmlPullParser.END_DOCUMENT) {
            val tagName = pullParser.name
            val text: String?
            when (xmlEventType) {
                XmlPullParser.START_DOCUMENT -> {
                    // Clearing at document start makes each successful reload replace the contents
                    // rather than append to them.
                    vulList?.clear()
                    privacyList?.clear()
                }
                XmlPullParser.START_TAG -> {
                    if ("VERSION" == tagName) {
                        // The version is kept in the companion and also published in the
                        // AppContextHolder version map under "MarsBitmap".
                        version = pullParser.nextText()

                        AppContextHolder.getVersionMap().put("MarsBitmap", version)
                        AppLogger.i(LOG_TAG, "MarsPatternVersion: $version")
                    } else if ("vul" == tagName) {
                        currentVulItem = VulPatternEntry()
                    } else if ("privacy" == tagName) {
                        currentPrivacyItem = LeakPatternEntry()
                    } else if ("id" == tagName) {
                        // Trimming removes spaces and control characters, and lowercasing lets an
                        // "0X" prefix match too.
                        var str = pullParser.nextText().trim { it <= ' ' }.lowercase(Locale.ENGLISH)
                        // Ids are hexadecimal with a "0x" prefix, binary otherwise
                        try {
                            val id =
                                if (str.startsWith("0x")) {
                                    // For example, "0x1f" becomes "1f" and parses as 31, while
                                    // "101" without the prefix is read as binary 5.
                                    str = str.replace("0x", "")
                                    BigInteger(str, 16)
                                } else {
                                    BigInteger(str, 2)
                                }
                            if (currentVulItem != null) {
                                currentVulItem.setId(id)
                            } else if (currentPrivacyItem != null) {
                                currentPrivacyItem.setId(id)
                            }
                        } catch (numExp: NumberFormatException) {
                            // An unparsable id drops the current item, so its closing tag adds
                            // nothing. When both items are open, the vul item is the one dropped.
                            if (currentVulItem != null) {
                                currentVulItem = null
                            } else if (currentPrivacyItem != null) {
                                currentPrivacyItem = null
                            }
                        }

                    } else if ("name" == tagName) {
                        text = pullParser.nextText()
                        if (currentVulItem != null) {
                            currentVulItem.setName(text)
                        } else if (currentPrivacyItem != null) {
                            currentPrivacyItem.setName(text)
                        }
                    } else if ("description" == tagName) {
                        if (currentVulItem != null) {
                            currentVulItem.setDescription(pullParser.nextText())
                        } else if (currentPrivacyItem != null) {
                            currentPrivacyItem.setDescription(pullParser.nextText())
                        }
                    } else if ("os" == tagName) {
                        if (currentVulItem != null) {
                            currentVulItem.setOs(pullParser.nextText())
                        } else if (currentPrivacyItem != null) {
                            currentPrivacyItem.setOs(pullParser.nextText())
                        }
                    } else if ("securityLevel" == tagName) {
                        if (currentVulItem != null) {
                            // toInt throws outside the id's catch, which ends the whole parse
                            // through loadData's catch.
                            currentVulItem.setSecurityLevel(pullParser.nextText().toInt())
                        } else if (currentPrivacyItem != null) {
                            currentPrivacyItem.setSecurityLevel(pullParser.nextText().toInt())
                        }
                    }
                }

                XmlPullParser.END_TAG -> if ("vul" == tagName) {
                    // contains relies on the entry type's equals; without an override, only the
                    // same object counts as a duplicate. The check scans the whole list.
                    if (currentVulItem != null && !vulList.contains(currentVulItem)) {
                        addedVulCount++
                        vulList?.add(currentVulItem)
                    }

                    // The item is reset even when it was not added, so the following child tags
                    // cannot alter it.
                    currentVulItem = null
                } else if ("privacy" == tagName) {
                    if (currentPrivacyItem != null && !privacyList.contains(currentPrivacyItem)) {
                        addedPrivacyCount++
                        privacyList?.add(currentPrivacyItem)
                    }

                    currentPrivacyItem = null
                }
            }
            // nextText leaves the parser on the element's END_TAG, so next moves past that element
            // rather than re-reading it.
            xmlEventType = pullParser.next()
        }

        AppLogger.i(LOG_TAG, "parse vul-item:$addedVulCount , privacy-item:$addedPrivacyCount")
    }


    companion object {
        private const val LOG_TAG = "MarsBitmapPatternParser"
        /**
         * Each single call on the list is synchronized, but a parse in progress is visible to
         * readers while it fills.
         */
        private val vulList: MutableList<VulPatternEntry> =
            Collections.synchronizedList(ArrayList<VulPatternEntry>())


        private val privacyList: MutableList<LeakPatternEntry> =
            Collections.synchronizedList(ArrayList<LeakPatternEntry>())

        /**
         * The value stays empty until a VERSION tag is parsed.
         */
        private var version: String = ""

        /**
         * A lazy delegate with default settings is synchronized, so every caller receives the same
         * single instance.
         */
        @JvmStatic
        val instance: MarsBitmapPatternParser by lazy { MarsBitmapPatternParser() }

    }


}
