package com.pelsavio.android.base.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.Collections

/**
 * Package queries for code without a context, and the cached list of launchable packages that
 * [PackageListReceiver] keeps in step with installs and removals.
 */
object PackageHelper {
    /** Guards the cached package list of [AppContextHolder]. */
    @JvmField
    val packageListLock = Any()

    @JvmStatic
    fun getPackageManager(): PackageManager = AppContextHolder.getContext()!!.packageManager

    /** True when the package has an activity that the launcher can start. */
    @JvmStatic
    fun hasLaunchHandler(context: Context, packageName: String): Boolean =
        PkgUtil.getLauncherActivities(context, packageName).isNotEmpty()

    /**
     * The launchable packages (and home apps), loaded once and then kept by PackageListReceiver;
     * [reload] reads them again from the package manager.
     */
    @JvmStatic
    fun getPackageNames(reload: Boolean): List<String> {
        synchronized(packageListLock) {
            var list = AppContextHolder.getCachedPackageList()
            if (list == null || reload) {
                list = Collections.synchronizedList(PkgUtil.getAppPackageNames(AppContextHolder.getContext()!!))
                AppContextHolder.setCachedPackageList(list)
            }
            return ArrayList(list!!)
        }
    }

    /** Reads an APK file's package info with its signatures; null when it cannot be parsed. */
    @JvmStatic
    fun readPackageInfo(path: String): PackageInfo? = readArchive(path, PackageManager.GET_SIGNATURES)

    /** Reads an APK file's package info without signatures, for files whose signing fails to parse. */
    @JvmStatic
    fun readPackageInfoFallback(path: String): PackageInfo? = readArchive(path, 0)

    private fun readArchive(path: String, flags: Int): PackageInfo? {
        val info = try {
            getPackageManager().getPackageArchiveInfo(path, flags)
        } catch (e: Exception) {
            AppLogger.warn("PackageHelper", "cannot read $path: $e")
            null
        }
        // The label and icon of an archive load only once its source paths are set.
        info?.applicationInfo?.apply {
            sourceDir = path
            publicSourceDir = path
        }
        return info
    }

    @JvmStatic
    fun getAppLabel(info: PackageInfo): String? =
        info.applicationInfo?.loadLabel(getPackageManager())?.toString()

    /**
     * The SHA-1 hex digests of the signers' public keys, sorted and joined, so the result does not
     * depend on the signature order.
     */
    @JvmStatic
    fun formatPublicKey(signatures: Array<Signature>?): String? {
        if (signatures.isNullOrEmpty()) return null
        val factory = CertificateFactory.getInstance("X.509")
        return signatures.map { signature ->
            val key = factory.generateCertificate(ByteArrayInputStream(signature.toByteArray())).publicKey.encoded
            MessageDigest.getInstance("SHA-1").digest(key).joinToString("") { "%02x".format(it) }
        }.sorted().joinToString("")
    }
}
