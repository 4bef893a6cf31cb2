/*
 * Makes sure the pattern folder holds an initial pattern file for the scan engine.
 * deployInitialPattern looks for an existing pattern, clearing the folder when one specific file
 * fails a size check. When nothing usable is found it lists the bundled "PelsaVio" assets and has
 * deployPatternFile copy the first matching one out of the APK zip. The result is true when a
 * pattern was already present or one copy succeeded.
 */
package com.pelsavio.tmmssuite.scan.marssdk

import android.content.res.AssetManager
import com.pelsavio.android.base.util.ApkZipUtils
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object MarsPatternManager {
    private const val LOG_TAG = "MarsPatternManager"

    @JvmStatic
    fun deployInitialPattern(): Boolean {
        AppLogger.debug(LOG_TAG, "try to deploy initial pattern")
        val cacheRoot = PatternFolderHolder.folder.getPatternFolder()
        if (cacheRoot == null) {
            AppLogger.error(LOG_TAG, "pattern folder is null")
            return false
        }

        // Becomes true as soon as any file name starting with "msdkaos" is seen, which also covers
        // the "msdkaosl" prefix.
        var patternExist = false

        // Ensure pattern folder is created
        val patternFolder = File(cacheRoot)
        if (!patternFolder.exists()) {
            patternFolder.mkdirs()
        } else {
            // Make sure pattern is exist
            val patternFiles = patternFolder.listFiles()

            if (patternFiles != null) {
                for (f in patternFiles) {
                    if (f.isFile) {
                        val lowerPattern = f.name.lowercase(Locale.ENGLISH)

                        // A file named msdkaosl.100 whose byte length differs from fe makes the
                        // whole folder be deleted and recreated empty, and the scan ends there
                        // with patternExist reset, even if earlier files had matched; a matching
                        // length only logs a pass.
                        if (f.name.lowercase(Locale.ENGLISH) == "msdkaosl.100") {
                            var fe = 259071L
                            if (f.length() != fe) {
                                AppLogger.error(LOG_TAG, "msdkaos 100 check fail, clear folder.")
                                try {
                                    patternFolder.deleteRecursively()
                                    patternFolder.mkdirs()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                // The folder was cleared, so no pattern is left.
                                patternExist = false
                                break
                            } else {
                                AppLogger.verbose(LOG_TAG, "msdkaos 100 check pass.")
                            }
                        }

                        if (lowerPattern.startsWith("msdkaos") ||
                            lowerPattern.startsWith("msdkaosl")
                        ) {
                            patternExist = true
                        }
                    }
                }
            }
        }

        AppLogger.verbose(LOG_TAG, "deployInitialPattern patternExist: $patternExist")

        if (patternExist) {
            // Pattern file found, ignore deploy.
            return true
        }

        // Get initial pattern file list by the file prefix.
        val context = AppContextHolder.getContext()

        val assetManager: AssetManager? = context!!.assets
        if (assetManager != null) {
            val patterns = try {
                assetManager.list("PelsaVio")
            } catch (e: IOException) {
                AppLogger.error(LOG_TAG, "Can't list assets path, $e")
                return false
            }

            // Assets are tried in listed order and each is written under its own name. A failed
            // deploy leaves patternExist false so the next matching name is tried; once one
            // succeeds, the remaining names are skipped.
            patterns?.forEach { patternName ->
                if (!patternExist && (patternName.startsWith("msdkaos.ptn") || patternName.startsWith(
                        "msdkaosl"
                    ))
                ) {
                    patternExist = deployPatternFile(patternName, cacheRoot, patternName)
                }
            }
        }

        if (!patternExist) {
            AppLogger.error(LOG_TAG, "Deploy pattern file error, patternExist: $patternExist")
        }
        return patternExist
    }

    /**
     * Copies assets/PelsaVio/sourceFile from the APK zip into targetPath/targetFile and returns
     * whether the copy finished. createNewFile only succeeds for a file that did not exist yet, so
     * an existing target is never overwritten and gives false. A null entry stream also gives
     * false without creating anything.
     */
    private fun deployPatternFile(sourceFile: String, targetPath: String, targetFile: String): Boolean {
        var copyOk = false
        var `in`: InputStream? = null
        var out: FileOutputStream? = null
        var createdFile: File? = null
        val zip = ApkZipUtils.getApkZipFile() ?: run {
            AppLogger.error(LOG_TAG, "Deploy pattern file error: zip is null")
            return false
        }
        try {
            `in` = ApkZipUtils.getInputStream(zip, "assets${File.separator}PelsaVio${File.separator}$sourceFile")
            if (`in` != null) {
                val outFile = File(targetPath, targetFile)

                val newFile = outFile.createNewFile()
                if (newFile) {
                    createdFile = outFile
                    AppLogger.info(LOG_TAG, "Deploy pattern: ${outFile.absolutePath}")
                    out = FileOutputStream(outFile)
                    ApkZipUtils.copyStream(`in`, out)
                    copyOk = true
                } else {
                    AppLogger.error(LOG_TAG, "Deploy pattern file error: in is null")
                    copyOk = false
                }
            }
        } catch (ex: IOException) {
            AppLogger.error(LOG_TAG, "Deploy pattern file error, $ex")
        } finally {
            if (`in` != null) {
                try {
                    `in`.close()
                } catch (ex: IOException) {
                    AppLogger.error(LOG_TAG, "Close input file error, $ex")
                    copyOk = false
                }
            }

            if (out != null) {
                try {
                    out.close()
                } catch (ex: IOException) {
                    AppLogger.error(LOG_TAG, "Close output file error, $ex")
                    copyOk = false
                }
            }
        }

        // Only a file created by this call is deleted, so a partly written or badly closed copy is
        // not left behind to be taken for an existing pattern on the next check.
        if (!copyOk) {
            createdFile?.delete()
        }

        // The zip is closed after the streams, also when the copy failed with an IOException.
        try {
            zip.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return copyOk
    }
}
