/*
 * Copies the pattern XML files out of the app's own package archive into a "marsbitmap" folder
 * under the base path's "Library" directory, normally once per install. extractPatterns creates
 * the folders and records the folder's absolute path in patternFolderPath, which the pattern
 * parser reads. If the folder already holds any file it stops there; otherwise it opens the
 * archive with ZipUtils.openApk, hands it to extractXmlEntries and closes it. On any failure,
 * extractXmlEntries empties the folder so that the non-empty check lets a later call extract
 * again.
 */
package com.pelsavio.tmmssuite.scan.marssdk.bitmap

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.DisplayUtil
import com.pelsavio.android.base.util.ZipUtils
import com.pelsavio.tmmssuite.common.utils.PathUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

object MarsBitmapExtractor {
    private const val TAG = "MarsUtils"
    /**
     * This is null until the first extractPatterns call, and it is set on every call before any
     * early return, so the path is known even when nothing is extracted.
     */
    var patternFolderPath: String? = null
        private set

    fun extractPatterns() {
        val libPath = PathUtils.getBasePath(AppContextHolder.get()) + "Library"
        val approDirectory = File(libPath)

        if (!approDirectory.exists()) {
            approDirectory.mkdirs()
        }
        val apkFolder = File(approDirectory, "marsbitmap")
        patternFolderPath = apkFolder.absolutePath
        AppLogger.v(TAG, "MarsBitmapPatternFolderPath: $patternFolderPath")
        // A folder holding at least one file of any name counts as a finished extraction.
        if (apkFolder.exists()) {
            val contents = apkFolder.listFiles()
            // Patterns already extracted: nothing to do
            if (contents != null && contents.isNotEmpty()) {
                for (i in contents.indices) {
                    AppLogger.w(
                        TAG,
                        "Found in MarsBitmapPatternFolderPath: \n" + contents[i].name
                    )
                }
                return
            }
        } else {
            apkFolder.mkdirs()
        }

        // When openApk returns null, extraction is skipped and the folder stays empty, so the next
        // call tries again.
        val zFile = ZipUtils.openApk()
        if (zFile != null) {
            extractXmlEntries(zFile, patternFolderPath)

            try {
                zFile.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * The method walks every archive entry, writes each matching XML file flat into patternPath,
     * and on any exception deletes every file in that folder.
     */
    private fun extractXmlEntries(zFile: ZipFile, patternPath: String?) {
        val prefix =
            "assets" + File.separator + "PelsaVio" + File.separator + "marsbitmap" + File.separator
        try {
            val enumeration = zFile.entries()
            while (enumeration.hasMoreElements()) {
                val nextElement = enumeration.nextElement()
                val path = nextElement.name
                // Only ".xml" entries under assets/PelsaVio/marsbitmap are copied.
                if (path.startsWith(prefix) && path.endsWith(".xml")) {
                    // The name after the last separator is kept, so
                    // "assets/PelsaVio/marsbitmap/a.xml" is written as "a.xml". Entries in
                    // subfolders are flattened, and a later entry with the same name overwrites an
                    // earlier one.
                    val name = path.substring(path.lastIndexOf(File.separator) + 1)
                    val inputStream = zFile.getInputStream(nextElement) ?: continue
                    val outFile = File(patternPath, name)
                    AppLogger.d(TAG, "Extract $path to ${outFile.absolutePath}")
                    // The nested finally blocks close the output and then the input, even when the
                    // copy throws. The exception still reaches the outer catch, which empties the
                    // folder.
                    try {
                        val fos = FileOutputStream(outFile)
                        try {
                            ZipUtils.copy(inputStream, fos)
                        } finally {
                            DisplayUtil.closeQuietly(fos)
                        }
                    } finally {
                        DisplayUtil.closeQuietly(inputStream)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Remove partial output so the next call extracts again.
            patternPath?.let { File(it).listFiles()?.forEach { f -> f.delete() } }
        }
    }
}
