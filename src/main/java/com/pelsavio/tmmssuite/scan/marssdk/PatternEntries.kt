package com.pelsavio.tmmssuite.scan.marssdk

import com.pelsavio.tmmssuite.antispam.util.AppConfig
import java.math.BigInteger

/**
 * One vulnerability of the bitmap pattern: [getId] is its bit in the vulnerability bitmap the
 * engine returns.
 */
open class VulPatternEntry {
    private var entryId: BigInteger? = null
    private var entryName: String? = null
    private var entryDescription: String? = null
    private var entryOs: String? = null
    private var level = 0

    fun getId(): BigInteger? = entryId
    fun setId(id: BigInteger?) {
        entryId = id
    }

    fun getName(): String? = entryName
    fun setName(name: String?) {
        entryName = name
    }

    fun getDescription(): String? = entryDescription
    fun setDescription(description: String?) {
        entryDescription = description
    }

    fun getOs(): String? = entryOs
    fun setOs(os: String?) {
        entryOs = os
    }

    /** 1 low, 2 medium, 3 high. */
    fun getSecurityLevel(): Int = level
    fun setSecurityLevel(securityLevel: Int) {
        level = securityLevel
    }

    override fun equals(other: Any?): Boolean =
        other != null && other.javaClass == javaClass && (other as VulPatternEntry).entryId == entryId &&
                other.entryName == entryName

    override fun hashCode(): Int = (entryId?.hashCode() ?: 0) * 31 + (entryName?.hashCode() ?: 0)
}

/** One kind of leaked data of the bitmap pattern, a bit of the leak (privacy) bitmap. */
class LeakPatternEntry : VulPatternEntry()

/** Where the engine keeps its pattern files. */
object PatternFolderHolder {
    @JvmField
    val folder = Folder()

    class Folder {
        fun getPatternFolder(): String? = AppConfig.getPatternPath()
    }
}
