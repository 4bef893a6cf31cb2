/*
 * Holds one Wi-Fi policy as DevConfigPolicySharePref imports and stores it, and derives values
 * from it for callers: an encryption category, an EAP method name and a quoted SSID. Stored
 * passwords are Base64 text. The decrypt methods decode both that text and the public RSA key from
 * ArpAttackHelper, then run RSA.decrypt, returning null if any step fails.
 */
package com.pelsavio.tmmssuite.wifisecurity.mdm

import android.content.Context
import android.util.Base64
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.RSA
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper

class WifiConfigPolicy {
    var encryptionType = 0
    var hiddenNetwork = false
    var ssid: String? = null
    var password: String? = null
    var acceptTls = false
    var acceptTtls = false
    var acceptPeap = false
    var username: String? = null
    var userPassword: String? = null
    var phase2Protocol: String? = null

    /**
     * Maps 1 to 1, 2 to 2 and 4, 5 or 6 to 3. Any other value, including 0 and 3, gives 0.
     */
    val encryptionCategory: Int
        get() = when (encryptionType) {
            1 -> 1
            2 -> 2
            4, 5, 6 -> 3
            else -> 0
        }

    /**
     * When several accept flags are set, PEAP takes priority over TLS, and TLS over TTLS. With
     * none set, the result is an empty string.
     */
    val eapType: String
        get() = when {
            acceptPeap -> "PEAP"
            acceptTls -> "TLS"
            acceptTtls -> "TTLS"
            else -> ""
        }

    //ssid: \"ssid\"
    val quotedSsid: String?
        get() {
            // A null or empty SSID gives null; "Office" gives "\"Office\"".
            ssid?.let { if (it.isNotEmpty()) return "\"$ssid\"" }
            return null
        }

    val isHiddenSsid: Boolean get() = hiddenNetwork

    //credential
    val loginName: String? get() = username

    //identity
    val anonymousIdentity: String get() = ""

    //domainName
    val domainName: String get() = ""

    //caCertPath
    val caCertPath: String get() = ""

    //clientCertPath
    val clientCertPath: String get() = ""

    //privateKeyPath
    val privateKeyPath: String get() = ""

    /**
     * Compares all ten stored fields. saveWifiConfigs relies on this through List.contains to
     * decide whether a policy is unchanged.
     */
    override fun equals(other: Any?): Boolean {
        var result = false
        if (other is WifiConfigPolicy) {
            val policy: WifiConfigPolicy = other
            if (policy.encryptionType == encryptionType
                && policy.hiddenNetwork == hiddenNetwork
                && policy.acceptTls == acceptTls && policy.acceptTtls == acceptTtls && (policy.acceptPeap == acceptPeap)
                && policy.ssid == ssid && policy.password == password && policy.username == username && policy.userPassword == userPassword && policy.phase2Protocol == phase2Protocol
            )
                result = true
        }
        return result
    }

    fun quoteString(origin: String?): String? {
        return origin?.let {
            if (it.isNotEmpty()) {
                "\"$it\""
            } else null
        }
    }

    fun getDecryptedPassword(context: Context): String? {
        return decryptPassword(password, context)
    }

    fun getDecryptedUserPassword(context: Context): String? {
        return decryptPassword(userPassword, context)
    }

    /**
     * An empty or null secret gives null, and so does a key string of "N/A", which signals that no
     * key is available.
     */
    private fun decryptPassword(secretStr: String?, context: Context): String? {
        if (secretStr.isNullOrEmpty()) {
            return null
        }

        val keyStr = ArpAttackHelper.getPublicRsaKey()
        if (keyStr == "N/A") {
            AppLogger.e(
                LOG_TAG,
                "There is no PublicRSAkey, fail to get wifi password"
            )
            return null
        }

        val key = keyStr.toByteArray()
        val decodekey = base64Decode(key)
        val secretByte = secretStr.toByteArray()
        val msg = base64Decode(secretByte)
        // Stops with null when the Base64 decoding of the secret produces nothing.
        if (msg == null) {
            AppLogger.e(
                LOG_TAG,
                "decodeResult is null, fail to get wifi password"
            )
            return null
        }

        val result = rsaDecrypt(msg, decodekey)
        // An empty decryption result gives null. Otherwise the last byte is excluded from the
        // string; for example, 6 decrypted bytes become a 5-byte UTF-8 string.
        return result?.takeIf { it.isNotEmpty() }?.let {
            String(it, 0, it.size - 1, Charsets.UTF_8)
        }
    }

    private fun base64Decode(input: ByteArray?): ByteArray? {
        return Base64.decode(input, Base64.NO_WRAP)
    }

    /**
     * Any exception from RSA.decrypt is logged and printed, and the method then returns null.
     */
    private fun rsaDecrypt(msg: ByteArray?, derByte: ByteArray?): ByteArray? {
        var decodeResult: ByteArray? = null
        try {
            decodeResult = RSA.decrypt(msg, derByte)
        } catch (e: Exception) {
            AppLogger.e(LOG_TAG, "decryptRSA exception, fail to get wifi password")
            e.printStackTrace()
        }
        return decodeResult
    }

    companion object {
        private const val LOG_TAG = "tmmssuite.WifiConfigPolicy"
    }
}
